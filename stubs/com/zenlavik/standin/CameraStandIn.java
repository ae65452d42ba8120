package com.zenlavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the camera (a device that can't be had here). It listens on this machine: the
 * command socket on a port P (JSON lines, as LegacyConnection speaks them) and HTTP on P - 2 for
 * its media files, with Range. It keeps its settings, mode and record status, makes real files
 * when it takes a photo or stops a recording, and pushes notifications to the connected app.
 * It serves no RTSP live picture (port P - 1): Robolectric's MediaPlayer does not connect to one.
 * Run it alone with: java -cp target/classes:&lt;org.json&gt; com.zenlavik.standin.CameraStandIn FOLDER [PORT]
 */
public class CameraStandIn {

    public static final String ROOT = "/DCIM";
    /** Its Wi-Fi MAC: its access point's BSSID and part of the name it announces over Bonjour. */
    public static final String MAC = "02:00:5E:10:00:01";
    private static final long CAPACITY = 64L * 1024 * 1024;
    private static final int VIDEO_SIZE = 640 * 1024;

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String WIFI_CHARS = LETTERS + LETTERS.toLowerCase() + "-_|" + LETTERS + LETTERS.toLowerCase();

    private static class Setting {
        String value, options, permission, limitLength = "", limitChar = "";

        Setting(String value, String options, String permission) {
            this.value = value;
            this.options = options;
            this.permission = permission;
        }

        /** The rules for a typed value: "min-max" and the allowed characters ("ssid|password" for two fields). */
        void limit(String length, String chars) {
            limitLength = length;
            limitChar = chars;
        }
    }

    private final File folder;
    private final LinkedHashMap<String, Setting> settings = new LinkedHashMap<>();
    /** The values a factory reset (camera_reset) brings back. */
    private final LinkedHashMap<String, String> defaults = new LinkedHashMap<>();
    private final HashSet<String> locked = new HashSet<>();
    private final List<OutputStream> clients = new ArrayList<>();
    /** The app whose command is being answered: it learns of its own recording from the answer. */
    private OutputStream asking;
    private final ServerSocket commandServer;
    private final HttpServer httpServer;
    private int photoCount, videoCount;
    /** The live stream: where rtmp_stream_id(_facebook) says to push, and the push while rtmp_enable is on. */
    private String rtmpUrl;
    private volatile Socket push;

    /** Starts the camera on port (or, with 0, on the first free pair of ports), serving folder. */
    public CameraStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        new File(folder, ROOT + "/VIDEO").mkdirs();
        new File(folder, ROOT + "/PHOTO").mkdirs();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        add("mode", "video", "video;photo;playback", "settable");
        add("status", "idle", "", "readonly");
        add("video_resolution", "1080P", "1080P;720P", "settable");
        add("photo_resolution", "12M", "12M;8M", "settable");
        add("video_timelapse", "off", "off;1s;5s", "settable");
        add("photo_timelapse", "off", "off;3s;10s", "settable");
        add("photo_selftimer", "off", "off;3s;10s", "settable");
        add("capture_mode", "normal", "normal;burst", "settable");
        add("photo_burst", "off", "off;3", "settable");
        // The clock is a fixed string from start-up or the last set; unlike a real camera clock it
        // does not advance.
        add("camera_clock", now, "MANUAL_SYNC;AUTOMATIC_SYNC", "settable");
        add("time_sync_way", "manual", "auto;manual", "settable");
        add("video_fisheye_mode", "single_fisheye", "single_fisheye;full_dewarp;half_dewarp", "settable");
        add("photo_fisheye_mode", "single_fisheye", "single_fisheye;full_dewarp;half_dewarp", "settable");
        add("fisheye_mode", "single_fisheye", "single_fisheye;full_dewarp;half_dewarp", "settable");
        add("pip_style", "1T1F", "1T1F;2T2F", "settable");
        add("video_audio", "on", "on;off", "settable");
        add("file_protect", "off", "on;off", "settable");
        // The battery always reads 80: readonly settings are never written, and camera_reset
        // restores the same 80.
        add("battery_level", "80", "", "readonly");
        add("card_status", "normal", "", "readonly");
        add("rtmp_status", "off|disconnect", "", "readonly");
        add("rtmp_enable", "off", "on;off", "settable");
        add("rtmp_stream_id", "", "", "settable");
        add("rtmp_stream_id_facebook", "", "", "settable");
        add("wifi_station", "", "", "setonly").limit("1-32|8-64", WIFI_CHARS);
        add("p2p_uid", "STANDIN-000001", "", "readonly");
        add("camera_free", "", "", "readonly");
        add("video_free", "", "", "readonly");
        add("photo_free", "", "", "readonly");
        add("format", "", "", "setonly");
        add("camera_reset", "", "", "setonly");
        add("driverid", "DRIVER01", "", "settable").limit("4-16", LETTERS);
        add("wifi", "STANDIN-CAM|12345678", "", "settable").limit("1-32|8-64", WIFI_CHARS);
        add("wifi_mode", "ap", "ap;station", "settable");
        add("wifi_reconnect", "", "", "setonly");
        add("p2p", "off", "on;off", "settable");
        for (Map.Entry<String, Setting> e : settings.entrySet())
            defaults.put(e.getKey(), e.getValue().value);

        ServerSocket command = null;
        HttpServer http = null;
        for (int p = port == 0 ? 41002 : port; http == null; p += 3) {
            try {
                command = new ServerSocket();
                command.setReuseAddress(true);
                // Bound to this machine's loopback address, whereas a real camera is another
                // device reached over its own Wi-Fi network.
                command.bind(new InetSocketAddress("127.0.0.1", p));
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", p - 2), 0);
            } catch (IOException ex) {
                command.close();
                if (port != 0 || p > 60000)
                    throw ex;
            }
        }
        commandServer = command;
        httpServer = http;
        httpServer.createContext("/", this::serve);
        httpServer.start();
        Thread accept = new Thread(this::acceptLoop, "camera-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private Setting add(String name, String value, String options, String permission) {
        Setting setting = new Setting(value, options, permission);
        settings.put(name, setting);
        return setting;
    }

    /** The address the app opens: "127.0.0.1:P". */
    public String getAddress() {
        return "127.0.0.1:" + commandServer.getLocalPort();
    }

    /** The service name it announces over Bonjour (type _afpovertcp._tcp): OtusBonjour_<MAC>_<model>. */
    public String getServiceName() {
        return "OtusBonjour_" + MAC + "_standin-cam";
    }

    /** The camera's copy of a file under its folder, e.g. "/DCIM/PHOTO/IMG_0001.JPG". */
    public File fileOf(String path) {
        return new File(folder, path.replace('\\', '/'));
    }

    /** The camera goes away: every link drops. */
    public void stop() {
        httpServer.stop(0);
        streamTo(null);
        try {
            commandServer.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (OutputStream client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private void acceptLoop() {
        while (!commandServer.isClosed()) {
            try {
                final Socket socket = commandServer.accept();
                new Thread(() -> session(socket)).start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            out = s.getOutputStream();
            synchronized (clients) {
                clients.add(out);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                JSONObject reply;
                synchronized (this) {
                    asking = out;
                    reply = answer(request.optString("cmd"), request.optString("param", null), request.optString("value", null));
                }
                reply.put("id", request.getInt("id"));
                write(out, reply);
                if (request.optString("cmd").equals("close"))
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (clients) {
                clients.remove(out);
            }
        }
    }

    private void write(OutputStream out, JSONObject json) {
        byte[] line = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            try {
                out.write(line);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** Pushes a notification to every connected app (a recording started or stopped: to the others). */
    private void notifyClients(int id, String param, int count) throws Exception {
        JSONObject json = new JSONObject();
        json.put("notify", id);
        if (param != null)
            json.put("param", param);
        json.put("count", String.valueOf(count));
        synchronized (clients) {
            for (OutputStream client : clients)
                if (client != asking || id < 19 || id > 20)
                    write(client, json);
        }
    }

    private static JSONObject result(int errorCode) throws Exception {
        return new JSONObject().put("errorCode", errorCode);
    }

    /**
     * The live stream: rtmp_stream_id(_facebook) is the RTMP URL to push to, wifi_station the router
     * the camera goes online through. rtmp_enable "on" (refused without both) pushes the stream
     * there, "off" stops it; rtmp_status says whether it is on and whether the push got through.
     */
    private JSONObject rtmp(String name, Setting setting, String value) throws Exception {
        boolean on = name.equals("rtmp_enable") && "on".equals(value);
        if (on && (rtmpUrl == null || settings.get("wifi_station").value.isEmpty()))
            return result(-5);
        JSONObject reply = set(name, setting, value);
        if (reply.getInt("errorCode") == 0 && name.startsWith("rtmp_stream_id"))
            rtmpUrl = value;
        if (reply.getInt("errorCode") == 0 && name.equals("rtmp_enable"))
            streamTo(on ? rtmpUrl : null);
        return reply;
    }

    /** Stops the push under way; with a URL, pushes to it (its path first, then the stream) until stopped. */
    private void streamTo(String url) {
        Socket old = push;
        push = null;
        try {
            if (old != null)
                old.close();
        } catch (IOException ignored) {
        }
        if (url == null)
            return;
        java.net.URI target = java.net.URI.create(url);
        new Thread(() -> {
            try (Socket s = new Socket(target.getHost(), target.getPort())) {
                push = s;
                OutputStream out = s.getOutputStream();
                // A path line and then blocks of zero bytes every 200 ms, not the RTMP handshake
                // and media that a real RTMP push sends.
                out.write((target.getPath() + "\n").getBytes(StandardCharsets.US_ASCII));
                while (push == s) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {
            }
        }, "camera-stand-in-rtmp").start();
    }

    synchronized JSONObject answer(String cmd, String param, String value) throws Exception {
        Setting setting = param == null ? null : settings.get(param);
        switch (cmd) {
            case "open": {
                JSONArray infos = new JSONArray();
                for (Map.Entry<String, Setting> e : settings.entrySet())
                    infos.put(new JSONObject().put("type", e.getKey()).put("param", valueOf(e.getKey()))
                            .put("permission", e.getValue().permission).put("options", e.getValue().options)
                            .put("limit_length", e.getValue().limitLength).put("limit_character", e.getValue().limitChar));
                return result(0).put("chip", "standin").put("app_type", "dashcam").put("api_ver", "1")
                        .put("fw_ver", "1.0.0").put("sdk_ver", "1").put("model", "standin-cam").put("brand", "standin")
                        .put("root_path", ROOT).put("sec_postfix", "_S").put("sn", "SN0001").put("settinginfos", infos);
            }
            case "close":
            case "ack":
                return result(0);
            case "get":
            case "query":
                return setting == null ? result(-4) : result(0).put("param", valueOf(param));
            case "options":
                return setting == null ? result(-4) : result(0).put("param", setting.options);
            case "set":
                if (param.startsWith("rtmp_"))
                    return rtmp(param, setting, value);
                return set(param, setting, value);
            case "status":
                return result(0).put("param", new JSONArray().put(new JSONObject().put("rtsp_transport", "udp")));
            case "list":
                return list(param);
            case "info": {
                File file = fileOf(param);
                if (!file.isFile())
                    return result(-8);
                return result(0).put("param", fileInfo(param, file));
            }
            case "delete":
                if (locked.contains(param) || !fileOf(param).delete())
                    return result(-8);
                return result(0);
            case "lock":
                if (Boolean.parseBoolean(value))
                    locked.add(param);
                else
                    locked.remove(param);
                return result(0);
            case "record_start":
                if (settings.get("status").value.equals("record"))
                    return result(-10);
                settings.get("status").value = "record";
                notifyClients(19, null, videoCount);
                return result(0);
            case "record_stop": {
                if (!settings.get("status").value.equals("record"))
                    return result(-10);
                settings.get("status").value = "idle";
                String path = String.format("%s/VIDEO/VID_%04d.MP4", ROOT, ++videoCount);
                writeVideo(fileOf(path), videoCount);
                notifyClients(20, path, videoCount);
                return result(0).put("param", path);
            }
            case "photo":
            case "snapshot": {
                if (settings.get("status").value.equals("record") && cmd.equals("photo"))
                    return result(-10);
                String path = String.format("%s/PHOTO/IMG_%04d.JPG", ROOT, ++photoCount);
                writePhoto(fileOf(path));
                notifyClients(21, path, photoCount);
                return result(0).put("param", path);
            }
            case "counter":
                return result(0).put("param", String.valueOf(files().size()));
            case "errors":
                return result(0).put("param", "0");
            case "flag":
                return result(0).put("param", settings.get("status").value);
            default:
                return result(-1);
        }
    }

    /**
     * Read-only settings refuse; a value outside the options is refused (the clock takes a time,
     * its options are the ways it is set); only actions (setonly) go without a value. P2P joins a
     * router, so it goes on only once the router is known (wifi_station). The answer's param is
     * the reset the change needs.
     */
    private JSONObject set(String name, Setting setting, String value) throws Exception {
        if (setting == null)
            return result(-4);
        if (setting.permission.equals("readonly") || value == null && !setting.permission.equals("setonly"))
            return result(-5);
        if (name.equals("camera_clock")) {
            if (!value.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))
                return result(-5);
        } else if (!setting.options.isEmpty()) {
            List<String> options = List.of(setting.options.split(";"));
            for (String part : setting.permission.equals("multiple_settable") ? value.split(",") : new String[]{value})
                if (!options.contains(part))
                    return result(-5);
        }
        if (name.equals("p2p") && value.equals("on") && settings.get("wifi_station").value.isEmpty())
            return result(-5);
        String reset = resetFor(name, value);
        if (name.equals("format")) {
            for (File f : files())
                f.delete();
        } else if (name.equals("camera_reset")) {
            for (Map.Entry<String, String> e : defaults.entrySet())
                settings.get(e.getKey()).value = e.getValue();
        } else if (!name.equals("wifi_reconnect")) {
            setting.value = value;
        }
        if (name.equals("mode"))
            notifyClients(value.equals("photo") ? 45 : value.equals("video") ? 46 : 47, value, 0);
        return reset == null ? result(0) : result(0).put("param", reset);
    }

    /**
     * When a change takes effect: new Wi-Fi credentials or mode after the camera's Wi-Fi restarts,
     * P2P once the app lets go. A factory reset drops a link to another network at once, else
     * restarts what it changes back (Wi-Fi, P2P, or the whole camera).
     */
    private String resetFor(String name, String value) {
        boolean changed = value != null && !value.equals(settings.get(name).value);
        switch (name) {
            case "wifi":
                return "reset_after_camera_wifi_restart";
            case "wifi_mode":
                return changed ? "reset_after_camera_wifi_restart" : null;
            case "p2p":
                return changed ? "reset_after_disconnect" : null;
            case "camera_reset":
                if (settings.get("wifi_mode").value.equals("station"))
                    return "reset_immediate";
                if (!settings.get("wifi").value.equals(defaults.get("wifi")))
                    return "reset_after_camera_wifi_restart";
                if (settings.get("p2p").value.equals("on"))
                    return "reset_after_disconnect";
                return "reset_after_camera_restart";
            default:
                return null;
        }
    }

    /** A setting's value; free space and counts are worked out from the files the camera holds. */
    public synchronized String valueOf(String name) {
        long used = 0;
        for (File f : files())
            used += f.length();
        // Free space is reckoned against a fixed 64 MiB less the files under VIDEO and PHOTO, not
        // the size of a real card.
        long free = Math.max(0, CAPACITY - used);
        switch (name) {
            case "camera_free":
                return String.valueOf(free / 1024 / 1024);
            case "video_free":
                return String.valueOf(free / VIDEO_SIZE);
            case "photo_free":
                return String.valueOf(free / (64 * 1024));
            case "rtmp_status":
                return settings.get("rtmp_enable").value + "|" + (push != null && !push.isClosed() ? "connect" : "disconnect");
            default:
                return settings.get(name).value;
        }
    }

    private List<File> files() {
        List<File> all = new ArrayList<>();
        for (String sub : new String[]{"VIDEO", "PHOTO"}) {
            File[] list = new File(folder, ROOT + "/" + sub).listFiles();
            if (list != null)
                for (File f : list)
                    all.add(f);
        }
        return all;
    }

    private JSONObject list(String path) throws Exception {
        File dir = fileOf(path);
        if (!dir.isDirectory())
            return result(-8);
        JSONArray entries = new JSONArray();
        File[] list = dir.listFiles();
        if (list != null)
            for (File f : list) {
                String child = path.replaceAll("/$", "") + "/" + f.getName();
                JSONObject info = f.isFile() ? fileInfo(child, f) : new JSONObject().put("size", "0")
                        .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
                info.remove("thumb");
                entries.put(info.put("path", child).put("permission", locked.contains(child) ? "readonly" : "settable"));
            }
        return result(0).put("param", entries);
    }

    private JSONObject fileInfo(String path, File file) throws Exception {
        boolean video = file.getName().endsWith(".MP4");
        JSONObject info = new JSONObject()
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())))
                .put("size", String.valueOf(file.length()))
                .put("resolution", video ? settings.get("video_resolution").value : settings.get("photo_resolution").value)
                .put("duration", video ? "10" : "0")
                .put("fps", video ? "30" : "0");
        // Photos are small enough to be their own thumbnail; videos have none on the camera.
        if (!video)
            info.put("thumb", "/thumb" + path);
        return info;
    }

    /**
     * A video: an MP4 (ftyp, mdat of filler) with the camera's GPS fixes in the NT96650 layout that
     * FNNOVATEK96650GpsParser reads: one record a second, each in a "free" box tagged "GPS ",
     * indexed from moov/"gps ". The drive lasts the 10 s the camera reports, ends now and starts
     * where the camera is (48°07' N, 11°31' E), heading 36° further round with each recording.
     */
    private static void writeVideo(File file, int number) throws IOException {
        byte[] data = new byte[VIDEO_SIZE];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + file.getName().hashCode());
        java.io.ByteArrayOutputStream video = new java.io.ByteArrayOutputStream();
        video.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]));
        video.write(box("mdat", data));
        java.nio.ByteBuffer index = java.nio.ByteBuffer.allocate(8 + 8 * 10).putInt(1).putInt(0);
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.add(java.util.Calendar.SECOND, -10);
        double heading = Math.toRadians(36 * number % 360), lat = 4807.0, lon = 1131.0, metres = 10;
        for (int second = 0; second < 10; second++) {
            utc.add(java.util.Calendar.SECOND, 1);
            java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(utc.get(java.util.Calendar.HOUR_OF_DAY)).putInt(utc.get(java.util.Calendar.MINUTE))
                    .putInt(utc.get(java.util.Calendar.SECOND)).putInt(utc.get(java.util.Calendar.YEAR) - 2000)
                    .putInt(utc.get(java.util.Calendar.MONTH) + 1).putInt(utc.get(java.util.Calendar.DAY_OF_MONTH))
                    .put((byte) 'A').put((byte) 'N').put((byte) 'E').put((byte) 0).putFloat((float) lat).putFloat((float) lon)
                    .putFloat((float) (metres * 3600 / 1852)).putFloat(36 * number % 360);
            byte[] block = box("free", "GPS ".getBytes(StandardCharsets.US_ASCII), record.array());
            index.putInt(video.size()).putInt(block.length);
            video.write(block);
            // A minute of latitude is 1852 m; one of longitude cos(latitude) of that.
            lat += metres * Math.cos(heading) / 1852;
            lon += metres * Math.sin(heading) / 1852 / Math.cos(Math.toRadians(48.1));
        }
        // moov holds only the gps index and no trak box, and the mdat is patterned filler, so
        // unlike a camera's recording the file has no video track to decode.
        video.write(box("moov", box("gps ", index.array())));
        try (FileOutputStream out = new FileOutputStream(file)) {
            video.writeTo(out);
        }
    }

    /** An MP4 box: its size, its type, its body. */
    private static byte[] box(String type, byte[]... bodies) throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (byte[] part : bodies)
            body.write(part);
        return java.nio.ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    private static void writePhoto(File file) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        // Every photo is the same solid green 160x120 JPEG, whatever photo_resolution says.
        ImageIO.write(image, "jpg", file);
    }

    /** Serves the camera's files and thumbnails, a byte range when one is asked for. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        if (path.startsWith("/thumb/"))
            path = path.substring("/thumb".length());
        File file = fileOf(path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        long total = file.length();
        long start = 0, end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".MP4") ? "video/mp4" : "image/jpeg");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            start = Long.parseLong(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty())
                end = Math.min(end, Long.parseLong(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_PARTIAL, end - start + 1);
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, total);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException ignored) {
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/camera");
        CameraStandIn camera = new CameraStandIn(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("camera stand-in at " + camera.getAddress() + " serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
