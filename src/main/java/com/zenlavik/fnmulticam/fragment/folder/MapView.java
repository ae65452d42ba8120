/*
 * Draws the GPS tracks of a list of files and keeps a text legend above them. setFiles takes the
 * files and reads each one's track through the parser. updateProgress and updateFile feed download
 * progress and changed files in, and each path ends in update, which rebuilds the legend and
 * requests a redraw. onDraw fits every fix of every file into the space below the legend and draws
 * each track as a coloured line with a start dot and the file's name. Readiness is signalled once,
 * on the first attach to a window.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManagement;
import com.alrivel.fnmp4parser.model.GpsParserData;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.map.ConfigManager;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The folder screen's map mode: the listed files at the places their GPS tracks were recorded.
 * FolderFragment lays it over the pages, hidden, whenever AppConfig.mapFolderMode is on, and
 * shows it only in map mode.
 * STAND-IN for the map: no map tile server can be had here, so the tracks (from the MP4 GPS
 * parsers, read from the phone's copy of each file) are drawn on a plain background, each
 * with a dot where its file begins; a legend lists the files with a track and the downloads
 * in progress.
 */
public class MapView extends FrameLayout {

    /**
     * Track colours, taken in turn for each drawn file and wrapping after the fifth.
     */
    private static final int[] COLORS = {0xFF1565C0, 0xFFC62828, 0xFF2E7D32, 0xFF6A1B9A, 0xFFEF6C00};

    public interface OnMapReadyListener {
        void onMapReady(MapView mapView);
    }

    private CameraBase source;
    private FolderFragment.FolderType folderType;
    private OnMapReadyListener mapReadyListener;
    /** The files on the map; empty until the map is given files. */
    private final ArrayList<CameraSettings> files = new ArrayList<>();
    /** The fixes of each file read so far; null: no GPS track (or not on the phone yet). */
    private final HashMap<CameraSettings, ArrayList<GpsParserData>> tracks = new HashMap<>();
    /** Percent done of the downloads in progress. */
    private final HashMap<CameraSettings, Long> progress = new HashMap<>();
    private final TextView legend;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set on the first attach and never cleared, so the listener fires at most once; a listener
     * set after that point is never called, and isReady tells the two cases apart.
     */
    private boolean ready;

    public MapView(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this call makes the tracks get drawn.
        setWillNotDraw(false);
        setBackgroundColor(0xFFEFEBE3);
        legend = new TextView(context);
        legend.setTextColor(Color.DKGRAY);
        legend.setPadding(24, 24, 24, 24);
        addView(legend, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        paint.setTextSize(28);
    }

    /**
     * The camera (or null for the phone) and the kind of folder whose files the map will show.
     */
    public void setup(CameraBase source, FolderFragment.FolderType folderType) {
        this.source = source;
        this.folderType = folderType;
    }

    /**
     * Called once when the map becomes ready (see {@link #isReady()}).
     */
    public void setOnMapReadyListener(OnMapReadyListener listener) {
        this.mapReadyListener = listener;
    }

    /** The plain map is ready once it is on screen: there are no tiles to wait for. */
    public boolean isReady() {
        return ready;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!ready) {
            ready = true;
            if (mapReadyListener != null) {
                mapReadyListener.onMapReady(this);
            }
        }
    }

    public void setFiles(ArrayList<CameraSettings> files) {
        // Copies the entries instead of keeping the caller's list; a null argument leaves the map
        // empty. Tracks already read for earlier files stay in the map.
        this.files.clear();
        if (files != null) {
            this.files.addAll(files);
        }
        refresh();
    }

    /** Reads the tracks of the files not read yet and redraws. */
    public void refresh() {
        for (CameraSettings file : files) {
            // A file already in tracks is not read again here, even when its entry is null (no
            // track); only updateFile or a finished download forces a re-read.
            if (!tracks.containsKey(file)) {
                read(file);
            }
        }
        update();
    }

    /** A download's progress; once it is done the file's track is read from the download. */
    public void updateProgress(CameraSettings file, long current, long total, MediaFile status) {
        if (status == MediaFile.DOWNLOADING) {
            // Integer percent: 50 of 200 bytes gives 50*100/200 = 25. A total of 0 or less shows 0
            // instead of dividing by zero.
            progress.put(file, total > 0 ? current * 100 / total : 0);
        } else {
            progress.remove(file);
            // Any other status drops the progress line. Only a finished download of a listed file
            // is parsed, since its data is now on the phone.
            if (status == MediaFile.DOWNLOADED && files.contains(file)) {
                read(file);
            }
        }
        update();
    }

