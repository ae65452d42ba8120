/*
 * Implements the connection contract over one line-based socket plus HTTP downloads. connectDevice
 * registers this object for socket data and close events, connects and sends open. After that,
 * every query runs through request: it registers a BaseResult under a fresh id, sends the line and
 * blocks up to TIMEOUT_SEC while the socket's thread feeds onData, which matches answers by id and
 * wakes the waiter. Each download or thumbnail gets a thread that asks for the file's info, then
 * runs a TransferTask whose onStatus callbacks are mapped back to the caller's tag. The closing
 * flag tells a disconnect made here from a dropped link.
 */
package com.zenlavik.connection.impl;

import android.content.Context;

import com.zenlavik.connection.ConnectionBase;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.discovery.TransferCallback;
import com.zenlavik.download.BaseResult;
import com.zenlavik.download.Logger;
import com.zenlavik.download.SocketClient;
import com.zenlavik.transfer.TransferItem;
import com.zenlavik.transfer.TransferTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The camera's own protocol. Commands go over the command socket (port 9002) as one JSON object
 * a line, {"id", "cmd", "param", "value"}, and each is answered by a line with the same "id",
 * its "errorCode" and the result's fields; a line with "notify" instead is a camera
 * notification. Media files and thumbnails come over HTTP (port 80). An address "host:port"
 * names the command port; the HTTP port is then two below it, as the P2P proxy maps them.
 */
public class LegacyConnection extends ConnectionBase implements SocketClient.DataListener, SocketClient.CloseListener, TransferTask.TaskCallback {

    /**
     * Used when the address carries no port; with one, both ports come from the address.
     */
    private static final int SOCKET_PORT = 9002;
    private static final int HTTP_PORT = 80;
    /**
     * Bounds both the wait for a command's answer and, as 10 000 ms, the HTTP transfer's timeout.
     */
    private static final int TIMEOUT_SEC = 10;

    private final Context context;
    private final ConnectionState state;
    private TransferCallback listener;
    private String host;
    private int httpPort;
    /**
     * Set before a deliberate close so onClosed skips onDisconnected; connectDevice also sets it
     * when open is refused.
     */
    private boolean closing;
    /**
     * Incremented under this object's monitor, so the first command gets 1 and ids never repeat
     * for this object; 0 is left for the close line, whose answer nobody waits for.
     */
    private int nextId;
    /**
     * Holds the bytes of a line not yet ended by a newline, carried over between onData calls;
     * guarded by its own monitor.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Commands awaiting an answer, by id; this map's monitor also guards replies, so an answer is
     * stored and its waiter woken in one step.
     */
    private final HashMap<Integer, BaseResult> waiting = new HashMap<>();
    /**
     * Answers kept until request picks them up; only ids still in waiting get an entry.
     */
    private final HashMap<Integer, HashMap<String, Object>> replies = new HashMap<>();
    /** Running transfers by camera path, with the tag and file info that their callbacks carry. */
    private final HashMap<String, TransferTask> transfers = new HashMap<>();
    private final HashMap<TransferTask, Object[]> transferTags = new HashMap<>();

    public LegacyConnection(Context context, ConnectionState state) {
        this.context = context;
        this.state = state;
    }

