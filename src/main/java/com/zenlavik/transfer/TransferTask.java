/*
 * Drives one file transfer over a socket, HTTP or custom engine and turns the engine's events into
 * MediaFile statuses for a TaskCallback. run() arms the flags and hands off to startTransfer,
 * which builds and prepares the engine for taskType; beginTransfer then asks the controller's
 * onPrepare before starting it. The engine reports back through the three listener methods:
 * completion passes through finishTransfer and controller.onComplete, an upload stop through
 * abortTransfer and controller.onAbort, and cancel() goes through controller.onCancel. Each of
 * these steps runs via ConnectionManager.runInBackground, and every controller call is made under
 * lock while its TaskResult is awaited.
 */
package com.zenlavik.transfer;

import android.content.Context;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.download.CustomTransferTask;
import com.zenlavik.download.DownloadManager;
import com.zenlavik.download.SocketClient;
import com.zenlavik.download.SocketTransferTask;

import java.net.URL;
import java.util.LinkedHashMap;

public class TransferTask implements
        CustomTransferTask.CustomTransferListener,
        DownloadManager.ProgressListener,
        SocketTransferTask.SocketTransferListener,
        Runnable
{
    /**
     * Selects the engine and the status mapping: the SOCKET_ types use SocketTransferTask, the
     * HTTP_ types use DownloadManager, and CUSTOM_DOWNLOAD uses CustomTransferTask.
     */
    public enum TaskType {
        SOCKET_DOWNLOAD,
        SOCKET_UPLOAD,
        HTTP_DOWNLOAD,
        HTTP_UPLOAD,
        CUSTOM_DOWNLOAD
    }

    /**
     * current is 0 and total is -1 when the status comes from a controller refusal or from
     * cancelling a task that had not yet started.
     */
    public interface TaskCallback {
        void onStatus(TransferTask task, TransferItem transferItem, long current, long total, MediaFile status);
    }

    /**
     * Gates each stage of a task, and every default hook here succeeds at once. An override
     * decides through result, and the caller then calls waitForResult while holding lock, so other
     * controller calls for the same task wait until it returns. A failed result stops that stage,
     * and the status it carries is reported instead.
     */
    public static class TransferController {
        public void onPrepare(TransferItem transferItem, TaskResult result){
            result.success();
        }

        /**
         * Asked only when cancel() comes after beginTransfer has set started. A refusal resumes
         * the task and reports the refusal status as non-final.
         */
        public void onCancel(TransferItem transferItem, TaskResult result){
            result.success();
        }

        public void onComplete(TransferItem transferItem, TaskResult result){
            result.success();
        }

        /**
         * current is the count the engine reported at the stop, or 0 when the call comes from
         * cancel().
         */
        public void onAbort(TransferItem transferItem, long current, TaskResult result){
            result.success();
        }
    }

    public TransferItem transferItem;
    public TaskType taskType;
    private Context context;
    /**
     * Read in this class only by toString.
     */
    public int priority;
    private boolean resume;
    private int bufferSize;
    private URL url;
    private int threads;
    /**
     * Set under lock in beginTransfer just before onPrepare. cancel() reads it under the same lock
     * to choose between asking onCancel and reporting the stop directly.
     */
    private boolean started = false;
    /**
     * stopped and finished both start true, so every background step returns early and
     * notifyStatus reports nothing until run() clears them.
     */
    private boolean stopped = true;
    /**
     * Once notifyStatus has passed a final status it sets this flag, and every later status is
     * dropped.
     */
    private boolean finished = true;
    private TaskCallback callback;
    private SocketClient socketClient;
    private String host;
    private int port;
    private CustomTransferTask customTask;
    private SocketTransferTask socketTask;
    private DownloadManager httpTask;
    private String paramName;
    private LinkedHashMap<String, Object> formFields;
    private DownloadManager.FileNameListener nameListener;
    private TransferController controller;
    /**
     * Serialises the controller hooks and the started flag across the background runnables.
     */
    private final Object lock = new Object();
    /**
     * Set by cancel() and passed on to the engines' stop calls.
     */
    private boolean keepPartial = false;

    public TransferTask(Context context, int priority, TaskCallback callback, TransferController controller) {
        this.context = context;
        this.priority = priority;
        this.callback = callback;
        // A null controller is replaced by the default, whose hooks all succeed, so later code
        // never checks it for null.
        this.controller = controller == null ? new TransferController() : controller;
    }

    /**
     * Builds a fresh engine for taskType with this task as its listener and calls prepare(). Only
     * a true result moves on to beginTransfer; a false one reports nothing here.
     */
    private void startTransfer() {
        ConnectionManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Returns before any engine is created if cancel() or a final status came first.
                if (stopped || finished)
                    return;
                switch (taskType) {
                    case SOCKET_DOWNLOAD: {
                        socketTask = new SocketTransferTask(context, socketClient, TransferTask.this);
                        if (socketTask.configureDownload(host, port, null, transferItem.file, resume, bufferSize).prepare())
                            beginTransfer();
                        break;
                    }
                    case SOCKET_UPLOAD: {
                        socketTask = new SocketTransferTask(context, socketClient, TransferTask.this);
                        if (socketTask.configureUpload(host, port, null, transferItem.file, bufferSize).prepare())
                            beginTransfer();
                        break;
                    }
                    case HTTP_DOWNLOAD: {
                        httpTask = new DownloadManager(context, TransferTask.this);
                        // Uses the threads, url, resume and bufferSize values stored by
                        // configureHttpDownload.
                        if (httpTask.configureDownload(threads, url, null, transferItem.file, resume, bufferSize).prepare())
                            beginTransfer();
                        break;
                    }
                    case HTTP_UPLOAD: {
                        httpTask = new DownloadManager(context, TransferTask.this);
                        if (httpTask.configureUpload(url, null, paramName, formFields, bufferSize, nameListener).prepare())
                            beginTransfer();
                        break;
                    }
                    case CUSTOM_DOWNLOAD: {
                        customTask = new CustomTransferTask(context, TransferTask.this);
                        if(customTask.configure(null, transferItem.file).prepare())
                            beginTransfer();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs when an engine reports DOWNLOADED or UPLOADED. If onComplete succeeds, the type picks
     * DOWNLOADED or UPLOADED with the engine's own counts; for example, an HTTP_DOWNLOAD ending at
     * 4096 of 4096 reports DOWNLOADED, 4096, 4096. If it fails, the controller's status is
     * reported with 0 and -1. In both cases the status is final.
     */
    private void finishTransfer(final long current, final long total) {
        ConnectionManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    TaskResult result = new TaskResult();

                    synchronized (lock) {
                        controller.onComplete(transferItem, result);
                        result.waitForResult();
                    }

                    if (result.isSuccess()) {
                        switch (taskType) {
                            case SOCKET_DOWNLOAD:
                                notifyStatus(true, current, total, MediaFile.DOWNLOADED);
                                break;
                            case SOCKET_UPLOAD:
                                notifyStatus(true, current, total, MediaFile.UPLOADED);
                                break;
                            case HTTP_DOWNLOAD:
                                notifyStatus(true, current, total, MediaFile.DOWNLOADED);
                                break;
                            case HTTP_UPLOAD:
                                notifyStatus(true, current, total, MediaFile.UPLOADED);
                                break;
                            case CUSTOM_DOWNLOAD:
                                notifyStatus(true, current, total, MediaFile.DOWNLOADED);
                                break;
                        }
                    } else
                        notifyStatus(true, 0, -1, result.getStatus());
                }
            }
        });
    }

    /**
     * Forwards a status only while the task is not finished, and isFinished decides whether this
     * status is the last. For example, a DOWNLOAD_TIMEOUT at 500 of 1000 reports DOWNLOAD_FAIL and
     * sets finished, so a DOWNLOADING at 600 of 1000 that arrives afterwards is dropped.
     */
    private void notifyStatus(boolean isFinished, long current, long total, MediaFile status) {
        if (!finished) {
            finished = isFinished;
            if (callback != null)
                callback.onStatus(TransferTask.this, transferItem, current, total ,status);
        }
    }

    /**
     * Second stage after a successful prepare(). Under lock it marks the task started and gets the
     * controller's onPrepare, then starts the engine with the expected size. Socket and custom
     * downloads pass transferItem.size, a socket upload passes the local file's length, and the
     * HTTP engine takes no size.
     */
    private void beginTransfer() {
        ConnectionManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (stopped || finished)
                    return;
                TaskResult result = new TaskResult();
                synchronized (lock) {
                    // Checked again here, as a cancel() after the check above may already have
                    // ended the task under this lock.
                    if (stopped || finished)
                        return;
                    started = true;

                    controller.onPrepare(transferItem, result);
                    result.waitForResult();
                }

                if (result.isSuccess()) {
                    switch (taskType) {
                        case SOCKET_DOWNLOAD:
                            socketTask.start(transferItem.size);
                            break;
                        case SOCKET_UPLOAD:
                            socketTask.start(transferItem.file.length());
                            break;
                        case HTTP_DOWNLOAD:
                            httpTask.start();
                            break;
                        case HTTP_UPLOAD:
                            httpTask.start();
                            break;
                        case CUSTOM_DOWNLOAD:
                            customTask.start(transferItem.size);
                            break;
                    }
                } else
                    notifyStatus(true, 0, -1, result.getStatus());
            }
        });
    }

    /**
     * Handles a stop. It is reached from an engine's UPLOAD_STOP and, for downloads, from
     * cancel(). Once onAbort agrees, downloads ask their engine to stop and report nothing here,
     * while uploads report UPLOAD_STOP at once with the given counts.
     */
    private void abortTransfer(final long current, final long total) {
        ConnectionManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    TaskResult result = new TaskResult();
                    synchronized (lock) {
                        controller.onAbort(transferItem, current, result);
                        result.waitForResult();
                    }

                    if (result.isSuccess()) {
                        switch (taskType) {
                            case SOCKET_DOWNLOAD:
                                socketTask.stop(keepPartial, transferItem.partialSize);
                                break;
                            case SOCKET_UPLOAD:
                                notifyStatus(true, current, total, MediaFile.UPLOAD_STOP);
                                break;
                            case HTTP_DOWNLOAD:
                                httpTask.stop(!keepPartial);
                                break;
                            case HTTP_UPLOAD:
                                notifyStatus(true, current, total, MediaFile.UPLOAD_STOP);
                                break;
                            case CUSTOM_DOWNLOAD:
                                customTask.stop(keepPartial);
                                break;
                        }
                    } else {
                        // A refusal undoes the stop, so cancel() can be called again, and reports
                        // the controller's status without ending the task.
                        stopped = false;
                        notifyStatus(false, 0, -1, result.getStatus());
                    }
                }
            }
        });
    }

    /**
     * Sets up an HTTP download with a timeout in ms (held in bufferSize). The method returns this so
     * the task can be passed straight to an executor, since run() fails while taskType is null.
     */
    public TransferTask configureHttpDownload(TransferItem transferItem, URL url, int threads, boolean resume, int timeout) {
        this.taskType = TaskType.HTTP_DOWNLOAD;
        this.transferItem = transferItem;
        this.url = url;
        this.threads = threads;
        this.resume = resume;
        this.bufferSize = timeout;
        return this;
    }

    /**
     * Maps the custom engine's states to MediaFile statuses. Progress states are non-final and
     * failures are final; DOWNLOADED and UPLOADED go through finishTransfer for the controller's
     * approval, UPLOAD_STOP goes through abortTransfer, and DOWNLOAD_STOP is reported directly as
     * final.
     */
    @Override
    public void onStatus(CustomTransferTask task, Object source, long current, long total, CustomTransferTask.CustomTransferState status) {
        switch (status){
            case DOWNLOADING:
                // Thumbnail downloads report no progress, only their end status.
                if(transferItem.mediaType!= TransferItem.MediaType.MEDIA_TYPE_THUMB)
                    notifyStatus(false, current, total, MediaFile.DOWNLOADING);
                break;
            case DOWNLOADED:
                finishTransfer(current, total);
                break;
            case DOWNLOAD_STOP:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_STOP);
                break;
            case DOWNLOAD_FILE_CREATE_FAIL:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FILE_CREATE_FAIL);
                break;
            case DOWNLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);
                break;
            case DOWNLOAD_READ_WRITE_ERROR:
            // Read/write errors and timeouts both become DOWNLOAD_FAIL, so the callback cannot
            // tell them apart.
            case DOWNLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FAIL);
                break;
            case UPLOADING:
                notifyStatus(false, current, total, MediaFile.UPLOADING);
                break;
            case UPLOADED:
                finishTransfer(current, total);
                break;
            case UPLOAD_STOP:
                abortTransfer(current, total);
                break;
            case UPLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.UPLOAD_SOURCE_NOT_FOUND);
                break;
            case UPLOAD_READ_WRITE_ERROR:
            // Likewise, both of these reach the callback as UPLOAD_FAIL.
            case UPLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.UPLOAD_FAIL);
            default:
                break;
        }
    }

    /**
     * Uses the same mapping as the custom listener, applied to DownloadManager's states.
     */
    @Override
    public void onProgress(DownloadManager task, Object source, long current, long total, DownloadManager.TransferState status) {
        switch (status){
            case DOWNLOADING:
                if(transferItem.mediaType!= TransferItem.MediaType.MEDIA_TYPE_THUMB)
                    notifyStatus(false, current, total, MediaFile.DOWNLOADING);
                break;
            case DOWNLOADED:
                finishTransfer(current, total);
                break;
            case DOWNLOAD_STOP:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_STOP);
                break;
            case DOWNLOAD_FILE_CREATE_FAIL:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FILE_CREATE_FAIL);
                break;
            case DOWNLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);
                break;
            case DOWNLOAD_READ_WRITE_ERROR:
            case DOWNLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FAIL);
                break;
            case UPLOADING:
                notifyStatus(false, current, total, MediaFile.UPLOADING);
                break;
            case UPLOADED:
                finishTransfer(current, total);
                break;
            case UPLOAD_STOP:
                abortTransfer(current, total);
                break;
            case UPLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.UPLOAD_SOURCE_NOT_FOUND);
                break;
            case UPLOAD_READ_WRITE_ERROR:
            case UPLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.UPLOAD_FAIL);
            default:
                break;
        }
    }

    /**
     * Uses the same mapping again, applied to the socket engine's states.
     */
    @Override
    public void onStatus(SocketTransferTask task, Object source, long current, long total, SocketTransferTask.SocketTransferState status) {
        switch (status){
            case DOWNLOADING:
                if(transferItem.mediaType!= TransferItem.MediaType.MEDIA_TYPE_THUMB)
                    notifyStatus(false, current, total, MediaFile.DOWNLOADING);
                break;
            case DOWNLOADED:
                finishTransfer(current, total);
                break;
            case DOWNLOAD_STOP:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_STOP);
                break;
            case DOWNLOAD_FILE_CREATE_FAIL:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FILE_CREATE_FAIL);
                break;
            case DOWNLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);
                break;
            case DOWNLOAD_READ_WRITE_ERROR:
            case DOWNLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.DOWNLOAD_FAIL);
                break;
            case UPLOADING:
                notifyStatus(false, current, total, MediaFile.UPLOADING);
                break;
            case UPLOADED:
                finishTransfer(current, total);
                break;
            case UPLOAD_STOP:
                abortTransfer(current, total);
                break;
            case UPLOAD_SOURCE_NOT_FOUND:
                notifyStatus(true, current, total, MediaFile.UPLOAD_SOURCE_NOT_FOUND);
                break;
            case UPLOAD_READ_WRITE_ERROR:
            case UPLOAD_TIMEOUT:
                notifyStatus(true, current, total, MediaFile.UPLOAD_FAIL);
            default:
                break;
        }
    }

    /**
     * Takes effect only while the task runs, so a second call while stopped is ignored. Before
     * started is set, no controller is asked and the type's DOWNLOAD_STOP or UPLOAD_STOP is
     * reported as final with 0 and -1. After that, onCancel decides; on success, downloads go
     * through abortTransfer with 0 and the item size, so onAbort is asked as well, while uploads
     * stop their engine directly.
     */
    public void cancel(boolean keepPartial) {
        if (!stopped) {
            // Set before the background step so that startTransfer and beginTransfer, if still
            // queued, return early.
            stopped = true;
            this.keepPartial = keepPartial;
            ConnectionManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    TaskResult result = new TaskResult();
                    synchronized (lock) {
                        // beginTransfer checks stopped and sets started under this same lock. So
                        // either it has already started and onCancel is asked, or it will see
                        // stopped and return, never both.
                        if (started) {
                            controller.onCancel(transferItem, result);
                            result.waitForResult();
                        } else
                            switch (taskType) {
                                case SOCKET_DOWNLOAD:
                                    notifyStatus(true, 0, -1, MediaFile.DOWNLOAD_STOP);
                                    return;
                                case SOCKET_UPLOAD:
                                    notifyStatus(true, 0, -1, MediaFile.UPLOAD_STOP);
                                    return;
                                case HTTP_DOWNLOAD:
                                    notifyStatus(true, 0, -1, MediaFile.DOWNLOAD_STOP);
                                    return;
                                case HTTP_UPLOAD:
                                    notifyStatus(true, 0, -1, MediaFile.UPLOAD_STOP);
                                    return;
                                case CUSTOM_DOWNLOAD:
                                    notifyStatus(true, 0, -1, MediaFile.DOWNLOAD_STOP);
                                    return;
                            }
                    }

                    if (result.isSuccess()) {
                        switch (taskType) {
                            case SOCKET_DOWNLOAD:
                                abortTransfer(0, transferItem.size);
                                break;
                            case SOCKET_UPLOAD:
                                // If the engine then reports UPLOAD_STOP, the listener sends it
                                // through abortTransfer and onAbort.
                                socketTask.stop(TransferTask.this.keepPartial, -1);
                                break;
                            case HTTP_DOWNLOAD:
                                abortTransfer(0, transferItem.size);
                                break;
                            case HTTP_UPLOAD:
                                httpTask.stop(TransferTask.this.keepPartial);
                                break;
                            case CUSTOM_DOWNLOAD:
                                abortTransfer(0, transferItem.size);
                                break;
                        }
                    } else {
                        // A refused cancel leaves the task running and allows cancel() to be
                        // called again.
                        stopped = false;
                        notifyStatus(false, 0, -1, result.getStatus());
                    }
                }
            });

        }
    }

    /**
     * Two tasks are equal when the type matches and the items are equal; priority, progress and
     * the flags do not take part.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof TransferTask) {
            TransferTask t = (TransferTask) o;
            result = t.taskType == this.taskType && t.transferItem.equals(this.transferItem);
        }
        return result;
    }

    /**
     * Re-arms the flags and queues the first background stage. If called again after a final
     * status, it runs the whole sequence anew, including onPrepare.
     */
    @Override
    public void run() {
        if (taskType == null)
            throw new RuntimeException("please call init first");
        started = false;
        stopped = false;
        finished = false;
        startTransfer();
    }

    @Override
    public String toString() {
        return "taskType: " + taskType +
                ", priority: " + priority +
                ", transferItem: " + transferItem;
    }
}
