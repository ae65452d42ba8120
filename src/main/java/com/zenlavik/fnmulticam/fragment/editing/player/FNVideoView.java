/*
 * Plays a sequence of video clips and a separate sequence of audio clips as one timeline, with one
 * VideoPlayer view and one AudioPlayer per clip, each kept in a list parallel to its clip list.
 * seekTo and setEndTime set the playback window, jumpTo moves within it, and resumeAtPosition
 * starts the current players. During playback a main-looper handler polls the active player and
 * converts its position to timeline time. It reports that time through VideoViewListener.seekTo
 * and, when the clip or the window ends, hands over to nextVideoClip or nextAudioClip. The shared
 * EditingFragment.editMode controls the mapping: mode 1 treats video positions as raw, and mode 6
 * treats audio positions as raw.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

import com.zenlavik.download.Logger;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import editor.library_fneditor.MediaClip;
import editor.library_fneditor.VideoItem;

public class FNVideoView extends FrameLayout implements AudioPlayer.AudioPlayerListener, VideoPlayer.VideoPlayerListener {
    /**
     * Callbacks and polling call this without a null check, so setOnVideoViewListener must run
     * before playback or any player callback.
     */
    private VideoViewListener listener;

    /**
     * Entry i plays videoClips entry i. addVideoClip grows both lists together and clear empties
     * both, so one index serves both lists.
     */
    private ArrayList<VideoPlayer> videoPlayers = new ArrayList<>();
    private ArrayList<VideoItem> videoClips = new ArrayList<>();
    /**
     * The playback window on the timeline. Polling ends a track once it reaches endPosition, and a
     * resume that needs sync starts from startPosition.
     */
    private int startPosition;
    private int endPosition;

    /**
     * Index of the active video clip, or -1 when there are no clips or the position lies beyond
     * the last clip.
     */
    private int videoIndex = -1;
    private ArrayList<AudioPlayer> audioPlayers = new ArrayList<>();
    private ArrayList<MediaClip> audioClips = new ArrayList<>();
    private int audioIndex = -1;
    private Context context;

    /**
     * When true, the next resumeAtPosition recomputes the clip index and seeks to startPosition.
     * When false, it continues the current player from where it stands. seekTo, setEndTime and the
     * end of playback set these flags; jumpTo and resumeAtPosition clear them.
     */
    private boolean videoNeedsSync = true;
    private boolean audioNeedsSync = true;

    public FNVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    // Message 0 polls the current video position, message 1 the current audio position.
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Each poll re-posts the same message with no delay, so polling runs on every
            // main-loop pass. It stops only when a branch does not re-post or a pause or stop
            // callback removes the message.
            switch (msg.what) {
                case 1: {
                    if (audioIndex != -1) {
                        int updateTime = audioPlayers.get(audioIndex).getCurrentPosition();
                        Logger.debug("FNVideoView", "audioUpdateTime : " + String.valueOf(updateTime));
                        // In editMode 1, audio is mapped through its trimmed clips but reports no
                        // position; the video poll drives the listener.
                        if (EditingFragment.editMode == 1) {
                            if (toAudioTimelineTime(audioIndex, updateTime) <= startPosition) {
                                handler.sendEmptyMessage(1);
                            } else if (toAudioTimelineTime(audioIndex, updateTime) >= endPosition) {
                                if (audioIndex != -1) {
                                    audioPlayers.get(audioIndex).pause();
                                    nextAudioClip();
                                }
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        } else if (EditingFragment.editMode == 6) {
                            if (toAudioTimelineTime(audioIndex, updateTime) <= startPosition) {
                                listener.seekTo(startPosition);
                                handler.sendEmptyMessage(1);
                            } else if (toAudioTimelineTime(audioIndex, updateTime) >= endPosition) {
                                listener.seekTo(endPosition);
                                audioPlayers.get(audioIndex).pause();
                                nextAudioClip();
                            } else {
                                listener.seekTo(toAudioTimelineTime(audioIndex, updateTime));
                                handler.sendEmptyMessage(1);
                            }
                        } else {
                            // Outside modes 1 and 6, a clip also ends when its source position
                            // passes the clip's own end time. That test runs before the window end
                            // is checked.
                            if (toAudioTimelineTime(audioIndex, updateTime) <= startPosition) {
                                handler.sendEmptyMessage(1);
                            } else if (updateTime >= audioClips.get(audioIndex).getEndTime()) {
                                audioPlayers.get(audioIndex).pause();
                                nextAudioClip();
                            } else if (toAudioTimelineTime(audioIndex, updateTime) >= endPosition) {
                                audioPlayers.get(audioIndex).pause();
                                nextAudioClip();
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }


                    break;
                }
                case 0: {
                    if (videoIndex != -1) {
                        int updateTime = videoPlayers.get(videoIndex).getCurrentPosition();
                        Logger.debug("FNVideoView", "videoUpdateTime : " + String.valueOf(updateTime));
                        // In editMode 1, toTimelineTime returns the raw player time, so the
                        // reported position is that time clamped to the window.
                        if (EditingFragment.editMode == 1) {
                            if (toTimelineTime(videoIndex, updateTime) <= startPosition) {
                                listener.seekTo(startPosition);
                                handler.sendEmptyMessage(0);
                            } else if (toTimelineTime(videoIndex, updateTime) >= endPosition) {
                                listener.seekTo(endPosition);
                                if (videoIndex != -1) {
                                    videoPlayers.get(videoIndex).pause();
                                    nextVideoClip();
                                }
                            } else {
                                listener.seekTo(toTimelineTime(videoIndex, updateTime));
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            if (toTimelineTime(videoIndex, updateTime) <= startPosition) {
                                listener.seekTo(startPosition);
                                handler.sendEmptyMessage(0);
                            } else if (updateTime >= videoClips.get(videoIndex).getEndTime()) {
                                // Reports the timeline time of the clip's exact end, not the poll
                                // position that may already be past it.
                                listener.seekTo(toTimelineTime(videoIndex, videoClips.get(videoIndex).getEndTime()));
                                videoPlayers.get(videoIndex).pause();
                                nextVideoClip();
                            } else if (toTimelineTime(videoIndex, updateTime) >= endPosition) {
                                listener.seekTo(endPosition);
                                videoPlayers.get(videoIndex).pause();
                                nextVideoClip();
                            } else {
                                listener.seekTo(toTimelineTime(videoIndex, updateTime));
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Walks the running total of clip durations and returns the first clip whose total reaches the
     * position, so a boundary belongs to the earlier clip. With trims 3000 and 2000: 3000 gives 0,
     * 3001 gives 1, 5000 gives 1 and 5001 gives -1. Only clip 0 uses its original duration, and
     * only in editMode 1.
     */
    private int videoIndexAt(int position) {
        int accumulated = 0;
        if (!videoClips.isEmpty()) {
            accumulated = EditingFragment.editMode == 1 ? videoClips.get(0).getOriginalDuration() : videoClips.get(0).getTrimDuration();
            for (int i = 0; i < videoClips.size(); i++) {
                if (position <= accumulated) {
                    return i;
                } else if (i != videoClips.size() - 1) {
                    accumulated += videoClips.get(i + 1).getTrimDuration();
                }
            }
        }

        return -1;
    }

    /**
     * Same walk as videoIndexAt over the audio clips. Here clip 0 uses its original duration only
     * in editMode 6.
     */
    private int audioIndexAt(int position) {
        int accumulated = 0;
        if (!audioClips.isEmpty()) {
            accumulated = EditingFragment.editMode == 6 ? audioClips.get(0).getOriginalDuration() : audioClips.get(0).getTrimDuration();
            for (int i = 0; i < audioClips.size(); i++) {
                if (position <= accumulated) {
                    return i;
                } else if (i != audioClips.size() - 1) {
                    accumulated += audioClips.get(i + 1).getTrimDuration();
                }
            }
        }

        return -1;
    }

    /**
     * Converts a source time inside clip index to timeline time: the trims of earlier clips plus
     * the offset from the clip's start time. With clip 0 trimmed to 3000 and clip 1 starting at
     * 500, time 1500 in clip 1 gives 3000 + 1000 = 4000.
     */
    private int toTimelineTime(int index, int time) {
        int result = 0;
        int i;
        for (i = 0; i < index; i++) {
            result += videoClips.get(i).getTrimDuration();
        }

        // editMode 1 drops the sum and returns the source time unchanged.
        if (EditingFragment.editMode == 1) {
            result = time;
        } else {
            result += (time - videoClips.get(index).getStartTime());
        }

        return result;
    }

    private int toAudioTimelineTime(int index, int time) {
        int result = 0;
        int i;
        for (i = 0; i < index; i++) {
            result += audioClips.get(i).getTrimDuration();
        }

        if (EditingFragment.editMode == 6) {
            result = time;
        } else {
            result += (time - audioClips.get(index).getStartTime());
        }

        return result;
    }

    /**
     * The inverse of toTimelineTime. Position 4000 in the example above maps to clip 1, and 4000 -
     * 3000 + 500 = 1500. Outside editMode 1 it expects a position that videoIndexAt maps to a
     * clip.
     */
    private int videoLocalPosition(int position) {
        int index = videoIndexAt(position);
        int result = 0;
        for (int i = 0; i < index; i++) {
            result += videoClips.get(i).getTrimDuration();
        }

        if (EditingFragment.editMode == 1) {
            result = position;
        } else {
            result = position - result + videoClips.get(index).getStartTime();
        }

        return result;
    }

    /**
     * The audio counterpart of videoLocalPosition, with editMode 6 as the raw case.
     */
    private int audioLocalPosition(int position) {
        int index = audioIndexAt(position);
        int result = 0;
        for (int i = 0; i < index; i++) {
            result += audioClips.get(i).getTrimDuration();
        }

        if (EditingFragment.editMode == 6) {
            result = position;
        } else {
            result = position - result + audioClips.get(index).getStartTime();
        }

        return result;
    }

    /**
     * Player-listener callback. It forwards play to the view listener and starts video polling
     * with message 0.
     */
    @Override
    public void play() {
        listener.play();
        handler.sendEmptyMessage(0);
    }

    @Override
    public void stopVideo() {
        // Removing message 0 ends the video polling loop, so no further position reports or clip
        // hand-offs happen.
        listener.stop();
        handler.removeMessages(0);
    }

    @Override
    public void pauseVideo() {
        listener.pause();
        handler.removeMessages(0);
    }

    @Override
    public void suspendVideo() {
        listener.suspend();
        handler.removeMessages(0);
    }

    /**
     * Audio forwards play, stop and suspend to the listener only in editModes 0 and 6. In other
     * modes the video callbacks drive the listener, and audio only runs its own polling.
     */
    @Override
    public void startAudio() {
        if (EditingFragment.editMode == 0 || EditingFragment.editMode == 6) {
            listener.play();
        }
        handler.sendEmptyMessage(1);
    }

    @Override
    public void pauseAudio() {
        if (EditingFragment.editMode == 0 || EditingFragment.editMode == 6) {
            listener.stop();
        }
        handler.removeMessages(1);
    }

    @Override
    public void stopAudio() {
        if (EditingFragment.editMode == 0 || EditingFragment.editMode == 6) {
            listener.suspend();
        }
        handler.removeMessages(1);
    }

    /**
     * Called when the current clip reaches its end or endPosition. Starts the next clip from its
     * trimmed start and brings its view forward, if that clip begins before endPosition.
     */
    @Override
    public void nextVideoClip() {
        // Advances only if another clip exists and that clip begins on the timeline before
        // endPosition. With trims 3000 and 2000 and endPosition 3000, clip 1 begins at 3000, so
        // playback finishes instead of advancing.
        if (videoIndex + 1 <= videoPlayers.size() - 1 && toTimelineTime(videoIndex + 1, videoClips.get(videoIndex + 1).getStartTime()) < endPosition) {
            videoIndex += 1;
            videoPlayers.get(videoIndex).seekTo(videoClips.get(videoIndex).getStartTime());
            videoPlayers.get(videoIndex).start();
            videoPlayers.get(videoIndex).bringToFront();
            handler.sendEmptyMessage(0);
        } else {
            // The last video clip before endPosition has ended, so the whole playback finishes,
            // audio included. Both tracks are marked for re-sync so the next resume starts again
            // from startPosition.
            if (audioIndex != -1) {
                audioPlayers.get(audioIndex).pause();
            }
            videoNeedsSync = true;
            audioNeedsSync = true;
            handler.removeMessages(0);
            handler.removeMessages(1);
            listener.onFinished();
        }
    }

    @Override
    public void nextAudioClip() {
        // Same hand-off rule as nextVideoClip, applied to the audio clips and message 1.
        if (audioIndex + 1 <= audioPlayers.size() - 1 && toAudioTimelineTime(audioIndex + 1, audioClips.get(audioIndex + 1).getStartTime()) < endPosition) {
            audioIndex += 1;
            audioPlayers.get(audioIndex).seekTo(audioClips.get(audioIndex).getStartTime());
            audioPlayers.get(audioIndex).start();
            handler.sendEmptyMessage(1);
        } else {
            // The last audio clip before endPosition ending leaves video running; it finishes
            // playback only in editMode 0 or 6.
            audioNeedsSync = true;
            handler.removeMessages(1);
            if (EditingFragment.editMode == 0 || EditingFragment.editMode == 6) {
                listener.onFinished();
            }
        }
    }

    /**
     * Passes the player's reported size straight to the view listener.
     */
    @Override
    public void notifyVideoSize(int width, int height) {
        listener.onVideoSizeChanged(width, height);
    }

    /**
     * Sets the window start. Video seeks there at once and its view is raised so the frame shows.
     * Audio is only paused; its seek is left to resumeAtPosition through audioNeedsSync.
     */
    public void seekTo(int position) {
        // These locals shadow the fields, so the active indices stay unchanged until
        // resumeAtPosition recomputes them.
        int videoIndex = videoIndexAt(position);
        int audioIndex = audioIndexAt(position);
        startPosition = position;

        if (videoIndex != -1) {
            if (videoPlayers.get(videoIndex).isPlaying()) {
                videoPlayers.get(videoIndex).pause();
            }
            videoPlayers.get(videoIndex).seekTo(videoLocalPosition(startPosition));
            videoNeedsSync = true;
            videoPlayers.get(videoIndex).bringToFront();
        }

        if (audioIndex != -1) {
            if (audioPlayers.get(audioIndex).isPlaying()) {
                audioPlayers.get(audioIndex).pause();
            }
            audioNeedsSync = true;
        }
    }

    /**
     * Sets the window end. It shows the video frame at that position, and flags both tracks so the
     * next resume returns to startPosition.
     */
    public void setEndTime(int position) {
        int videoIndex = videoIndexAt(position);
        int audioIndex = audioIndexAt(position);
        endPosition = position;

        if (videoIndex != -1) {
            if (videoPlayers.get(videoIndex).isPlaying()) {
                videoPlayers.get(videoIndex).pause();
            }
            videoPlayers.get(videoIndex).seekTo(videoLocalPosition(endPosition));
            videoPlayers.get(videoIndex).bringToFront();
            videoNeedsSync = true;
        }

        if (audioIndex != -1) {
            if (audioPlayers.get(audioIndex).isPlaying()) {
                audioPlayers.get(audioIndex).pause();
            }
            audioNeedsSync = true;
        }
    }

    /**
     * Moves playback to position without changing the window. The players at the old indices are
     * paused first, because the index fields are overwritten next.
     */
    public void jumpTo(int position) {
        if (videoIndex != -1) {
            if (videoPlayers.get(videoIndex).isPlaying()) {
                videoPlayers.get(videoIndex).pause();
            }
        }

        if (audioIndex != -1) {
            if (audioPlayers.get(audioIndex).isPlaying()) {
                audioPlayers.get(audioIndex).pause();
            }
        }

        videoIndex = videoIndexAt(position);
        audioIndex = audioIndexAt(position);

        if (videoIndex != -1) {
            videoPlayers.get(videoIndex).seekTo(videoLocalPosition(position));
            videoPlayers.get(videoIndex).bringToFront();
            // Clearing the flag makes resumeAtPosition continue from here instead of seeking back
            // to startPosition. If position maps to no clip, the flag keeps its previous value.
            videoNeedsSync = false;
        }

        if (audioIndex != -1) {
            audioPlayers.get(audioIndex).seekTo(audioLocalPosition(position));
            audioNeedsSync = false;
        }
    }

    /**
     * Creates one player per clip and appends player and clip together to keep the lists parallel.
     * The active index is then recomputed for startPosition, since the new clip may cover it.
     */
    public void addVideoClip(VideoItem videoItem) {
        final VideoPlayer videoPlayer = new VideoPlayer(context, this);
        videoPlayer.setDataSource(videoItem.getVideoPath());
        videoPlayer.setMute(videoItem.isMute());
        videoPlayers.add(videoPlayer);
        videoClips.add(videoItem);
        videoIndex = videoIndexAt(startPosition);

        // Index 0 puts the new view at the bottom of the stack, so the view on screen stays on top
        // until bringToFront selects another.
        addView(videoPlayer, 0);
    }

    /**
     * Audio players have no view; like addVideoClip, this keeps the lists parallel and recomputes
     * audioIndex for startPosition.
     */
    public void addAudioClip(MediaClip audioClip) {
        final AudioPlayer audioPlayer = new AudioPlayer(context, this);
        audioPlayer.setDataSource(audioClip.getPath());
        audioPlayers.add(audioPlayer);
        audioClips.add(audioClip);
        audioIndex = audioIndexAt(startPosition);
    }

    public boolean isVideoPlaying() {
        if (videoIndex != -1) {
            return videoPlayers.get(videoIndex).isPlaying();
        }
        return false;
    }

    public boolean isAudioPlaying() {
        if (audioIndex != -1) {
            return audioPlayers.get(audioIndex).isPlaying();
        }
        return false;
    }

    public boolean getMute() {
        if (videoIndex != -1) {
            return videoPlayers.get(videoIndex).getMute();
        }
        return false;
    }

    public void setMute(boolean mute) {
        if (videoIndex != -1) {
            videoPlayers.get(videoIndex).setMute(mute);
        }
    }

    public VideoPlayer getVideoPlayer() {
        if (videoIndex != -1) {
            return videoPlayers.get(videoIndex);
        }
        return null;
    }

    public AudioPlayer getAudioPlayer() {
        if (audioIndex != -1) {
            return audioPlayers.get(audioIndex);
        }
        return null;
    }

    /**
     * Starts the current players. A track flagged for sync first seeks to startPosition; otherwise
     * it resumes where it was paused or where jumpTo left it. Playback does not poll until a
     * player reports back through play or startAudio.
     */
    public void resumeAtPosition() {
        if (videoNeedsSync) {
            videoIndex = videoIndexAt(startPosition);
        }
        if (videoIndex != -1 && videoPlayers.get(videoIndex) != null) {
            if (videoNeedsSync) {
                videoPlayers.get(videoIndex).seekTo(videoLocalPosition(startPosition));
                videoNeedsSync = false;
            }
            videoPlayers.get(videoIndex).start();
            videoPlayers.get(videoIndex).bringToFront();
        }

        if (audioNeedsSync) {
            audioIndex = audioIndexAt(startPosition);
        }
        if (audioIndex != -1 && audioPlayers.get(audioIndex) != null) {
            if (audioNeedsSync) {
                audioPlayers.get(audioIndex).seekTo(audioLocalPosition(startPosition));
                audioNeedsSync = false;
            }
            audioPlayers.get(audioIndex).start();
        }
    }

    /**
     * Pauses only the players. Polling messages and sync flags are left as they are, so a later
     * resumeAtPosition continues from the current spot.
     */
    public void pauseAll() {
        if (videoIndex != -1 && videoPlayers.get(videoIndex) != null) {
            videoPlayers.get(videoIndex).pause();
        }
        if (audioIndex != -1 && audioPlayers.get(audioIndex) != null) {
            audioPlayers.get(audioIndex).pause();
        }
    }

    /**
     * Pauses the current players before dropping them, then resets indices and flags to the empty
     * state. Audio players are released here; video players are released when their views are
     * removed. startPosition and endPosition are kept.
     */
    public void clear() {
        if (videoIndex != -1) {
            videoPlayers.get(videoIndex).pause();
        }
        if (audioIndex != -1) {
            audioPlayers.get(audioIndex).pause();
        }
        videoIndex = -1;
        audioIndex = -1;
        videoNeedsSync = true;
        audioNeedsSync = true;
        if (!videoPlayers.isEmpty()) {
            videoPlayers.clear();
        }
        if (!audioPlayers.isEmpty()) {
            for (AudioPlayer audioPlayer : audioPlayers) {
                audioPlayer.release();
            }
            audioPlayers.clear();
        }
        if (!videoClips.isEmpty()) {
            videoClips.clear();
        }
        if (!audioClips.isEmpty()) {
            audioClips.clear();
        }
    }

    /**
     * Replaces any previous listener. Passing null leaves later callbacks with nothing to call.
     */
    public void setOnVideoViewListener(VideoViewListener l) {
        listener = l;
    }

    /**
     * Receives playback events from this view. Every position passed to it is a timeline position
     * as computed above.
     */
    public interface VideoViewListener {
        void seekTo(int position);

        void play();

        void stop();

        void pause();

        void suspend();

        void onVideoSizeChanged(int width, int height);

        /**
         * Called when the last video clip in the window ends, or when the last audio clip ends in
         * editModes 0 and 6.
         */
        void onFinished();
    }
}
