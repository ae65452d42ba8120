/*
 * Finds a box by walking the MP4 box tree with find, then decodes either an index of fixed-size
 * binary records (readIndexed) or a block of NMEA text (readNmea). Both hand each fix through fix,
 * degrees and utc into a GpsParserData. Each read opens the file itself and closes it on return.
 * Malformed or unreadable input comes back as null rather than a partial list, so callers tell
 * "not this format" (null) from "no fixes" (an empty list).
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * What the five parsers share. An MP4 file is a row of boxes (ISO base media): a 32-bit big-endian
 * size, a 4-letter type and the body; size 1 puts a 64-bit size after the type, size 0 runs to the
 * end of its parent. A file whose first box is not "ftyp" is no MP4. The fixes are NMEA-style:
 * latitude ddmm.mmmm and longitude dddmm.mmmm with hemisphere letters, speed in knots, time UTC.
 */
final class Mp4Gps {

    /** The length of a GPS record of the indexed (Novatek-family) layout. */
    static final int RECORD = 44;

    private Mp4Gps() {
    }

    /** The body [start, end) of the box at path (each name a child of the one before), or null. */
    static long[] find(RandomAccessFile in, String... path) throws IOException {
        // Bytes 4 to 7 of the file are the first box's type; a file shorter than one box header,
        // or one that does not open with ftyp, is rejected before any walking.
        if (in.length() < 8 || !type(in, 4).equals("ftyp")) {
            return null;
        }
        // The search range starts as the whole file and narrows to the matched box's body after
        // each name, so an empty path returns [0, file length].
        long start = 0, end = in.length();
        for (String name : path) {
            long[] body = null;
            // Walks the sibling boxes of the current range in order and stops at the first whose
            // type matches; a header that would not fit before end ends the walk without a match.
            for (long pos = start; body == null && pos + 8 <= end; ) {
                in.seek(pos);
                // Masking keeps the 32-bit size unsigned, so a size field above 2^31 stays
                // positive instead of wrapping negative.
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = type(in, pos + 4);
                int header = 8;
                // Size 1 means the real size is the 64-bit value right after the type, making the
                // header 16 bytes; size 0 stretches the box to the end of the current parent
                // range.
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                // A size smaller than its own header would leave pos stuck or moving backwards,
                // and one reaching past end would overrun the parent, so either makes the whole
                // lookup fail.
                if (size < header || pos + size > end) {
                    return null;
                }
                // The body excludes the header: a box at pos 100 with an 8-byte header and size 40
                // has the body [108, 140).
                if (type.equals(name)) {
                    body = new long[]{pos + header, pos + size};
                }
                // Skipping by the full size, not the body, lands on the next sibling's header.
                pos += size;
            }
            // A name missing at any level fails the whole path.
            if (body == null) {
                return null;
            }
            start = body[0];
            end = body[1];
        }
        return new long[]{start, end};
    }

    /**
     * ISO-8859-1 maps every byte to one char, so the type is always four characters and compares
     * exactly with names that end in a space, such as "gps ".
     */
    private static String type(RandomAccessFile in, long pos) throws IOException {
        byte[] type = new byte[4];
        in.seek(pos);
        in.readFully(type);
        return new String(type, StandardCharsets.ISO_8859_1);
    }

