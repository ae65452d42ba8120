/*
 * Holds a live broadcast's identifiers and its last known state, and talks to the live service
 * over HTTP. create posts a new broadcast, refreshStatus reads it and stop ends it, each on a new
 * thread that posts its result back through MyApplication.runOnUiThread. Every request goes
 * through ask, which rejects answers without a status, and stateOf maps that status onto State.
 * The state field is written on worker threads and read on the main thread, hence volatile.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenlavik.download.HttpHelper;
import com.zenlavik.fnmulticam.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;

/**
 * One live broadcast on YouTube or Facebook that a camera streams to: the broadcast viewers
 * watch (its video id and link), the stream the camera sends to (its id and RTMP address), and
 * where the broadcast stands. The live service answers on worker threads; listeners and callbacks
 * are called on the main thread.
 */
public class LiveStream {

    public enum LiveStreamType {YOUTUBE_LIVE, FACEBOOK_LIVE}

    /** CREATED: set up; WAIT_START: waiting for the camera's stream; STREAMING: on air; COMPLETED: ended; DELETED: removed on the service. */
    public enum State {CREATED, WAIT_START, STREAMING, COMPLETED, DELETED}

    /** Reports changes of the broadcast's own state. */
    public interface LiveStreamStateListener {
        void onStarted(LiveStream stream);

        void onError(LiveStream stream, String message);

        void onStopped(LiveStream stream);
    }

    /** Answers one action on the broadcast (create, stop, delete). */
    public interface LiveStreamCallback {
        void onStart(LiveStream stream);

        void onCreated(LiveStream stream);

        void onWarning(LiveStream stream, String message);

        void onError(LiveStream stream, String message);

        void onStopped(LiveStream stream);

        void onDeleted(LiveStream stream, String message);
    }

    /** The broadcast viewers watch. */
    public static class Broadcast {
        private final String videoId;
        private final String link;

        public Broadcast(String videoId, String link) {
            this.videoId = videoId;
            this.link = link;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getLink() {
            return link;
        }
    }

    /** The ingest stream the camera sends to. */
    public static class StreamInfo {
        private final String streamId;
        private final String rtmpUrl;

        public StreamInfo(String streamId, String rtmpUrl) {
            this.streamId = streamId;
            this.rtmpUrl = rtmpUrl;
        }

        public String getStreamId() {
            return streamId;
        }

        public String getRtmpUrl() {
            return rtmpUrl;
        }
    }

    private final String id;
    private final LiveStreamType type;
    private final Broadcast broadcast;
    private final StreamInfo streamInfo;
    /**
     * Starts at CREATED and changes only from a service answer in refreshStatus or stop.
     */
    private volatile State state = State.CREATED;
    /**
     * Read inside the runnables posted to the main thread; while it is null the notifications are
     * skipped.
     */
    private LiveStreamStateListener stateListener;

    /** id: the broadcast's id on the service. */
    public LiveStream(String id, LiveStreamType type, Broadcast broadcast, StreamInfo streamInfo) {
        this.id = id;
        this.type = type;
        this.broadcast = broadcast;
        this.streamInfo = streamInfo;
    }

    public String getId() {
        return id;
    }

    public LiveStreamType getType() {
        return type;
    }

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public State getState() {
        return state;
    }

    public void setStateListener(LiveStreamStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Sets up a new broadcast of type on the service; the callback hears onStart, then onCreated
     * with the new stream (state CREATED) or onError (with a null stream).
     */
    public static void create(final LiveStreamType type, final LiveStreamCallback callback) {
        // onStart runs on the caller's thread before the worker starts, so a progress dialog can
        // appear first, and it gets null because no stream exists yet.
        callback.onStart(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                // The service tells the two types apart by this word.
                params.put("type", type == LiveStreamType.YOUTUBE_LIVE ? "youtube" : "facebook");
                try {
                    JSONObject answer = ask("POST", "", params);
                    // A missing field makes getString throw, which is reported through onError
                    // just like a failed request.
                    final LiveStream stream = new LiveStream(answer.getString("id"), type,
                            new Broadcast(answer.getString("video_id"), answer.getString("link")),
                            new StreamInfo(answer.getString("stream_id"), answer.getString("rtmp_url")));
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCreated(stream);
                        }
                    });
                } catch (final Exception ex) {
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(null, ex.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks the service for the broadcast's state; the answer comes to the state listener:
     * onStarted once the state is known (whatever it is), onError when the service gave none.
     */
    public void refreshStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The state is written on the worker before the listener is posted, so the
                    // listener reads the new value.
                    state = stateOf(ask("GET", "/" + id, null));
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stateListener != null) {
                                stateListener.onStarted(LiveStream.this);
                            }
                        }
                    });
                } catch (final Exception ex) {
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stateListener != null) {
                                stateListener.onError(LiveStream.this, ex.getMessage());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ends the broadcast on the service; the callback hears onStart, then onStopped (the state
     * listener too), onDeleted when the service had deleted it, or onError.
     */
    public void stop(final LiveStreamCallback callback) {
        callback.onStart(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An error from the request itself or from the service's optional error field ends
                // up in one message.
                String error;
                try {
                    JSONObject answer = ask("POST", "/" + id + "/stop", null);
                    // A failed request leaves state as it was, and the branch below is chosen from
                    // that value.
                    state = stateOf(answer);
                    error = answer.optString("error", null);
                } catch (Exception ex) {
                    error = ex.getMessage();
                }
                final String message = error;
                MyApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // DELETED is checked before COMPLETED; any other state, e.g. STREAMING
                        // after a stop that has not yet taken effect, goes to onError with the
                        // message, which may be null.
                        if (state == State.DELETED) {
                            callback.onDeleted(LiveStream.this, message);
                        } else if (state == State.COMPLETED) {
                            callback.onStopped(LiveStream.this);
                            if (stateListener != null) {
                                stateListener.onStopped(LiveStream.this);
                            }
                        } else {
                            callback.onError(LiveStream.this, message);
                        }
                    }
                });
            }
        }).start();
    }

    /** The service's word for a broadcast's status. */
    private static State stateOf(JSONObject answer) throws JSONException {
        // Only the four listed words are recognised, e.g. "ready" gives WAIT_START, while any
        // other word gives CREATED.
        switch (answer.getString("status")) {
            case "ready":
                return State.WAIT_START;
            case "live":
                return State.STREAMING;
            case "complete":
                return State.COMPLETED;
            case "deleted":
                return State.DELETED;
            default:
                return State.CREATED;
        }
    }

    /**
     * One request to the service's broadcasts (its address is the manifest meta-data
     * com.zenlavik.livestream.SERVER); an answer without a status is an error.
     */
    private static JSONObject ask(String method, String path, HashMap<String, Object> params) throws Exception {
        Context context = MyApplication.getAppContext();
        String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.zenlavik.livestream.SERVER");
        // Paths are appended to /broadcasts: an empty one to create, "/" plus id to read, and "/"
        // plus id plus "/stop" to stop, each with a 10000 timeout argument.
        String body = HttpHelper.request(new URL(server + "/broadcasts" + path), method, null, params, 10000);
        // A null body becomes an exception, so every caller handles a missing answer the same way
        // as a bad one.
        if (body == null) {
            throw new JSONException("The live service does not answer");
        }
        JSONObject answer = new JSONObject(body);
        if (!answer.has("status")) {
            // The service's error field becomes the message, or the raw body when the answer has
            // no error field.
            throw new JSONException(answer.optString("error", body));
        }
        return answer;
    }
}
