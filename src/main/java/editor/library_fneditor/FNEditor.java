/*
 * Turns a list of timeline items into one MP4 by running a chain of ffmpeg commands through the
 * native run method. exportVideo sorts the items into video clips, music clips and overlays, trims
 * each clip into its own temp file, joins each group through a concat list file, mixes the two
 * results, and last draws the overlay images over the video into a time-stamped file in
 * tmpDirPath. All passes build their command in the shared commandArgs list and record a nonzero
 * exit in failed, which is checked only once, at the end. The scale chosen while trimming video is
 * reused to size and place every overlay.
 */
package editor.library_fneditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FNEditor {

    static {
        // Both native libraries load when the class is first used; if either one is missing, class
        // initialization throws UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeginvoke");
    }

    /**
     * Receives a whole ffmpeg argument vector, with "ffmpeg" as element 0; every caller here
     * counts a nonzero result as a failed pass.
     */
    public static native int run(String[] cmd);

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    private ArrayList<EditorItem> videoClips = new ArrayList<>();
    private ArrayList<EditorItem> audioClips = new ArrayList<>();
    private ArrayList<EditorItem> overlays = new ArrayList<>();
    /**
     * One argument buffer shared by every pass; each builder calls clearArgs before filling it, so
     * commands must be built and run one at a time.
     */
    private ArrayList<String> commandArgs = new ArrayList<>();
    // Set when an ffmpeg pass returns an error; the export then has no (or a partial) output.
    private boolean failed;

    private File videoTmpDir;
    private File audioTmpDir;
    private File mergeTmpDir;
    private File overlayTmpDir;

    //FFmpeg進度條
    private static int progressSteps;
    /**
     * These progress fields are static, so they are shared by all editor instances. Before each
     * pass activeTime is set to that pass's duration in milliseconds, and after it lastTime takes
     * the value of timeAccumulator; resetState zeroes them all at the start of an export.
     */
    private static float lastTime;
    private static float timeAccumulator;
    private static float pendingTime;
    private static int activeTime;
    private static int videoTotalTime;
    private static int audioTotalTime;
    /**
     * Static even though setListener writes it through this, so the last listener set on any
     * instance serves all of them; exportVideo calls it without a null check, so setListener must
     * run first.
     */
    private static EditorListener listener;

    //影片部份參數
    private int videoWidth, videoHeight;
    /**
     * Export scale factor, set while trimming video clips and reused by applyOverlays and
     * renderOverlayImage to size and place every overlay.
     */
    private float scale;

    //音訊部份參數
    private boolean allAudioMuted;

    //overlay部份參數(貼圖、文字或繪圖)
    private int overlayWidth, overlayHeight;

    public interface EditorListener {
        void prepareWork();
        void abortWork();
        void finishWork();
    }

    /**
     * Returns the output path, or null when the export aborts or any pass fails. tmpDirPath is
     * joined to the temp folder names without a separator, so it must end in one: "/tmp/x/" gives
     * "/tmp/x/videoTmp". It must not run on the main thread when overlays exist, because
     * renderClipBitmap posts to the main looper and waits for it.
     */
    public String exportVideo(ArrayList<EditorItem> items, String tmpDirPath, int videoW, int videoH) {

        String videoPath = null;
        String audioPath = null;
        String outputPath = null;

        // An empty item list or an empty temp path ends the export before prepareWork, so
        // abortWork is the only callback the listener gets.
        if(items.isEmpty() || "".equals(tmpDirPath)) {
            listener.abortWork();
            return outputPath;
        }

        listener.prepareWork();

        videoWidth = videoW;
        videoHeight = videoH;

        videoTmpDir = new File(tmpDirPath + "videoTmp");
        audioTmpDir = new File(tmpDirPath + "audioTmp");
        mergeTmpDir = new File(tmpDirPath + "mergeTmp");
        overlayTmpDir = new File(tmpDirPath + "overlayTmp");

        // Lists, totals and flags outlive each export, so they are cleared before sorting;
        // clearTmpDirs runs after the four folder fields are set, since it skips any that are
        // null.
        resetState();
        clearTmpDirs();

        // VideoItem is tested first, so an item that is both a VideoItem and a MediaClip goes to
        // the video clips; every item of any other type goes to overlays.
        for(EditorItem e : items) {
            if(e instanceof VideoItem) {
                videoClips.add(e);
                videoTotalTime += ((VideoItem) e).getTrimDuration();
            } else if(e instanceof MediaClip) {
                audioClips.add(e);
                audioTotalTime += ((MediaClip) e).getTrimDuration();
            } else {
                overlays.add(e);
            }
        }

        // Worked count: with 2 video clips, 1 music clip and some overlays, progressSteps is 1 + 3
        // + 2 + 1 = 7.
        if(!videoClips.isEmpty())progressSteps += videoClips.size() + 1;    //影片部份要做裁切加concat
        if(!audioClips.isEmpty())progressSteps += audioClips.size() + 1;    //音訊部份要做裁切加concat
        if(!overlays.isEmpty())progressSteps++;                             //貼圖、文字、繪圖部份只須將圖片疊到影片上，因此+1

        // Without video clips this block is skipped and videoPath stays null, which
        // mergeAudioVideo uses to leave the video input out.
        if(!videoClips.isEmpty()) {
            Log.i("FNEditor","裁切影片開始");
            ArrayList<String> trimVideos = trimVideos();
            Log.i("FNEditor","裁切影片結束");

            Log.i("FNEditor","影片寫檔開始");
            String videoList = writeListFile(trimVideos);
            Log.i("FNEditor","影片寫檔結束");

            Log.i("FNEditor","組合影片開始");
            videoPath = concatVideo(videoList);
            Log.i("FNEditor","組合影片結束");
        }

        if(!audioClips.isEmpty()) {
            Log.i("FNEditor","裁切音樂開始");
            ArrayList<String> trimAudio = trimAudio();
            Log.i("FNEditor","裁切音樂結束");

            Log.i("FNEditor","音樂寫檔開始");
            String audioList = writeListFile(trimAudio);
            Log.i("FNEditor","音樂寫檔結束");

            Log.i("FNEditor","組合音樂開始");
            audioPath = concatAudio(audioList);
            Log.i("FNEditor","組合音樂結束");
        }

        // Merge and the final overlay pass run every time, whatever groups were empty.
        Log.i("FNEditor","影片merge音樂開始");
        outputPath = mergeAudioVideo(videoPath, audioPath);
        Log.i("FNEditor","影片merge音樂結束");

        Log.i("FNEditor","文字 + 貼圖 + 畫線 Filter開始");
        outputPath = applyOverlays(outputPath, tmpDirPath);
        Log.i("FNEditor","文字 + 貼圖 + 畫線 Filter結束");

        // failed is checked only here, so every later pass still runs after an earlier one failed.
        if(failed) {
            listener.abortWork();
            return null;
        }
        listener.finishWork();
        return outputPath;
    }

    private ArrayList<String> trimVideos() {
        ArrayList<String> trimVideos = new ArrayList<>();
        // Starts true and is cleared by any unmuted clip, so it stays true only when every video
        // clip is muted; mergeAudioVideo reads it to choose between mixing and padding.
        allAudioMuted = true;

        for(int i = 0; i < videoClips.size(); i++) {
            clearArgs();

            commandArgs.add("ffmpeg");
            commandArgs.add("-ss");
            // Times are in milliseconds and turned into seconds; a clip with start 1500 and end
            // 4000 gives -ss 1.5 and -t 2.5. Placing -ss before -i makes the seek happen in the
            // input.
            commandArgs.add(String.valueOf(FloatMath.divide(videoClips.get(i).getStartTime(), 1000.0F, 1)));     //設定裁切開始時間
            commandArgs.add("-t");
            commandArgs.add((String.valueOf(FloatMath.subtract(FloatMath.divide(videoClips.get(i).getEndTime(), 1000.0F, 1), FloatMath.divide(videoClips.get(i).getStartTime(), 1000.0F, 1)))));   //設定裁切長度

            commandArgs.add("-i");
            commandArgs.add(((VideoItem)videoClips.get(i)).getVideoPath());

            //處理所有video的音訊是否全部被靜音
            if(((VideoItem)videoClips.get(i)).isMute()) {
                commandArgs.add("-af");    // silenced, not dropped: concat and amix need every clip's audio track
                commandArgs.add("volume=0");
            } else {
                allAudioMuted = false;
            }

            //處理影片最終輸出大小
            int targetWidth, targetHeight;

            // The longer side is capped at 720. For example, 1920x1080 gives scale 0.375 and
            // 720x404 (the encoder takes even sizes only, so an odd side loses a pixel). A square
            // frame above 720 takes the first branch.
            if(videoWidth > 720 && videoWidth >= videoHeight) {          //如果影片寬大於720且不小於影片高度
                scale = 720f / videoWidth;
                targetWidth = (int)(videoWidth * scale);
                targetHeight = (int)(videoHeight * scale);
            } else if(videoHeight > 720 && videoHeight > videoWidth) {   //如果影片高度大於720且大於影片寬
                scale = 720f / videoHeight;
                targetWidth = (int)(videoWidth * scale);
                targetHeight = (int)(videoHeight * scale);
            } else {                                                    //影片大小都沒大於720
                scale = 1;
                targetWidth = videoWidth;
                targetHeight = videoHeight;
            }
            targetWidth -= targetWidth % 2;
            targetHeight -= targetHeight % 2;

            // Every clip is scaled to the same target, computed from the export size rather than
            // the clip's own, which the later concat with stream copy needs since it joins the
            // encoded streams unchanged.
            commandArgs.add("-filter_complex");
            commandArgs.add("scale=w=" + String.valueOf(targetWidth) + ":h=" + String.valueOf(targetHeight));

            // Files are named by list index, so the list written later keeps the timeline order of
            // the clips.
            commandArgs.add(videoTmpDir + File.separator + i + ".mp4");
            trimVideos.add(videoTmpDir + File.separator + i + ".mp4");

            //debug prompt
            for(String s : commandArgs) {
                Log.d("FNEditor", s);
            }

            activeTime = ((VideoItem)videoClips.get(i)).getTrimDuration();
            // A failed clip only sets failed; its path stays in the list and the loop goes on with
            // the next clip.
            if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
            lastTime = timeAccumulator;
        }
        return trimVideos;
    }

    /**
     * The audio is encoded to AAC, which the MP4 files here can hold whatever the music file's
     * format (a WAV track's PCM cannot be copied into them); other streams are copied, so no scale
     * filter applies to audio clips.
     */
    private ArrayList<String> trimAudio() {
        ArrayList<String> trimAudio = new ArrayList<>();

        for(int i = 0; i < audioClips.size(); i++) {
            clearArgs();

            commandArgs.add("ffmpeg");
            commandArgs.add("-ss");
            commandArgs.add(String.valueOf(FloatMath.divide(audioClips.get(i).getStartTime(), 1000.0F, 1)));     //設定裁切開始時間
            commandArgs.add("-t");
            commandArgs.add((String.valueOf(FloatMath.subtract(FloatMath.divide(audioClips.get(i).getEndTime(), 1000.0F, 1), FloatMath.divide(audioClips.get(i).getStartTime(), 1000.0F, 1)))));   //設定裁切長度

            commandArgs.add("-i");
            commandArgs.add(((MediaClip)audioClips.get(i)).getPath());

            commandArgs.add("-vcodec");
            commandArgs.add("copy");

            commandArgs.add("-acodec");
            commandArgs.add("aac");

            commandArgs.add(audioTmpDir + File.separator + i + ".mp4");
            trimAudio.add(audioTmpDir + File.separator + i + ".mp4");

            //debug prompt
            for(String s : commandArgs) {
                Log.d("FNEditor", s);
            }

            // Same progress bookkeeping as for video clips, with the music clip's trim duration as
            // the pass length.
            activeTime = ((MediaClip)audioClips.get(i)).getTrimDuration();
            if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
            lastTime = timeAccumulator;
        }
        return trimAudio;
    }

    /**
     * Joins the trimmed clips named in the list file with the concat demuxer; -safe 0 lets that
     * file hold absolute paths, and -c copy joins without re-encoding.
     */
    private String concatVideo(String textPath) {
        String outputPath = videoTmpDir + File.separator + "combinationVideo.mp4";

        clearArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-f");
        commandArgs.add("concat");
        commandArgs.add("-safe");
        commandArgs.add("0");
        commandArgs.add("-i");
        commandArgs.add(textPath);
        commandArgs.add("-c");
        commandArgs.add("copy");
        commandArgs.add(outputPath);

        //debug prompt
        for(String s : commandArgs) {
            Log.d("FNEditor", s);
        }

        // The concat pass spans the whole video, so its progress length is the sum of the video
        // trim durations.
        activeTime = videoTotalTime;
        if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
        lastTime = timeAccumulator;

        return outputPath;
    }

    /**
     * Works like concatVideo on the music files, with the summed music durations as the progress
     * length.
     */
    private String concatAudio(String textPath) {
        String outputPath = audioTmpDir + File.separator + "combinationAudio.mp4";

        clearArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-f");
        commandArgs.add("concat");
        commandArgs.add("-safe");
        commandArgs.add("0");
        commandArgs.add("-i");
        commandArgs.add(textPath);
        commandArgs.add("-c");
        commandArgs.add("copy");
        commandArgs.add(outputPath);

        //debug prompt
        for(String s : commandArgs) {
            Log.d("FNEditor", s);
        }

        activeTime = audioTotalTime;
        if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
        lastTime = timeAccumulator;

        return outputPath;
    }

    /**
     * When both inputs exist, the video is input 0 and the audio is input 1. With no video, the
     * audio becomes input 0 and is taken as it is.
     */
    private String mergeAudioVideo(String videoPath, String audioPath) {
        String outputPath = mergeTmpDir + File.separator + "mergeResult.mp4";

        clearArgs();
        commandArgs.add("ffmpeg");
        if(videoPath != null) {
            commandArgs.add("-i");
            commandArgs.add(videoPath);
        }
        if(audioPath != null) {
            commandArgs.add("-i");
            commandArgs.add(audioPath);
        }

        // Video is always copied. Audio is copied only when there is no music; otherwise ffmpeg
        // encodes it, which the amix and apad filters below require.
        commandArgs.add("-vcodec");
        commandArgs.add("copy");
        if(audioPath == null) {
            commandArgs.add("-acodec");
            commandArgs.add("copy");
        }

        // Some clip audio is audible: the clip track and the music are mixed, and duration=first
        // ends the mix with the video's track, so 10 s of video with 30 s of music gives 10 s.
        if(videoPath != null && !allAudioMuted && audioPath != null) {
            commandArgs.add("-map");
            commandArgs.add("0:v");

            commandArgs.add("-map");
            commandArgs.add("[audio]");

            commandArgs.add("-filter_complex");
            commandArgs.add("[0:a][1:a]amix=inputs=2:duration=first[audio]");
        } else if(videoPath != null && allAudioMuted && audioPath != null) {
            // Every clip is muted: apad extends the music with endless silence and -shortest then
            // stops at the end of the video, so 5 s of music under 10 s of video yields 10 s with
            // 5 s of silence.
            commandArgs.add("-filter_complex");
            commandArgs.add("[1:a]apad");

            commandArgs.add("-shortest");
        }

        commandArgs.add(outputPath);

        //debug prompt
        for(String s : commandArgs) {
            Log.d("FNEditor", s);
        }

        activeTime = videoTotalTime;
        if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
        lastTime = timeAccumulator;

        return outputPath;
    }

    /**
     * Input 0 is the merged video and overlay i is input i + 1. The filters form a chain: each
     * output but the last gets the label overlayN and feeds the next, and the last one is the
     * final video. With two overlays the graph reads
     * [0][1]overlay=...[overlay0];[overlay0][2]overlay=...
     */
    private String applyOverlays(String inputPath, String tmpDirPath) {
        Date date = new Date(System.currentTimeMillis());
        String outputPath = tmpDirPath + timeFormat.format(date) + ".mp4";

        String filterGraph = "";

        clearArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-i");
        commandArgs.add(inputPath);

        int overlayCounter = 0;
        for(int i = 0; i < overlays.size(); i++) {
            commandArgs.add("-i");
            if(overlays.get(i) instanceof TextItem) {
                // renderOverlayImage must run before the offsets, because it sets overlayWidth and
                // overlayHeight to the size of the transformed image.
                commandArgs.add(renderOverlayImage(overlays.get(i), tmpDirPath, String.valueOf(i)));
                // The offset is half of how much the transformed image outgrows the scaled item:
                // with scale 0.5, an item 200 wide and a 180 wide image, xOffset is (180 - 100) /
                // 2 = 40, and positionX 300 puts the overlay at x = 150 - 40 = 110.
                int xOffset = (overlayWidth - (int)(((TextItem)overlays.get(i)).getWidth() * scale)) / 2;
                int yOffset = (overlayHeight - (int)(((TextItem)overlays.get(i)).getHeight() * scale)) / 2;
                if(i == 0) {
                    // enable limits drawing to the item's time span in seconds: start 2000 and end
                    // 5000 ms give between(t,2.0,5.0).
                    filterGraph += "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((TextItem)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((TextItem)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                } else{
                    filterGraph += "[overlay" + String.valueOf(overlayCounter - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((TextItem)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((TextItem)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                }
            } else if(overlays.get(i) instanceof ImageItem) {
                commandArgs.add(renderOverlayImage(overlays.get(i), tmpDirPath, String.valueOf(i)));
                int xOffset = (overlayWidth - (int)(((ImageItem)overlays.get(i)).getWidth() * scale)) / 2;
                int yOffset = (overlayHeight - (int)(((ImageItem)overlays.get(i)).getHeight() * scale)) / 2;
                if(i == 0) {
                    filterGraph += "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((ImageItem)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((ImageItem)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                } else{
                    filterGraph += "[overlay" + String.valueOf(overlayCounter - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((ImageItem)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((ImageItem)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                }
            } else if(overlays.get(i) instanceof DrawLayer) {
                commandArgs.add(renderOverlayImage(overlays.get(i), tmpDirPath, String.valueOf(i)));
                int xOffset = (overlayWidth - (int)(((DrawLayer)overlays.get(i)).getWidth() * scale)) / 2;
                int yOffset = (overlayHeight - (int)(((DrawLayer)overlays.get(i)).getHeight() * scale)) / 2;
                if(i == 0) {
                    filterGraph += "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((DrawLayer)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((DrawLayer)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                } else{
                    filterGraph += "[overlay" + String.valueOf(overlayCounter - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf(((DrawLayer)overlays.get(i)).getPositionX() * scale - xOffset) + ":y=" + String.valueOf(((DrawLayer)overlays.get(i)).getPositionY() * scale - yOffset) + ":enable='between(t," + String.valueOf(FloatMath.divide(overlays.get(i).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(FloatMath.divide(overlays.get(i).getEndTime(), 1000.0F, 1)) + ")'";
                }
            }

            // Every overlay except the last labels its output for the next link; the last stays
            // unlabeled and becomes the encoded video.
            if(i != overlays.size() - 1) {
                filterGraph += "[overlay" + String.valueOf(overlayCounter) + "];";
            }
            overlayCounter++;
        }
        // With no overlays the merged file is copied as it is; with overlays the video is
        // re-encoded through the filter graph and the audio is still copied.
        if(overlays.isEmpty()) {
            commandArgs.add("-vcodec");
            commandArgs.add("copy");
            commandArgs.add("-acodec");
            commandArgs.add("copy");
        } else {
            commandArgs.add("-acodec");
            commandArgs.add("copy");
            commandArgs.add("-filter_complex");
            commandArgs.add(filterGraph);
        }

        commandArgs.add(outputPath);

        //debug prompt
        for(String s : commandArgs) {
            Log.d("FNEditor", s);
        }

        activeTime = videoTotalTime;
        if(run(commandArgs.toArray(new String[0])) != 0) failed = true;
        lastTime = timeAccumulator;

        return outputPath;
    }

    //將貼圖、文字、繪圖layer以Bitmap的方式丟入FFmpeg，並做對應縮放、旋轉
    private String renderOverlayImage(EditorItem editorItem, String dirPath, String fileName) {
        // Returns the PNG path for the item. The matrix first moves the bitmap by the scaled
        // position, then scales it by the item scale times the export scale, and then rotates it,
        // both about the item's centre; the order of the post calls is the order applied.
        Matrix matrix = new Matrix();
        Bitmap bitmap = renderClipBitmap(editorItem);

        if(editorItem instanceof TextItem) {
            float x = ((TextItem)editorItem).getPositionX();
            float y = ((TextItem)editorItem).getPositionY();
            matrix.postTranslate(x * scale, y * scale);

            float sx = ((TextItem)editorItem).getScale();
            float sy = ((TextItem)editorItem).getScale();
            matrix.postScale(sx * scale, sy * scale, ((TextItem)editorItem).getWidth() / 2f, ((TextItem)editorItem).getHeight() / 2f);

            float degree = ((TextItem)editorItem).getRotate();
            matrix.postRotate(degree, ((TextItem)editorItem).getWidth() / 2f, ((TextItem)editorItem).getHeight() / 2f);
        } else if(editorItem instanceof ImageItem) {
            float x = ((ImageItem)editorItem).getPositionX();
            float y = ((ImageItem)editorItem).getPositionY();
            matrix.postTranslate(x * scale, y * scale);

            float sx = ((ImageItem)editorItem).getScale();
            float sy = ((ImageItem)editorItem).getScale();
            matrix.postScale(sx * scale, sy * scale, ((ImageItem)editorItem).getWidth() / 2f, ((ImageItem)editorItem).getHeight() / 2f);

            float degree = ((ImageItem)editorItem).getRotate();
            matrix.postRotate(degree, ((ImageItem)editorItem).getWidth() / 2f, ((ImageItem)editorItem).getHeight() / 2f);
        } else if(editorItem instanceof DrawLayer) {
            float x = ((DrawLayer)editorItem).getPositionX();
            float y = ((DrawLayer)editorItem).getPositionY();
            matrix.postTranslate(x * scale, y * scale);

            // A draw layer has no scale or rotation of its own, so only the export scale applies
            // and the zero rotation leaves it as is.
            float sx = 1;
            float sy = 1;
            matrix.postScale(sx * scale, sy * scale, ((DrawLayer)editorItem).getWidth() / 2f, ((DrawLayer)editorItem).getHeight() / 2f);

            float degree = 0;
            matrix.postRotate(degree, ((DrawLayer)editorItem).getWidth() / 2f, ((DrawLayer)editorItem).getHeight() / 2f);
        }

        // Builds a new bitmap sized to the transformed bounds, with filtering on for smoother
        // scaling; its size is what applyOverlays uses for the offsets.
        Bitmap overlay = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        overlayWidth = overlay.getWidth();
        overlayHeight = overlay.getHeight();

        File overlayDir = new File(dirPath + "overlayTmp");
        if(!overlayDir.exists()) overlayDir.mkdirs();

        FileOutputStream fos;
        String filePath = null;
        try {
            // Named by the overlay index, so a file left from an earlier export is overwritten,
            // and clearTmpDirs has already emptied the folder.
            filePath = dirPath + "overlayTmp" + File.separator + fileName +".png";
            fos = new FileOutputStream(filePath);
            // PNG keeps the alpha channel, so the transparent parts of the item stay see-through
            // in the overlay; the quality value has no effect for PNG.
            overlay.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    //在主執行緒取得Bitmap，並等待完成
    private Bitmap renderClipBitmap(EditorItem editorItem) {
        // toBitmap runs on the main thread while this thread waits on img. done is set under the
        // same lock as the notify, so if the posted task finishes before the wait starts, the wait
        // is skipped instead of blocking. Called on the main thread this would wait forever, since
        // the task could never run.
        final Bitmap[] img = new Bitmap[1];
        final boolean[] done = new boolean[1];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                img[0] = editorItem.toBitmap();
                synchronized(img) {
                    img.notify();
                    done[0] = true;
                }
            }
        });
        try {
            synchronized(img) {
                if(!done[0])img.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the wait is interrupted this can return null before the bitmap is ready.
        return img[0];
    }

    //concat須寫檔
    private String writeListFile(ArrayList<String> input) {
        // Writes the concat demuxer's list, one file '<path>' line per input, e.g. file
        // '/t/videoTmp/0.mp4' then file '/t/videoTmp/1.mp4', and returns its absolute path.
        File temp;
        BufferedWriter output = null;
        // Returned unchanged when the file can't be written.
        String result = "/";

        try {
            // The list goes into the system temp folder, not into tmpDirPath, so clearTmpDirs
            // never removes it.
            temp = File.createTempFile("ffmpeg-video-list", ".txt");
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)));
            for(int i = 0; i < input.size(); i++) {
                output.write("file '" + input.get(i) + "'");
                if(i != input.size() - 1) {
                    output.newLine();
                }
                //debug prompt
                Log.d("FNEditor", "Writing to list file: file '" + input.get(i) + "'");
            }
            result = temp.getAbsolutePath();

            //debug prompt
            Log.d("FNEditor", "Wrote list file to " + temp.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private void resetState() {
        videoClips.clear();
        audioClips.clear();
        overlays.clear();
        // Starts at 1 rather than 0; exportVideo then adds the steps of each group.
        progressSteps = 1;
        failed = false;
        lastTime = 0;
        timeAccumulator = 0;
        pendingTime = 0;
        activeTime = 0;
        videoTotalTime = 0;
        audioTotalTime = 0;
    }

    /**
     * Makes each missing folder and empties each existing one; only the files directly inside are
     * deleted, and a non-empty subfolder would survive.
     */
    private void clearTmpDirs() {
        if(videoTmpDir!= null) {
            if(!videoTmpDir.exists()) {
                videoTmpDir.mkdirs();
            } else {
                File[] files = videoTmpDir.listFiles();
                for(int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }

        if(audioTmpDir != null) {
            if(!audioTmpDir.exists()) {
                audioTmpDir.mkdirs();
            } else {
                File[] files = audioTmpDir.listFiles();
                for(int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }

        if(mergeTmpDir != null) {
            if(!mergeTmpDir.exists()) {
                mergeTmpDir.mkdirs();
            } else {
                File[] files = mergeTmpDir.listFiles();
                for(int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }

        if(overlayTmpDir != null) {
            if(!overlayTmpDir.exists()) {
                overlayTmpDir.mkdirs();
            } else {
                File[] files = overlayTmpDir.listFiles();
                for(int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    private void clearArgs() {
        if(!commandArgs.isEmpty()) commandArgs.clear();
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }
}
