package com.zenlavik.fnmulticam.fragment.editing.player;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

import com.zenlavik.download.Logger;

/**
 * Records microphone audio as AAC in MPEG-4 files, one new file per start().
 */
public class AudioRecorder {
    private String directory;
    private String filePath;

    private MediaRecorder recorder;

    /**
     * Missing parent directories are created as well.
     */
    public AudioRecorder(String dir) {
        Logger.info("FNMediaRecorder", dir);
        directory = dir;
        File folder = new File(directory);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * A random UUID gives each recording a distinct name; the .mp4 extension matches the MPEG_4
     * output format.
     */
    private String generateFileName() {
        return UUID.randomUUID().toString() + ".mp4";
    }

    /**
     * Returns false, with the recorder freed, when preparing or starting fails (for example the
     * microphone is busy or not permitted).
     */
    public boolean start() {
        try {
            if (recorder != null) recorder.release();
            recorder = new MediaRecorder();

            File file = new File(directory, generateFileName());
            filePath = file.getAbsolutePath();
            recorder.setOutputFile(filePath);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
            recorder.start();

        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) recorder.release();
            recorder = null;
            return false;
        }
        return true;
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                // Released and cleared even when stop throws (nothing was recorded). Clearing
                // recorder makes a second stop a no-op and makes getAmplitude return 0.
                recorder.release();
                recorder = null;
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the peak since the previous call, or 0 when not recording.
     */
    public int getAmplitude() {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        }
        return 0;
    }
}
