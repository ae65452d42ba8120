/*
 * Builds synthetic MP4 files, one per GPS layout, all from the same FIXES rows. Each test then
 * checks that every FNGpsParser type reads only its own layout, and that FNGpsParserManagement
 * picks the matching parser and returns the two valid rows converted to degrees, metres per second
 * and epoch milliseconds. The helpers assemble boxes in memory with box and ascii and write them
 * to disk in the given order, which the absolute offsets in the record index rely on.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GpsParserTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The formats, in the order of FNGpsParser.FNGpsParserType. */
    private static final String[] FORMATS = {"AMBA", "DOD_96650", "DOD_96660", "NOVATEK_96650", "NOVATEK_96660"};

    /** Three seconds of a drive: a fix north-east, one with no fix ('V'), one south-west. */
    private static final Object[][] FIXES = {
            {12, 34, 56, 24, 3, 5, 'A', 'N', 'E', 4807.038f, 1131.5f, 10f, 84.5f},
            {12, 34, 57, 24, 3, 5, 'V', 'N', 'E', 0f, 0f, 0f, 0f},
            {23, 59, 59, 25, 12, 31, 'A', 'S', 'W', 3351.6f, 15112.3f, 0.5f, 270f},
    };

    @Test
    public void eachParserReadsItsFormatAndTheManagementPicksIt() throws Exception {
        for (int i = 0; i < FORMATS.length; i++) {
            File file = write(FORMATS[i], temp.newFile(FORMATS[i] + ".MP4"));
            for (int j = 0; j < FORMATS.length; j++) {
                // All five parser types read the same file. Only the one whose index matches the
                // writer's format may return data; the other four must answer null.
                ArrayList data = parser(j, file).getGpsData();
                if (i == j) {
                    assertNotNull(FORMATS[j], data);
                } else {
                    assertNull(FORMATS[j] + " on " + FORMATS[i], data);
                }
            }
            FNGpsParserManagement management = new FNGpsParserManagement();
            management.setDataSource(file);
            List<GpsParserData> fixes = management.getGpsData();
            // Three rows are written, but the 'V' row has no valid position, so only two come
            // back.
            assertEquals(FORMATS[i], 2, fixes.size());
            // Traced from the first row: 4807.038 N becomes 48 + 7.038/60 degrees, and 10 knots
            // becomes 5.144 m/s (about 0.5144 per knot). The time is the row's date and time read
            // as UTC epoch milliseconds.
            check(fixes.get(0), 48 + 7.038 / 60, 11 + 31.5 / 60, 5.144, 84.5f, 1709642096000L, file.getName());
            // South and west flip the sign, so 3351.6 S and 15112.3 W give about -33.86 and
            // -151.205 degrees; 0.5 knots gives 0.257 m/s.
            check(fixes.get(1), -(33 + 51.6 / 60), -(151 + 12.3 / 60), 0.257, 270f, 1767225599000L, file.getName());
        }
    }

    @Test
    public void noParserReadsAPlainMp4AFileThatIsNoMp4OrNoFile() throws Exception {
        File plain = temp.newFile("plain.mp4");
        // A well-formed MP4 whose moov holds only mvhd and an empty udta, so the box structure is
        // there but no GPS box is.
        write(plain, box("ftyp", ascii("isom")), box("mdat", new byte[64]), box("moov", box("mvhd", new byte[100]), box("udta")));
        File text = temp.newFile("notes.MP4");
        // A valid-looking RMC sentence that is not wrapped in any box must still yield null.
        write(text, ascii("$GPRMC,123456,A,4807.038,N,01131.500,E,10,84.5,050324,,*00\n"));
        // null stands for no file at all, and parsers and management must answer null there
        // instead of throwing.
        for (File file : new File[]{plain, text, null}) {
            for (int j = 0; j < FORMATS.length; j++) {
                assertNull(FORMATS[j] + " on " + file, parser(j, file).getGpsData());
            }
            FNGpsParserManagement management = new FNGpsParserManagement();
            management.setDataSource(file);
            assertNull(management.getGpsData());
        }
    }

    private static FNGpsParser parser(int type, File file) {
        // type indexes FNGpsParserType.values(), so FORMATS must keep the enum's order.
        return new FNGpsParser().getParser(FNGpsParser.FNGpsParserType.values()[type], file);
    }

    /**
     * Positions must match to 1e-5 degrees, and speed and bearing to 1e-3; time and file name must
     * match exactly.
     */
    private static void check(GpsParserData fix, double lat, double lon, double speed, float bearing, long time, String name) {
        assertEquals(lat, fix.getLatitude(), 1e-5);
        assertEquals(lon, fix.getLongitude(), 1e-5);
        assertEquals(speed, fix.getSpeed(), 1e-3);
        assertEquals(bearing, fix.getBearing(), 1e-3);
        assertEquals(time, fix.getTime());
        assertEquals(name, fix.getFileName());
    }

    /** Writes FIXES into file in the format: for AMBA as NMEA text, else as indexed records. */
    public static File write(String format, File file) throws IOException {
        // The "isom" brand plus four zero bytes makes ftyp 16 bytes, and that length becomes the
        // offset of the first record block.
        byte[] ftyp = box("ftyp", ascii("isom"), new byte[4]);
        if (format.equals("AMBA")) {
            StringBuilder nmea = new StringBuilder("$GPGGA,123456,4807.038,N,01131.500,E,1,08,0.9,545.4,M,46.9,M,,*47\n");
            for (Object[] f : FIXES) {
                // Each row becomes one RMC sentence. For the first row, time becomes 123456.00,
                // and %09.4f and %010.4f turn 4807.038 and 1131.5 into 4807.0380 and 01131.5000;
                // the date is written as f[5], f[4], f[3], i.e. day, month, year.
                nmea.append(String.format("$GPRMC,%02d%02d%02d.00,%c,%09.4f,%c,%010.4f,%c,%.2f,%.1f,%02d%02d%02d,,,A*00\r\n",
                        f[0], f[1], f[2], f[6], f[9], f[7], f[10], f[8], f[11], f[12], f[5], f[4], f[3]));
            }
            // The NMEA-text format keeps its sentences in an nmea box inside moov/udta, placed
            // after mdat.
            return write(file, ftyp, box("mdat", new byte[32]), box("moov", box("udta", box("nmea", ascii(nmea.toString())))));
        }
        // The 96660 layouts put a length field in front of each record; the 96650 layouts do not.
        boolean lengthField = format.endsWith("96660");
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // The index uses ByteBuffer's default big-endian order. Its size covers two header ints,
        // one offset/size pair per row and a closing zero pair: 8 + 8 × 4 = 40 bytes for three
        // rows.
        ByteBuffer index = ByteBuffer.allocate(8 + 8 * (FIXES.length + 1)).putInt(1).putInt(20240305);
        for (Object[] f : FIXES) {
            // Records are little-endian and written in this order: the optional length field, six
            // ints (hour, minute, second, then f[3], f[4], f[5]), three status/hemisphere bytes
            // and a zero pad, then four floats. That is 48 bytes with the length field and 44
            // without.
            ByteBuffer record = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            if (lengthField) {
                // 44 counts the record after the length field itself: 24 bytes of ints, 4 of
                // chars, 16 of floats.
                record.putInt(44);
            }
            for (int k = 0; k < 6; k++) {
                record.putInt((Integer) f[k]);
            }
            record.put((byte) (char) f[6]).put((byte) (char) f[7]).put((byte) (char) f[8]).put((byte) 0);
            for (int k = 9; k < 13; k++) {
                record.putFloat((Float) f[k]);
            }
            // copyOf trims the buffer to what was written, so 96650 records are 44 bytes; each
            // record is wrapped in a free box tagged "GPS ".
            byte[] block = box("free", ascii("GPS "), Arrays.copyOf(record.array(), record.position()));
            // Offsets are absolute because the blocks are written straight after ftyp. The first
            // block starts at 16, and the next at 16 plus the first block's length.
            index.putInt(ftyp.length + blocks.size()).putInt(block.length);
            blocks.write(block);
        }
        index.putInt(0).putInt(0);
        byte[] gps = box("gps ", index.array());
        // Formats starting with DOD nest the gps index box inside moov/udta; the others put it
        // directly in moov, after mvhd.
        return write(file, ftyp, blocks.toByteArray(), box("moov", box("mvhd", new byte[100]), format.startsWith("DOD") ? box("udta", gps) : gps));
    }

    static byte[] box(String type, byte[]... bodies) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] body : bodies) {
            out.write(body);
        }
        // A box header is a big-endian 32-bit size that counts its own 8 header bytes, followed by
        // the four-character type, then the bodies in order. box("udta") with no body is just the
        // 8-byte header.
        return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(ascii(type)).put(out.toByteArray()).array();
    }

    private static byte[] ascii(String text) {
        // ISO-8859-1 maps each char to a single byte, so a four-letter type is always four bytes.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static File write(File file, byte[]... parts) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }
}