    /**
     * The fixes of a file whose box at indexPath indexes its GPS blocks, or null when it is not of
     * that layout. The index body: 8 bytes (version and firmware date, not read), then one entry
     * per second of video: the block's offset in the file and its size (32-bit big-endian each;
     * size 0: no block). A block is a "free" box whose body is "GPS ", with lengthField the record's
     * length (32-bit little-endian, RECORD), then the record, little-endian: hour, minute, second,
     * year - 2000, month, day (32-bit each); status ('A' fix, 'V' none), 'N'/'S', 'E'/'W', one
     * unused byte; latitude, longitude, speed in knots, bearing in degrees (float each).
     */
    static ArrayList<GpsParserData> readIndexed(File file, boolean lengthField, String... indexPath) {
        // A null file gives null, the same answer as a file of another format.
        if (file == null) {
            return null;
        }
        // The file is opened read-only and closed by try-with-resources on every return path, the
        // early nulls included.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] index = find(in, indexPath);
            if (index == null) {
                return null;
            }
            ArrayList<GpsParserData> fixes = new ArrayList<>();
            // Entries begin after the 8-byte index header and are 8 bytes each; a trailing
            // fragment shorter than an entry is ignored. A 24-byte index body holds two entries,
            // at body offsets 8 and 16.
            for (long entry = index[0] + 8; entry + 8 <= index[1]; entry += 8) {
                in.seek(entry);
                // The offset is read unsigned, so offsets up to 4 GiB stay reachable; the size is
                // read signed and only compared.
                long offset = in.readInt() & 0xFFFFFFFFL;
                int size = in.readInt();
                // A zero size marks a second with no block and is skipped without ending the list.
                if (size == 0) {
                    continue;
                }
                // RECORD is 44: six 4-byte integers, four single bytes and four 4-byte floats (24
                // + 4 + 16). With the 12 header bytes (box size, box type, tag) the read is 56
                // bytes, or 60 with the length field.
                int length = 12 + (lengthField ? 4 : 0) + RECORD;
                // The entry's size must cover at least the bytes read here and the block must lie
                // inside the file; otherwise the whole result is null, not a shortened list.
                if (size < length || offset + length > in.length()) {
                    return null;
                }
                byte[] bytes = new byte[length];
                in.seek(offset);
                in.readFully(bytes);
                ByteBuffer block = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 4 to 11 hold the box type and the body's tag back to back, so one
                // comparison checks both; bytes 0 to 3, the box size, are not checked.
                String tags = new String(bytes, 4, 8, StandardCharsets.ISO_8859_1);
                block.position(12);
                // With lengthField, getInt reads bytes 12 to 15 and leaves the buffer at 16;
                // without it the record starts at 12. The && keeps that read from happening when
                // lengthField is false.
                if (!tags.equals("freeGPS ") || (lengthField && block.getInt() != RECORD)) {
                    return null;
                }
                int hour = block.getInt(), minute = block.getInt(), second = block.getInt();
                int year = block.getInt(), month = block.getInt(), day = block.getInt();
                // Each letter is one byte cast to char; a byte above 127 becomes a char that
                // matches none of the letters checked below.
                char status = (char) block.get(), ns = (char) block.get(), ew = (char) block.get();
                // Skips the spare byte, so the floats start at record offset 28, right after the
                // 24 bytes of integers and the 4 single bytes.
                block.get();
                float lat = block.getFloat(), lon = block.getFloat(), knots = block.getFloat(), bearing = block.getFloat();
                // Any letter outside the expected sets means the block is not this layout, so the
                // file is rejected as a whole.
                if ("AV".indexOf(status) < 0 || "NS".indexOf(ns) < 0 || "EW".indexOf(ew) < 0) {
                    return null;
                }
                // Blocks with status V pass the check but are left out, so a file with only V
                // blocks yields an empty list, not null.
                if (status == 'A') {
                    fixes.add(fix(lat, ns, lon, ew, knots, bearing, utc(2000 + year, month, day, hour, minute, second), file.getName()));
                }
            }
            return fixes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The fixes of a file whose box at path holds NMEA sentences, one a line; its RMC sentences
     * ("$GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,ddmmyy,...*hh") are the fixes, those
     * with status 'V' (no fix) left out. Null when the file has no such box or a sentence is broken.
     */
    static ArrayList<GpsParserData> readNmea(File file, String... path) {
        if (file == null) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] box = find(in, path);
            if (box == null) {
                return null;
            }
            // The body is read into one array sized from the box bounds, then decoded as
            // ISO-8859-1 text.
            byte[] text = new byte[(int) (box[1] - box[0])];
            in.seek(box[0]);
            in.readFully(text);
            ArrayList<GpsParserData> fixes = new ArrayList<>();
            // The split accepts both LF and CRLF line ends, so no sentence keeps a trailing
            // carriage return.
            for (String line : new String(text, StandardCharsets.ISO_8859_1).split("\r?\n")) {
                // Any talker prefix passes, since $GPRMC and $GNRMC both have RMC, at index 3;
                // other sentence types and blank lines are skipped.
                if (!line.startsWith("$") || !line.startsWith("RMC,", 3)) {
                    continue;
                }
                // The checksum after * is cut off, not verified. The -1 limit keeps empty fields,
                // so an empty course field still leaves the date at index 9.
                String[] fields = (line.indexOf('*') < 0 ? line : line.substring(0, line.indexOf('*'))).split(",", -1);
                // Only status A is a fix; a missing field, a short time or date, or a bad number
                // throws, and the catch below turns that into null for the whole file.
                if (fields[2].equals("A")) {
                    // Time hhmmss.ss uses its first six digits and drops the fraction; date ddmmyy
                    // gives day (0-2), month (2-4) and a two-digit year (4-6) that is counted from
                    // 2000.
                    fixes.add(fix(Double.parseDouble(fields[3]), fields[4].charAt(0), Double.parseDouble(fields[5]), fields[6].charAt(0),
                            Double.parseDouble(fields[7]), fields[8].isEmpty() ? GpsParserData.VALUE_NONE : Double.parseDouble(fields[8]),
                            utc(2000 + Integer.parseInt(fields[9].substring(4, 6)), Integer.parseInt(fields[9].substring(2, 4)),
                                    Integer.parseInt(fields[9].substring(0, 2)), Integer.parseInt(fields[1].substring(0, 2)),
                                    Integer.parseInt(fields[1].substring(2, 4)), Integer.parseInt(fields[1].substring(4, 6))),
                            file.getName()));
                }
            }
            return fixes;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught here because parseDouble, parseInt, charAt and substring
            // throw unchecked exceptions on a malformed sentence.
            return null;
        }
    }

    private static GpsParserData fix(double lat, char ns, double lon, char ew, double knots, double bearing, long time, String name) {
        // The constructor gets longitude first, then latitude. Speed goes from knots to metres a
        // second: 10 knots × 1852 m / 3600 s ≈ 5.14.
        return new GpsParserData(degrees(lon, ew == 'W'), degrees(lat, ns == 'S'), (float) bearing, (float) (knots * 1852 / 3600), time, name);
    }

    /** ddmm.mmmm (or dddmm.mmmm) to degrees, negative in the south and west. */
    private static double degrees(double ddmm, boolean negative) {
        // The hundreds and above are whole degrees, the rest minutes: 4807.038 gives 48 degrees
        // plus 7.038 / 60 = 0.1173, so 48.1173.
        double degrees = Math.floor(ddmm / 100);
        degrees += (ddmm - degrees * 100) / 60;
        return negative ? -degrees : degrees;
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, so no part of the current time leaks
        // into the result.
        calendar.clear();
        // Calendar months count from 0, hence month - 1; the calendar is set to UTC, so no local
        // offset is added.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