    @Override
    public HashMap<String, Object> connectDevice(String dvrName, boolean onlineMode, int responseId) {
        int port = SOCKET_PORT;
        host = dvrName;
        httpPort = HTTP_PORT;
        // lastIndexOf with colon > 0 splits only a name that carries a port: for name:9012 the
        // command port is 9012 and the HTTP port 9010; a leading colon is not taken as a port.
        int colon = dvrName.lastIndexOf(':');
        if (colon > 0) {
            host = dvrName.substring(0, colon);
            port = Integer.parseInt(dvrName.substring(colon + 1));
            httpPort = port - 2;
        }
        // Listeners are set before connecting so the first data or close event already reaches
        // this object.
        state.socket.setDataListener(this);
        state.socket.setCloseListener(this);
        // -3 is the same code request uses when the link is not there.
        if (!state.socket.connect(host, port, 5))
            return errorResult(-3);
        // open is the first command; its value is online or offline.
        HashMap<String, Object> result = request("open", null, onlineMode ? "online" : "offline");
        // onData puts errorCode back as an Integer after toMap, so equals(0) matches a successful
        // answer.
        if (!result.get("errorCode").equals(0)) {
            // A refused open closes the socket with closing set, so the listener gets no
            // onDisconnected for it.
            closing = true;
            state.socket.disconnect();
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> connect(String dvrName, String model, boolean onlineMode, int responseId) {
        return connectDevice(dvrName, onlineMode, responseId);
    }

    /**
     * Drops the connection: the camera is told, the running transfers stop (keeping what they
     * have for a later resume) and the socket closes without an onDisconnected.
     */
    @Override
    public HashMap<String, Object> disconnect(int responseId) {
        // The camera is only told when the link was not already closed here and the socket reports
        // a port; the close line uses id 0 and its answer is not awaited.
        if (!closing && state.socket.getPort() != 0)
            send(0, "close", null, null);
        // Set before the socket closes so the resulting onClosed does not report a disconnect.
        closing = true;
        state.socket.disconnect();
        // Cancelling under the lock keeps other threads from changing the map while it is
        // iterated.
        synchronized (transfers) {
            for (TransferTask task : transfers.values())
                task.cancel(true);
        }
        // Wakes every request still blocked in await; with no answer stored they return -3.
        failWaiting();
        return errorResult(0);
    }

    @Override
    protected void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    /** Lists the files of a camera folder. */
    @Override
    protected HashMap<String, Object> listFiles(String folder, int responseId) {
        return request("list", folder, null);
    }

    /** Sets a setting; "param" may name the reset the change needs. */
    @Override
    protected HashMap<String, Object> setSetting(String jsonName, String value, int responseId) {
        return request("set", jsonName, value);
    }

    @Override
    protected HashMap<String, Object> queryStatus(int responseId) {
        return request("status", null, null);
    }

    /** Reads a setting's value. */
    @Override
    protected HashMap<String, Object> getSetting(String jsonName, int responseId) {
        return request("get", jsonName, null);
    }

    @Override
    protected HashMap<String, Object> queryByNameAndValue(String jsonName, String value, int responseId) {
        return request("query", jsonName, value);
    }

    /** Marks a camera file (locks or unlocks it); no answer is awaited. */
    @Override
    protected void lockFile(String path, boolean locked, int responseId) {
        // An id is still drawn so ids stay unique, but nothing is put in waiting, so any answer to
        // it is dropped in onData.
        send(next(), "lock", path, String.valueOf(locked));
    }

    /** Reads a setting's options. */
    @Override
    protected HashMap<String, Object> getOptions(String jsonName, int responseId) {
        return request("options", jsonName, null);
    }

    /** Deletes a camera file. */
    @Override
    protected HashMap<String, Object> deleteFile(String path, int responseId) {
        return request("delete", path, null);
    }

    @Override
    protected HashMap<String, Object> startRecord(int responseId) {
        return request("record_start", null, null);
    }

    /** Stops the transfer of a camera file. */
    @Override
    protected void stopTransfer(String path, int responseId) {
        // The task is fetched under the lock and cancelled outside it; a path with no running
        // transfer is ignored.
        TransferTask task;
        synchronized (transfers) {
            task = transfers.get(path);
        }
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected HashMap<String, Object> stopRecord(int responseId) {
        return request("record_stop", null, null);
    }

    @Override
    protected HashMap<String, Object> readCounter(int responseId) {
        return request("counter", null, null);
    }

    @Override
    protected HashMap<String, Object> takeSnapshot(int responseId) {
        return request("snapshot", null, null);
    }

    @Override
    protected HashMap<String, Object> takePhoto(int responseId) {
        return request("photo", null, null);
    }

    @Override
    protected HashMap<String, Object> readErrors(int responseId) {
        return request("errors", null, null);
    }

    @Override
    protected HashMap<String, Object> readFlag(int offset) {
        // The offset goes as the command's value, in decimal text.
        return request("flag", null, String.valueOf(offset));
    }

    /** Acknowledges a camera notification; no answer is awaited. */
    @Override
    protected void acknowledge(int notifyId) {
        // The notification's number goes as param, in decimal text.
        send(next(), "ack", String.valueOf(notifyId), null);
    }

    /** Fetches the camera's thumbnail of a file; the end comes through onFileComplete. */
    @Override
    protected void fetchThumbnail(Object tag, File target, String source, boolean imageOnly, int offset, int responseId) {
        transfer(tag, target, source, TransferItem.MediaType.MEDIA_TYPE_THUMB);
    }

    /** Downloads a whole file, resuming from what the target already holds; progress comes through onFileProgress. */
    @Override
    protected void downloadFile(Object tag, File target, String source, boolean imageOnly, int offset, boolean keepOptions, int responseId) {
        transfer(tag, target, source, TransferItem.MediaType.MEDIA_TYPE_FILE);
    }

    /**
     * Runs on its own thread because request blocks for up to TIMEOUT_SEC and task.run for the
     * whole transfer; the caller returns at once and learns the outcome only through the listener.
     */
    private void transfer(final Object tag, final File target, final String source, final TransferItem.MediaType type) {
        new Thread(new Runnable() {
            public void run() {
                boolean thumb = type == TransferItem.MediaType.MEDIA_TYPE_THUMB;
                // The info answer decides everything below: its param map gives the size and, for
                // thumbnails, the camera path of the thumbnail.
                HashMap<String, Object> info = request("info", source, null);
                HashMap<String, String> fileInfo = new HashMap<>();
                // toMap has turned every value into text or a nested map or list, so
                // String.valueOf keeps text as it is; a missing or non-map param leaves fileInfo
                // empty.
                Object param = info.get("param");
                if (param instanceof HashMap)
                    for (Object key : ((HashMap) param).keySet())
                        fileInfo.put(key.toString(), String.valueOf(((HashMap) param).get(key)));
                MediaFile refused = null;
                // A failed or timed-out info request reports SOURCE_NOT_FOUND, and a thumbnail
                // request for a file without a thumb entry reports NOT_SUPPORT, both with total -1
                // and nothing fetched.
                if (!info.get("errorCode").equals(0))
                    refused = MediaFile.DOWNLOAD_SOURCE_NOT_FOUND;
                else if (thumb && fileInfo.get("thumb") == null)
                    refused = MediaFile.DOWNLOAD_NOT_SUPPORT;
                if (refused != null) {
                    report(tag, type, target, source, 0, -1, fileInfo, refused);
                    return;
                }
                try {
                    // For a thumbnail the thumb path is taken out of fileInfo, so the map handed
                    // to callbacks no longer holds it; a file is fetched from its own camera path.
                    URL url = new URL("http", host, httpPort, encode(thumb ? fileInfo.remove("thumb") : source));
                    TransferItem item = new TransferItem(source, target, type);
                    // A thumbnail's size is unknown (-1); a file's size comes from the info
                    // answer, and a missing or non-numeric size throws into the catch below.
                    item.size = thumb ? -1 : Long.parseLong(fileInfo.get("size"));
                    // An existing target's length becomes the resume point; a missing target gives
                    // 0, a full download.
                    item.partialSize = target.length();
                    TransferTask task = new TransferTask(context, 0, LegacyConnection.this, null)
                            .configureHttpDownload(item, url, thumb ? 1 : 2, !thumb, TIMEOUT_SEC * 1000);
                    // Both maps are filled before run starts, so the task's first onStatus already
                    // finds its tag and stopTransfer can find the task by path.
                    synchronized (transfers) {
                        transfers.put(source, task);
                        transferTags.put(task, new Object[]{tag, fileInfo});
                    }
                    // Runs the download on this thread, which stays busy until the task ends.
                    task.run();
                } catch (Exception ex) {
                    // Any exception here, a bad size or URL included, is logged and reported as
                    // DOWNLOAD_FAIL.
                    Logger.error("LegacyConnection", "transfer " + source + ": " + ex);
                    report(tag, type, target, source, 0, -1, fileInfo, MediaFile.DOWNLOAD_FAIL);
                }
            }
        }).start();
    }

    @Override
    public void onStatus(TransferTask task, TransferItem transferItem, long current, long total, MediaFile status) {
        // Looks up the tag under the lock; any status but DOWNLOADING is final, so it also removes
        // the task from both maps, and a later status for it finds no tag and is not reported.
        Object[] tag;
        synchronized (transfers) {
            tag = transferTags.get(task);
            if (tag != null && status != MediaFile.DOWNLOADING) {
                transferTags.remove(task);
                transfers.remove(transferItem.source);
            }
        }
        // report runs outside the lock so a slow listener cannot hold up other transfers'
        // bookkeeping.
        if (tag != null)
            report(tag[0], transferItem.mediaType, transferItem.file, transferItem.source, current, total, (HashMap<String, String>) tag[1], status);
    }

    private void report(Object tag, TransferItem.MediaType type, File file, String source, long current, long total, HashMap<String, String> fileInfo, MediaFile status) {
        // With no listener set, outcomes are dropped.
        if (listener == null)
            return;
        // Every thumbnail status goes to onFileComplete, its flag true only for DOWNLOADED; every
        // file status, progress included, goes to onFileProgress.
        if (type == TransferItem.MediaType.MEDIA_TYPE_THUMB)
            listener.onFileComplete(tag, file, source, current, total, fileInfo, status == MediaFile.DOWNLOADED, status);
        else
            listener.onFileProgress(tag, file, source, current, total, fileInfo, status);
    }

    private static String encode(String path) throws Exception {
        StringBuilder encoded = new StringBuilder();
        // Each segment between separators is URL-encoded on its own so slashes stay separators,
        // and URLEncoder's + for a space becomes %20 as a URL path needs: DCIM/A B.MP4 becomes
        // DCIM/A%20B.MP4. Backslashes count as separators too.
        for (String part : path.replace('\\', '/').split("/", -1)) {
            if (encoded.length() > 0 || path.startsWith("/"))
                encoded.append('/');
            if (!part.isEmpty())
                encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return encoded.toString();
    }

    /**
     * Synchronized on this, the same monitor send uses, so two threads never get the same id.
     */
    private synchronized int next() {
        return ++nextId;
    }

    /**
     * Returns false when the JSON cannot be built or the socket send fails; id and cmd always
     * become fields, param and value only when not null.
     */
    private boolean send(int id, String cmd, String param, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("cmd", cmd);
            if (param != null)
                json.put("param", param);
            if (value != null)
                json.put("value", value);
            byte[] line = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            // One thread at a time writes, so lines from concurrent commands never interleave on
            // the socket.
            synchronized (this) {
                return state.socket.send(line, 0, line.length);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /** Sends a command and waits for its answer: -3 when not connected, -1 when none came in time. */
    private HashMap<String, Object> request(String cmd, String param, String value) {
        int id = next();
        BaseResult result = new BaseResult();
        // The waiter is registered before the line goes out, so even an answer that arrives before
        // await starts finds it.
        synchronized (waiting) {
            waiting.put(id, result);
        }
        if (!send(id, cmd, param, value)) {
            synchronized (waiting) {
                waiting.remove(id);
            }
            return errorResult(-3);
        }
        // Blocks until onData stores the answer, failWaiting fails it, the thread is interrupted
        // or TIMEOUT_SEC runs out.
        result.await(TIMEOUT_SEC);
        // The entry is removed in every case, so a late answer for this id finds no waiter and is
        // dropped.
        synchronized (waiting) {
            waiting.remove(id);
            HashMap<String, Object> reply = replies.remove(id);
            if (reply != null)
                return reply;
        }
        // Only a run-out wait sets isTimeout, giving -1; a fail from failWaiting or an interrupt
        // gives -3.
        return errorResult(result.isTimeout() ? -1 : -3);
    }

    /**
     * fail ends each wait at once; the entries stay for their request to remove.
     */
    private void failWaiting() {
        synchronized (waiting) {
            for (BaseResult result : waiting.values())
                result.fail();
        }
    }

    @Override
    public void onData(byte[] buffer, int offset, int length) {
        // Splits the incoming bytes into lines under the received lock, keeping an unfinished tail
        // for the next call; the lines are parsed after the lock is released.
        ArrayList<String> lines = new ArrayList<>();
        synchronized (received) {
            for (int i = offset; i < offset + length; i++) {
                if (buffer[i] == '\n') {
                    // A line is decoded only once its newline has arrived, so a multi-byte UTF-8
                    // character split across reads is whole again before decoding.
                    lines.add(new String(received.toByteArray(), StandardCharsets.UTF_8));
                    received.reset();
                } else {
                    received.write(buffer[i]);
                }
            }
        }
        for (String line : lines) {
            try {
                JSONObject json = new JSONObject(line);
                // A notify field marks a camera notification, passed on with its number and all
                // fields; it never completes a request.
                if (json.has("notify")) {
                    if (listener != null)
                        listener.onStatus(json.getInt("notify"), toMap(json));
                    continue;
                }
                int id = json.getInt("id");
                HashMap<String, Object> reply = toMap(json);
                // toMap turned errorCode into text, so it is put back as an Integer, -1 when
                // absent, and the id is dropped from what the caller sees.
                reply.remove("id");
                reply.put("errorCode", json.optInt("errorCode", -1));
                synchronized (waiting) {
                    // An answer is kept only while its request still waits; after a timeout, or
                    // for a command sent without waiting, it is discarded.
                    BaseResult result = waiting.get(id);
                    if (result != null) {
                        replies.put(id, reply);
                        result.success();
                    }
                }
            } catch (Exception ex) {
                // A line that is not JSON or lacks an integer id is logged and skipped; the other
                // lines of the same read are still handled.
                Logger.error("LegacyConnection", "bad line from camera: " + line);
            }
        }
    }

    /** A dropped link: the waiting commands fail and, unless it was closed here, the listener is told. */
    @Override
    public void onClosed() {
        // Failing first wakes blocked requests, which return -3.
        failWaiting();
        if (!closing && listener != null)
            listener.onDisconnected();
    }

    /** JSON objects become maps and arrays lists; every other value is handed on as its text. */
    private static HashMap<String, Object> toMap(JSONObject json) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                list.add(toValue(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers and booleans become their text, so 5 becomes
        // "5".
        return value == JSONObject.NULL ? null : value.toString();
    }
}
