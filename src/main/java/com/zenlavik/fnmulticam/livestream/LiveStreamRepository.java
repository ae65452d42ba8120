package com.zenlavik.fnmulticam.livestream;

import android.content.Context;

/**
 * The live broadcasts the app has set up, each under a tag (the screens use "liveStreamTag").
 */
public class LiveStreamRepository {

    private static final String PENDING = "pending: Live broadcast to YouTube/Facebook: stream setup and LiveStreamPreviewFragment";

    private static LiveStreamRepository instance;

    private final Context context;

    private LiveStreamRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LiveStreamRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LiveStreamRepository(context);
        }
        return instance;
    }

    /**
     * The broadcast stored under tag, or null when there is none.
     */
    public LiveStream get(String tag) {
        throw new UnsupportedOperationException(PENDING);
    }

    public void remove(LiveStream stream) {
        throw new UnsupportedOperationException(PENDING);
    }
}
