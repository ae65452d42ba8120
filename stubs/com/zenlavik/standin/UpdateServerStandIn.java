/*
 * Builds each update answer afresh from the folder on every request, so adding or touching files
 * there changes what the app is told. The newest apk whose name has a hyphen is the release, split
 * at its last hyphen into name and version. Every link points back into this server's own /files/
 * handler, which answers 404 for anything that is not a file inside the folder.
 */
package com.zenlavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * STAND-IN for the firmware/app update server (a server that can't be had here). It listens on
 * 127.0.0.1 and computes its answers from a folder:
 * - app/NAME-VERSION.apk: the app releases; the newest file is the latest release;
 * - firmware/TYPE/FILE: the firmware of each type, newest first.
 * GET /update[?type=T] answers {"app": {name, version, date, url}, "firmware": [{name, url}]}
 * (the firmware of type T, or of every type); GET /files/PATH serves a file of the folder.
 * Run it alone with: java -cp target/classes:&lt;org.json&gt; com.zenlavik.standin.UpdateServerStandIn FOLDER [PORT]
 */
public class UpdateServerStandIn {

    private final File folder;
    private final HttpServer server;
    private final String base;

    public UpdateServerStandIn(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/update", this::update);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        try {
            send(exchange, 200, answer(query != null && query.startsWith("type=") ? query.substring(5) : null)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    private JSONObject answer(String type) throws JSONException {
        JSONObject answer = new JSONObject();
        File app = null;
        for (File file : files(new File(folder, "app")))
            if (app == null && file.getName().matches(".+-.+\\.apk"))
                app = file;
        if (app != null) {
            String stem = app.getName().substring(0, app.getName().length() - 4);
            answer.put("app", new JSONObject()
                    .put("name", stem.substring(0, stem.lastIndexOf('-')))
                    .put("version", stem.substring(stem.lastIndexOf('-') + 1))
                    .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(app.lastModified())))
                    .put("url", url(app)));
        }
        List<File> firmware = new ArrayList<>();
        for (File dir : files(new File(folder, "firmware")))
            if (type == null || dir.getName().equals(type))
                firmware.addAll(files(dir));
        JSONArray list = new JSONArray();
        for (File file : firmware)
            list.put(new JSONObject().put("name", file.getName()).put("url", url(file)));
        return answer.put("firmware", list);
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length())).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator))
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** The folder's entries, newest first (then by name). */
    private static List<File> files(File dir) {
        File[] found = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (found != null)
            for (File file : found)
                list.add(file);
        list.sort((a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
        return list;
    }

    private String url(File file) {
        return base + "/files/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/update");
        UpdateServerStandIn server = new UpdateServerStandIn(dir, args.length > 1 ? Integer.parseInt(args[1]) : 9010);
        System.out.println("update server stand-in at " + server.getBaseUrl() + " serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
