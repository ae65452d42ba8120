/*
 * Keeps each live broadcast under a string tag, storing it as one JSON object in ExtraConfig and
 * caching it in a map so later lookups under the same tag return the same LiveStream object. get
 * reads the stored JSON the first time a tag is asked for and builds the stream from its six
 * fields. put writes those same six fields and replaces the cached entry, and remove clears every
 * tag that holds the given object. All three are synchronized on the single instance, so the cache
 * and storage change together.
 */
package com.zenlavik.fnmulticam.livestream;

import android.content.Context;

import com.zenlavik.fnmulticam.setting.ExtraConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The live broadcasts the app has set up, each under a tag (the screens use "liveStreamTag"),
 * kept in ExtraConfig under that tag so they outlive the app.
 */
public class LiveStreamRepository {

    private static LiveStreamRepository instance;

    private final Context context;
    /** The streams read or stored so far, so each tag gives the same stream (and its state). */
    private final Map<String, LiveStream> streams = new HashMap<>();

    private LiveStreamRepository(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity.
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
    public synchronized LiveStream get(String tag) {
        String stored = ExtraConfig.getString(tag, null);
        // A cached stream wins over what is stored, and a tag is parsed only on its first lookup;
        // a tag with nothing stored and nothing cached gives null.
        if (!streams.containsKey(tag) && stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                // The keys read here must match the ones put writes; a stored value lacking any of
                // them makes get return null without caching anything.
                streams.put(tag, new LiveStream(json.getString("id"), LiveStream.LiveStreamType.valueOf(json.getString("type")),
                        new LiveStream.Broadcast(json.getString("video_id"), json.getString("link")),
                        new LiveStream.StreamInfo(json.getString("stream_id"), json.getString("rtmp_url"))));
            } catch (JSONException ex) {
                return null;
            }
        }
        return streams.get(tag);
    }

    public synchronized void put(String tag, LiveStream stream) {
        try {
            // Storage is written before the cache, so if building the JSON fails, neither one
            // changes.
            ExtraConfig.putString(tag, new JSONObject().put("id", stream.getId()).put("type", stream.getType().name())
                    .put("video_id", stream.getBroadcast().getVideoId()).put("link", stream.getBroadcast().getLink())
                    .put("stream_id", stream.getStreamInfo().getStreamId()).put("rtmp_url", stream.getStreamInfo().getRtmpUrl()).toString());
            streams.put(tag, stream);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public synchronized void remove(LiveStream stream) {
        // Iterates over a copy because entries are removed from streams inside the loop; matching
        // is by identity, so an equal but distinct object is left alone.
        for (Map.Entry<String, LiveStream> entry : new HashMap<>(streams).entrySet()) {
            if (entry.getValue() == stream) {
                streams.remove(entry.getKey());
                // Cleared in storage as well as in the cache; clearing only the cache would let
                // get rebuild the stream from the stored JSON.
                ExtraConfig.putString(entry.getKey(), null);
            }
        }
    }
}
