/*
 * Describes one media file, either on a camera or on the phone, and works out where a camera
 * file's download, partial download, thumbnail and fetch folder live under MyApplication's paths.
 * The camera constructor parses the reported date and guesses the type from the extension. The
 * File constructor reads size and time from disk, then takes any details a camera reported earlier
 * for that path from a shared static map that copyFrom fills. refresh can later turn a file into a
 * video once its duration or frame rate is known. Equality goes by path and by whether the file is
 * local.
 */
package com.zenlavik.fnmulticam.media;

import com.zenlavik.fnmulticam.MyApplication;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One media file: on a camera (path is the camera's path, e.g. "/DCIM/VIDEO/CLIP001.MP4") or on
 * the phone (path is the local file's). A camera file has local places: its final copy in the
 * app's media folder, a partial copy next to it while it downloads, its thumbnail in the cache and
 * a download folder for thumbnails and snapshots.
 */
public class CameraSettings {

    public enum MediaType {
        TYPE_FOLDER,
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_MUSIC
    }

    /** What a camera reported for files that were downloaded (local path → camera record). */
    private static final HashMap<String, CameraSettings> reported = new HashMap<String, CameraSettings>();

    public String path;
    public String name;
    public Date date;
    public long modifiedTime;
    /** The file's size in bytes. */
    public long size;
    public boolean readonly;
    public MediaType type;
    public String resolution;
    /** Seconds, frames per second; -1 when unknown. */
    public int duration = -1;
    public int fps = -1;
    public String downloadPlay;
    /** The camera gave no media details for it. */
    public boolean missingInfo = false;
    /** Bytes downloaded and to download while it is queued or downloading; -1 otherwise. */
    public long sizeNow = -1;
    public long sizeAll = -1;
    /** Its thumbnail is being decoded or moved into place. */
    public boolean decoding = false;
    /** The secondary file recorded with it (e.g. the second lens). */
    public CameraSettings pair;
    /** The file's handle on a USB device. */
    public com.github.a.a.b.e usbFile;
    /** A file on the phone, not on a camera. */
    private final boolean local;

    /** A camera file; date is "yyyy-MM-dd HH:mm:ss". */
    public CameraSettings(String path, String date, long size, boolean readonly) {
        this.path = path;
        this.name = nameOf(path);
        this.size = size;
        this.readonly = readonly;
        this.local = false;
        try {
            // A null date (NullPointerException) or one that does not match the pattern falls back
            // to the current time, so date and modifiedTime are never left unset.
            this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            this.date = new Date();
        }
        // modifiedTime follows the reported date, so camera files sort by the camera's time when
        // FileManager orders a listing.
        this.modifiedTime = this.date.getTime();
        this.type = typeOf(name, false);
    }

    /** A file on the phone. */
    public CameraSettings(File file) {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.size = file.length();
        this.readonly = false;
        this.local = true;
        this.modifiedTime = file.lastModified();
        this.date = new Date(modifiedTime);
        this.type = typeOf(name, file.isDirectory());
        // Details a camera reported for this path through copyFrom on another instance are
        // reapplied, so a fresh listing of the phone folder keeps the camera's date and media
        // details.
        CameraSettings camera;
        synchronized (reported) {
            camera = reported.get(path);
        }
        if (camera != null) {
            copyDetails(camera);
        }
    }

    private static String nameOf(String path) {
        if (path == null) {
            return "";
        }
        // Backslashes are normalised and trailing slashes trimmed, so "/DCIM/VIDEO/" gives
        // "VIDEO"; "/" alone is kept and gives an empty name.
        String p = path.replace('\\', '/');
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static MediaType typeOf(String name, boolean folder) {
        String n = name.toLowerCase(Locale.US);
        // The folder flag is checked first, and the extension tests ignore case, so CLIP001.JPG is
        // a photo.
        if (folder) {
            return MediaType.TYPE_FOLDER;
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".bmp") || n.endsWith(".dng")) {
            return MediaType.TYPE_PHOTO;
        } else if (n.endsWith(".mp3") || n.endsWith(".aac") || n.endsWith(".m4a") || n.endsWith(".wav") || n.endsWith(".ogg")) {
            return MediaType.TYPE_MUSIC;
        } else if (n.indexOf('.') < 0) {
            return MediaType.TYPE_FOLDER;
        }
        return MediaType.TYPE_VIDEO;
    }

    /** The camera path as one file name, so files of the same name in two folders stay apart. */
    private String flatName() {
        String p = path.replace('\\', '/');
        // For example, "/DCIM/VIDEO/CLIP001.MP4" becomes "DCIM_VIDEO_CLIP001.MP4".
        return (p.startsWith("/") ? p.substring(1) : p).replace('/', '_');
    }

    /** The local copy: the phone file itself, or the camera file's download in the media folder. */
    public File getFile() {
        // A camera file's local copy is keyed by name only, so two camera files with the same name
        // in different folders share one local copy.
        return local ? new File(path) : new File(MyApplication.localFolderPath, name);
    }

    /** The partial copy of a download in progress, next to the final one. */
    public File getTempFile() {
        // The leading dot hides it, and FileManager.list skips hidden files unless all is set.
        return new File(MyApplication.localFolderPath, "." + name + ".part");
    }

    /** The thumbnail, in the cache. */
    public File getThumbFile() {
        // A local thumbnail appends the absolute path after "local", so /sdcard/a.mp4 gives
        // thumbs/local/sdcard/a.mp4.jpg, mirroring the phone's folders.
        return new File(MyApplication.cachePath, "thumbs" + File.separator + (local ? "local" + path : flatName()) + ".jpg");
    }

    /** Where a thumbnail or snapshot is fetched to before it is moved into place: a folder of its own. */
    public File getTargetFile() {
        return new File(MyApplication.cachePath, "download" + File.separator + flatName() + File.separator + name);
    }

    /** Works out the type again from the media details: a file with a duration or frame rate is a video. */
    public void refresh() {
        // Folders are left alone. Music stays music only when it has no frame rate, and anything
        // else with a duration or fps becomes a video; for example, a .m4a with duration 30 and
        // fps -1 stays music.
        if (type != MediaType.TYPE_FOLDER && (duration > 0 || fps > 0)) {
            type = type == MediaType.TYPE_MUSIC && fps <= 0 ? MediaType.TYPE_MUSIC : MediaType.TYPE_VIDEO;
        }
    }

    /** A video, photo or sound the phone can show or play. */
    public boolean isPlayable() {
        return type != MediaType.TYPE_FOLDER;
    }

    /**
     * Takes the camera's details (date, media details, pair) for this local file, and keeps them
     * for later records of the same file.
     */
    public void copyFrom(CameraSettings cameraFile) {
        copyDetails(cameraFile);
        synchronized (reported) {
            // Kept under this local path, so a later instance built from the same File picks the
            // details up again in its constructor.
            reported.put(path, cameraFile);
        }
    }

    private void copyDetails(CameraSettings cameraFile) {
        date = cameraFile.date;
        modifiedTime = cameraFile.modifiedTime;
        resolution = cameraFile.resolution;
        duration = cameraFile.duration;
        fps = cameraFile.fps;
        downloadPlay = cameraFile.downloadPlay;
        pair = cameraFile.pair;
        // A null type from the camera keeps the type guessed from the name.
        if (cameraFile.type != null) {
            type = cameraFile.type;
        }
    }

    @Override
    public boolean equals(Object o) {
        // A phone file and a camera file with the same path string are never equal; hashCode uses
        // only the path, which stays consistent with this.
        return o instanceof CameraSettings && ((CameraSettings) o).local == local && ((CameraSettings) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
