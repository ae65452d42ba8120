// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, a standalone
// Google jar no registry serves): a plain support Fragment whose "player" is a text view showing
// the id of the video it plays.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Like the real fragment: initialize rejects a null or empty developer key, and the player is
 * handed to the listener once the fragment's view exists.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView screen;
    private YouTubePlayer.OnInitializedListener pendingListener;
    private final Player player = new Player();

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        pendingListener = listener;
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        player.show();
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        screen = null;
        super.onDestroyView();
    }

    private void deliver() {
        if (screen != null && pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            // Runs within initialize or onViewCreated, with wasRestored always false; the
            // library's fragment reports success later, once its player service has connected.
            listener.onInitializationSuccess(this, player, false);
        }
    }

    private class Player implements YouTubePlayer {
        private String videoId;
        private PlayerStateChangeListener stateListener;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            show();
            // The state callbacks fire at once inside loadVideo, and any non-empty id plays; the
            // library's player reports them as playback proceeds.
            if (stateListener != null) {
                stateListener.onLoading();
                if (videoId == null || videoId.isEmpty()) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                } else {
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.stateListener = listener;
        }

        void show() {
            if (screen != null) {
                screen.setText(videoId == null ? "YouTube" : "YouTube video " + videoId);
            }
        }
    }
}