    /**
     * A file changed (for example its thumbnail or track arrived). This comes whether or not the
     * map is shown; only a file the map holds is read again and redrawn.
     */
    public void updateFile(CameraSettings file) {
        if (files.contains(file)) {
            read(file);
            update();
        }
    }

    private void read(CameraSettings file) {
        // A new parser for each read; its result, which may be null, replaces whatever was stored
        // for the file.
        FNGpsParserManagement parser = new FNGpsParserManagement();
        parser.setDataSource(file.getFile());
        tracks.put(file, parser.getGpsData());
    }

    private void update() {
        StringBuilder text = new StringBuilder();
        // Speeds in the unit of the settings' speed_unit row: 0 km/h, 1 mph.
        boolean mph = ConfigManager.getInstance(getContext()).get(ConfigManager.ConfigKey.SPEED_UNIT, 0) == 1;
        for (CameraSettings file : files) {
            ArrayList<GpsParserData> track = tracks.get(file);
            // A file with no fixes gets no track line, but it may still get a progress line below.
            if (track != null && !track.isEmpty()) {
                float topSpeed = 0;
                for (GpsParserData fix : track) {
                    // Keeps the highest raw speed. The factors 3.6 and 2.2369363 convert metres
                    // per second to km/h and mph, so a raw 10 shows as 36 km/h or about 22.4 mph.
                    topSpeed = Math.max(topSpeed, fix.getSpeed());
                }
                text.append(String.format(Locale.US, getContext().getString(R.string.fn_msg_map_track), file.name, track.size(), topSpeed * (mph ? 2.2369363f : 3.6f),
                        getContext().getString(mph ? R.string.setting_speed_unit_1 : R.string.setting_speed_unit_0))).append('\n');
            }
            if (progress.containsKey(file)) {
                text.append(String.format(Locale.US, getContext().getString(R.string.fn_msg_map_downloading), file.name, progress.get(file))).append('\n');
            }
        }
        // trim drops the last newline; when there are no lines at all, the no-tracks message shows
        // instead.
        legend.setText(text.length() > 0 ? text.toString().trim() : getContext().getString(R.string.fn_msg_map_no_tracks));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds start inverted so that the first fix sets all of them; if there are no fixes,
        // minLat stays above maxLat.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (CameraSettings file : files) {
            for (GpsParserData fix : tracks.get(file) == null ? new ArrayList<GpsParserData>() : tracks.get(file)) {
                minLat = Math.min(minLat, fix.getLatitude());
                maxLat = Math.max(maxLat, fix.getLatitude());
                minLon = Math.min(minLon, fix.getLongitude());
                maxLon = Math.max(maxLon, fix.getLongitude());
            }
        }
        // No file has a fix, so there is nothing to draw.
        if (minLat > maxLat) {
            return;
        }
        // Equirectangular: a degree of longitude is cos(latitude) as long as one of latitude.
        double kx = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The drawing area is the part of the view below the legend's bottom edge.
        float top = legend.getBottom(), width = getWidth(), height = getHeight() - top;
        // Fits the larger span into 80% of its side, which leaves a margin. The 1e-6 floor stops a
        // single fix, or a purely north-south or east-west track, from dividing by zero. Example:
        // 0.01 degrees of latitude in an 800 px height gives 640 / 0.01 = 64000 px per degree.
        double scale = Math.min(width * 0.8 / Math.max((maxLon - minLon) * kx, 1e-6), height * 0.8 / Math.max(maxLat - minLat, 1e-6));
        double midLat = (minLat + maxLat) / 2, midLon = (minLon + maxLon) / 2;
        int color = 0;
        for (CameraSettings file : files) {
            ArrayList<GpsParserData> track = tracks.get(file);
            if (track == null || track.isEmpty()) {
                continue;
            }
            Path path = null;
            for (GpsParserData fix : track) {
                // Centres the bounding box on the middle of the drawing area. y is flipped because
                // screen y grows downward while latitude grows northward.
                float x = (float) (width / 2 + (fix.getLongitude() - midLon) * kx * scale);
                float y = (float) (top + height / 2 - (fix.getLatitude() - midLat) * scale);
                // The first fix starts the path and draws the dot and label; the colour chosen
                // here also applies to the stroke drawn below.
                if (path == null) {
                    path = new Path();
                    path.moveTo(x, y);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(COLORS[color++ % COLORS.length]);
                    canvas.drawCircle(x, y, 12, paint);
                    // Puts the label left of a dot that lies in the right half, so the text stays
                    // inside the view.
                    canvas.drawText(file.name, x > width / 2 ? x - 18 - paint.measureText(file.name) : x + 18, y - 18, paint);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            // path is never null here, because null and empty tracks were skipped above.
            canvas.drawPath(path, paint);
        }
    }
}
