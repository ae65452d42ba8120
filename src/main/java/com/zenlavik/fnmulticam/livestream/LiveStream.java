package com.zenlavik.fnmulticam.livestream;

/**
 * One live broadcast on YouTube or Facebook that a camera streams to: the broadcast viewers
 * watch (its video id and link), the stream the camera sends to (its id and RTMP address), and
 * where the broadcast stands.
 */
public class LiveStream {

    private static final String PENDING = "pending: Live broadcast to YouTube/Facebook: stream setup and LiveStreamPreviewFragment";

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

    private final LiveStreamType type;
    private final Broadcast broadcast;
    private final StreamInfo streamInfo;
    private State state = State.CREATED;
    private LiveStreamStateListener stateListener;

    public LiveStream(LiveStreamType type, Broadcast broadcast, StreamInfo streamInfo) {
        this.type = type;
        this.broadcast = broadcast;
        this.streamInfo = streamInfo;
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
     * Asks the service for the broadcast's state; the answer comes to the state listener.
     */
    public void refreshStatus() {
        throw new UnsupportedOperationException(PENDING);
    }

    /**
     * Ends the broadcast on the service; the answer comes to the callback.
     */
    public void stop(LiveStreamCallback callback) {
        throw new UnsupportedOperationException(PENDING);
    }
}
