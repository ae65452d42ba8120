/*
 * Wraps one MediaPlayer per audio file. setDataSource must come first: it releases any earlier
 * player and prepares the new one synchronously. The prepared flag gates every later call, so
 * calls made before a successful open, after an error or after release do nothing, or return false
 * or 0. The started flag makes sure that only a completion during real playback moves on to the
 * next clip. Call release when done.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.zenlavik.download.Logger;

/**
 * One music clip of FNVideoView: a MediaPlayer without a view. It is prepared in setDataSource,
 * so seeks right after it are taken, and released by release. Start, pause, errors and the natural
 * end are reported to the listener.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    public interface AudioPlayerListener {
        void startAudio();

        void pauseAudio();

        void stopAudio();

        void nextAudioClip();
    }

    /**
     * Must not be null, since every callback calls it without a check.
     */
    private final AudioPlayerListener listener;
    private MediaPlayer mediaPlayer;
    /**
     * Stays false after a failed open, an error or release, which turns start, seekTo and
     * getCurrentPosition into no-ops.
     */
    private boolean prepared = false;
    /**
     * True between start() and the next pause, error or completion; a completion that arrives
     * after a pause (the poll already moved on) is ignored.
     */
    private boolean started = false;

    public AudioPlayer(Context context, AudioPlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) {
        if (mediaPlayer != null) {
            // Frees the player of the previous file before a new one replaces it.
            mediaPlayer.release();
        }
        prepared = false;
        started = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (started) {
                    started = false;
                    listener.nextAudioClip();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error(TAG, "playback error " + what + "/" + extra);
                prepared = false;
                started = false;
                listener.stopAudio();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks until the file is ready, which is why a seek made right after
            // setDataSource is accepted.
            mediaPlayer.prepare();
            prepared = true;
        } catch (Exception e) {
            // On failure prepared stays false, and the unusable player is kept until the next
            // setDataSource or release.
            Logger.error(TAG, "cannot open " + path + ": " + e);
        }
    }

    public boolean isPlaying() {
        try {
            return prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
            started = true;
            listener.startAudio();
        }
    }

    public void pause() {
        // Cleared even when nothing is playing, so a completion that arrives later is not taken as
        // the end of the clip.
        started = false;
        if (isPlaying()) {
            mediaPlayer.pause();
            listener.pauseAudio();
        }
    }

    /**
     * Position in milliseconds within the audio file.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        if (prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    public void release() {
        prepared = false;
        started = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Setting the field to null makes a second release harmless; setDataSource can still
            // open a new file afterwards.
            mediaPlayer = null;
        }
    }
}
