/*
 * Imitates the live-broadcast service in memory on 127.0.0.1. An HTTP handler creates, reports,
 * stops and deletes broadcasts, while the ingest socket gives each camera its own thread, which
 * makes a broadcast live while its push lasts and ready again when the push ends. Broadcasts live
 * only in the map for the life of the process, and every read and write of them is synchronized on
 * the service.
 */
package com.zenlavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the live-broadcast service behind LiveStream (the YouTube and Facebook live APIs,
 * which can't be had here). It listens on this machine: HTTP with JSON answers on a port P for the
 * app, and an ingest socket that cameras push their stream to (the RTMP URL of a broadcast points
 * there; a pusher sends the URL's path as its first line, then its stream). A broadcast is "ready"
 * until a camera pushes to its stream, "live" while one pushes, "complete" once stopped and
 * "deleted" once deleted; stopping or deleting it drops the camera's push.
 *   POST /broadcasts (type=youtube|facebook) - {id, video_id, link, stream_id, rtmp_url, status}
 *   GET /broadcasts/ID                       - {id, status}
 *   POST /broadcasts/ID/stop                 - {id, status}; a deleted broadcast answers 404 with an error
 *   DELETE /broadcasts/ID                    - {id, status: "deleted"} (what the service's own site does)
 * Run it alone with: java -cp target/classes:&lt;org.json&gt; com.zenlavik.standin.LiveServiceStandIn [PORT]
 */
public class LiveServiceStandIn {

    private static class Broadcast {
        final String id, type, streamId;
        String status = "ready";
        Socket push;

        Broadcast(String id, String type, String streamId) {
            this.id = id;
            this.type = type;
            this.streamId = streamId;
        }
    }

    private final HttpServer httpServer;
    private final ServerSocket ingest;
    private final Map<String, Broadcast> broadcasts = new LinkedHashMap<>();

    /** Starts the service on port (0: any free port). */
    public LiveServiceStandIn(int port) throws IOException {
        ingest = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::serve);
        httpServer.start();
        Thread accept = new Thread(this::acceptLoop, "live-service-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The address the app asks: "http://127.0.0.1:P". */
    public String getUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    /** A broadcast's status, as the app is told it. */
    public synchronized String statusOf(String id) {
        return broadcasts.get(id).status;
    }

    public synchronized void delete(String id) {
        end(broadcasts.get(id), "deleted");
    }

    public void stop() {
        httpServer.stop(0);
        try {
            ingest.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Broadcast broadcast : broadcasts.values())
                end(broadcast, broadcast.status);
        }
    }

    private void end(Broadcast broadcast, String status) {
        broadcast.status = status;
        if (broadcast.push != null) {
            try {
                broadcast.push.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A camera's push: live from its first line (the stream's path) until it stops sending. */
    private void acceptLoop() {
        while (!ingest.isClosed()) {
            try {
                final Socket socket = ingest.accept();
                new Thread(() -> receive(socket)).start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        Broadcast target = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            // Unlike a real RTMP server, which starts with a binary handshake and learns the
            // stream name from its connect and publish commands, this stub takes the stream path
            // as a plain ASCII first line and then discards every byte sent after it.
            String path = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
            synchronized (this) {
                for (Broadcast broadcast : broadcasts.values())
                    if (path != null && path.endsWith("/" + broadcast.streamId) && !broadcast.status.equals("complete") && !broadcast.status.equals("deleted"))
                        target = broadcast;
                if (target == null)
                    return;
                target.push = s;
                target.status = "live";
            }
            byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0) {
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                if (target != null && target.push == socket) {
                    target.push = null;
                    if (target.status.equals("live"))
                        target.status = "ready";
                }
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int[] code = {200};
        byte[] body;
        try {
            body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), code).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String method, String[] path, String form, int[] code) throws Exception {
        Broadcast broadcast = path.length > 2 ? broadcasts.get(path[2]) : null;
        if (path.length == 2 && path[1].equals("broadcasts") && method.equals("POST")) {
            String type = field(form, "type");
            int number = broadcasts.size() + 1;
            broadcast = new Broadcast(String.format("%sB%04d", type.equals("facebook") ? "fb" : "yt", number), type, "key-" + number + "-" + Long.toHexString(System.nanoTime()));
            broadcasts.put(broadcast.id, broadcast);
            return json(broadcast).put("video_id", broadcast.id).put("stream_id", broadcast.streamId)
                    .put("rtmp_url", "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live2/" + broadcast.streamId)
                    .put("link", getUrl() + (type.equals("facebook") ? "/facebook/videos/" : "/watch?v=") + broadcast.id);
        }
        if (broadcast == null) {
            code[0] = 404;
            return new JSONObject().put("error", "No such broadcast");
        }
        if (path.length == 3 && method.equals("GET"))
            return json(broadcast);
        if (path.length == 3 && method.equals("DELETE")) {
            end(broadcast, "deleted");
            return json(broadcast);
        }
        if (path.length == 4 && path[3].equals("stop") && broadcast.status.equals("deleted")) {
            code[0] = 404;
            return json(broadcast).put("error", "The broadcast was deleted");
        }
        if (path.length == 4 && path[3].equals("stop")) {
            end(broadcast, "complete");
            return json(broadcast);
        }
        code[0] = 400;
        return new JSONObject().put("error", "Unknown request");
    }

    private static JSONObject json(Broadcast broadcast) throws Exception {
        return new JSONObject().put("id", broadcast.id).put("type", broadcast.type).put("status", broadcast.status);
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    public static void main(String[] args) throws Exception {
        LiveServiceStandIn service = new LiveServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("live service stand-in at " + service.getUrl());
        Thread.currentThread().join();
    }
}
