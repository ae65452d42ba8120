// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, a standalone
// Google jar no registry serves): only the player members LiveStreamPreviewFragment uses.
package com.google.android.youtube.player;

/**
 * A player that plays one video at a time; YouTubePlayerSupportFragment hands it out once
 * initialized.
 */
public interface YouTubePlayer {

    /**
     * Two reasons only; the library's ErrorReason also has NETWORK_ERROR, EMBEDDING_DISABLED and
     * others.
     */
    enum ErrorReason {NOT_PLAYABLE, UNAUTHORIZED_OVERLAY}

    /** Something that can initialize a player (the player fragment). */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /** Loads the video and starts playing it. */
    void loadVideo(String videoId);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
