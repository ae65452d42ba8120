/*
 * Runs one HTTP download, split into byte-range segments, or one multipart upload, and reports
 * progress and the final state to a ProgressListener. A configure method sets the mode and
 * arguments, prepare checks the target, then start launches a probe worker. For a download, the
 * probe first fetches bytes 0-1 to learn the total size. onWorkerState then replaces the probe
 * with one worker per segment, and a monitor thread polls their counters every 100 ms. The workers
 * list and its lock are shared by the worker callbacks, the monitor and stop. Saved segment
 * progress in SharedPreferences lets a later run resume.
 */
package com.zenlavik.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavik.connection.ConnectionManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DownloadManager {
	
	// transfer state
	public static enum TransferState {
		// connection state
		IDLE,
		
		// download state
		DOWNLOADING,
		DOWNLOADED,
		DOWNLOAD_STOP,
		DOWNLOAD_FILE_CREATE_FAIL,
		DOWNLOAD_READ_WRITE_ERROR,
		DOWNLOAD_SOURCE_NOT_FOUND,
		DOWNLOAD_TIMEOUT,
		
		// upload state
		UPLOADING,
		UPLOADED,
		UPLOAD_STOP,
		UPLOAD_READ_WRITE_ERROR,
		UPLOAD_SOURCE_NOT_FOUND,
		UPLOAD_TIMEOUT
	}
	
	/**
	 * cur is the summed byte count of the workers; total is -1 while the size is unknown or after
	 * an early failure.
	 */
	public interface ProgressListener {
		// progress and state of the transfer
		public void onProgress(DownloadManager downloader, Object tag, long cur, long total, TransferState state);
	}
	
	/**
	 * Called only when an upload ends UPLOADED with a non-null body.
	 */
	public interface FileNameListener {
		// receives the response body of an upload
		public void onFileName(String name);
	}
	
	/**
	 * Set only by the configure methods; start does nothing until one of them has been called.
	 */
	private DownloadManager configured;
	/**
	 * Holds the probe, with index -1, until it is replaced by the segment workers, whose index
	 * matches their slot in the segment arrays; synchronizing on it guards these fields.
	 */
	private final ArrayList<TransferWorker> workers = new ArrayList<>();
	private SharedPreferences prefs;
	/**
	 * Stays null for uploads and when the probe alone downloads the whole file, so the monitor
	 * saves nothing then.
	 */
	private SegmentState segments;
	private ProgressListener stateListener;
	private Thread monitorThread;
	private FileNameListener nameListener;
	
	/**
	 * 0 is download and 1 is upload; any other value makes prepare return false and start add the
	 * probe without running it.
	 */
	private int mode;
	private URL url;
	private Object tag;
	/**
	 * -1 means unknown; for an upload it is the summed length of the File values in formParams.
	 */
	private long totalSize = -1;
	
	private int segmentCount;
	private File file;
	private boolean resume;
	private int timeout;
	private String contentType;
	private boolean stopped = false;
	private boolean deleteOnStop = false;
	
	private String fileName;
	private LinkedHashMap<String, Object> formParams;
	
	public DownloadManager(Context context, ProgressListener stateListener) {
		this.stateListener = stateListener;
		prefs = context.getSharedPreferences("downloadCache", Context.MODE_PRIVATE);
	}
	
	/**
	 * The values are captured as finals, but tag is read only when the Runnable runs.
	 */
	private void notifyState(final long downloaded, final long totalSize, final TransferState state) {
		if (stateListener != null) {
			ConnectionManager.runOnMain(new Runnable() {
				public void run() {
					stateListener.onProgress(DownloadManager.this, tag, downloaded, totalSize, state);
				}
			});
		}
	}
	
	/**
	 * Reached for segment workers and for a probe whose response was partial (resumed). A probe
	 * ending DOWNLOADED plans and launches the segments; a segment event is reported only once no
	 * worker is still IDLE or DOWNLOADING, so only the last worker to end triggers the listener.
	 */
	private void onWorkerState(TransferWorker worker, TransferState state) {
		long downloadedTotal = 0;
		
		if (worker.index == -1) {
			// probe worker created in start()
			if (state == TransferState.DOWNLOADED) {
				synchronized (workers) {
					if (stopped) {
						notifyState(0, -1, TransferState.DOWNLOAD_STOP);
						return;
					}
					// The probe is always the first entry, because start adds it before anything
					// else.
					workers.remove(0);
					int threadCount = segmentCount;
					// For example, 300000 bytes is under 524288, so one segment is used even if
					// segmentCount is 4.
					if (totalSize < 512 * 1024) {
						// if totalSize is small than 512K, use 1 thread
						threadCount = 1;
					}
					segments = new SegmentState(url, file, threadCount, totalSize, resume);
					for (int i = 0; i < threadCount; i++) {
						workers.add(new TransferWorker(i, workerCallback));
					}
					// Each segment gets its own thread, and startDownload blocks on the network
					// inside it.
					for (int i = 0; i < workers.size(); i++) {
						final TransferWorker segment = workers.get(i);
						final long done = segments.downloaded[i];
						final long start = segments.starts[i];
						final long end = segments.ends[i];
						final Thread t = new Thread(new Runnable() {
							public void run() {
								segment.startDownload(url, file, timeout, done, start, end, contentType);
							}
						});
						t.start();
					}
					
				}
				startMonitor();
				
			} else {
				// if real downloader initialize is fail
				// break here
				worker.state = state;
				notifyState(worker.downloaded, totalSize, state);
			}
			
		} else {
			synchronized (workers) {
				worker.state = state;
				
				// wait all workers are ready to retry if one of them is fail
				if (state == TransferState.DOWNLOADED) {
					// Only the first source-not-found worker is retried per event; its retry later
					// ends in another event that repeats this scan.
					for (TransferWorker w : workers) {
						if (w.state == TransferState.DOWNLOAD_SOURCE_NOT_FOUND) {
							// retry then return
							w.retry();
							return;
							
						} else if (w.state != TransferState.DOWNLOADED) {
							// other worker are still doing download, break here. One that has
							// already ended without success is reported now, as if it ended last.
							if (w.state != TransferState.IDLE && w.state != TransferState.DOWNLOADING)
								onWorkerState(w, w.state);
							return;
						}
						downloadedTotal += w.downloaded;
					}
					// All segments finished, so the resume record is dropped and downloadedTotal
					// equals the summed segment bytes.
					segments.clearSavedProgress();
				} else {
					
					// Failure or stop path: any still-active worker means a later event will
					// report, so nothing is sent now.
					for (TransferWorker w : workers) {
						if (w.state == TransferState.IDLE || w.state == TransferState.DOWNLOADING) {
							return;
						}
						downloadedTotal += w.downloaded;
					}
					// A stop with deleteOnStop also removes the partial file and its record, so
					// the listener sees 0 bytes.
					if (state == TransferState.DOWNLOAD_STOP && deleteOnStop) {
						file.delete();
						if (segments != null) {
							segments.clearSavedProgress();
						}
						downloadedTotal = 0;
					}
				}
				
				notifyState(downloadedTotal, totalSize, state);
			}
		}
		
	}
	
	private TransferWorker.WorkerCallback workerCallback = new TransferWorker.WorkerCallback() {
		
		@Override
		public void onWorkerEvent(TransferWorker worker, boolean resumed, final String body, TransferState state) {
			// A probe with a full (non-range) response or an upload reports directly. Probe
			// segment planning only happens through onWorkerState, when the probe response was
			// partial.
			if (worker.index == -1 && !resumed) {
				worker.state = state;
				notifyState(worker.downloaded, totalSize, state);
				if (body != null && nameListener != null) {
					ConnectionManager.runOnMain(new Runnable() {
						public void run() {
							nameListener.onFileName(body);
						}
					});
				}
			} else {
				onWorkerState(worker, state);
			}
		}
		
	};
	
	/**
	 * Only one monitor runs at a time, because the field is checked here and set back to null only
	 * when the loop exits.
	 */
	private void startMonitor() {
		if (monitorThread == null) {
			monitorThread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							boolean waiting = false;
							boolean running = false;
							long downloadedTotal = 0;
							long[] downloaded;
							
							synchronized (workers) {
								downloaded = new long[workers.size()];
								
								for (TransferWorker w : workers) {
									if (w.index == -1) {
										downloadedTotal += w.downloaded;
									} else {
										long dl = w.downloaded;
										downloaded[w.index] = dl;
										downloadedTotal += dl;
									}
									// An IDLE worker has not begun yet, so the loop stops summing
									// early and this pass only sleeps.
									if (w.state == TransferState.IDLE) {
										waiting = true;
										break;
									} else if (running == false && (w.state == TransferState.DOWNLOADING || w.state == TransferState.UPLOADING)) {
										running = true;
									}
								}
							}
							if (waiting) {
								Thread.sleep(100);
							} else if (stopped || !running) {
								monitorThread = null;
								break;
								
							} else if (mode == 0) {
								if (segments != null) {
									// The snapshot array is indexed by segment, so the probe's
									// bytes count toward the total but are never saved.
									segments.saveProgress(downloaded);
								}
								notifyState(downloadedTotal, totalSize, TransferState.DOWNLOADING);
								Thread.sleep(100);
								
							} else if (mode == 1) {
								notifyState(downloadedTotal, totalSize, TransferState.UPLOADING);
								Thread.sleep(100);
							}
						}
					} catch (InterruptedException ignored) {}
				}
			});
			monitorThread.start();
		}
	}
	
	/**
	 * Plans the byte range of each segment, restoring a saved plan when possible, and persists the
	 * per-segment progress.
	 */
	private class SegmentState {
		public long[] downloaded, starts, ends;
		
		private String prefKey;
		
		public SegmentState(URL url, File file, int segmentCount, long totalSize, boolean resume) {
			downloaded = new long[segmentCount];
			starts = new long[segmentCount];
			ends = new long[segmentCount];
			
			// The key ties the record to URL, path and size, so a changed size on the server
			// starts a fresh plan.
			prefKey = url.toString() + file.getAbsolutePath() + totalSize;
			String[] recover = prefs.getString(prefKey, "").split(",");
			
			// The saved string ends with a comma that split drops, so 2 segments give 6 fields; an
			// absent record splits to one empty field and fails the count check.
			if (file.exists() && resume && recover.length / 3 == segmentCount) {
				// use recover and resume
				for (int i = 0; i < segmentCount; i++) {
					downloaded[i] = Long.parseLong(recover[i * 3]);
					starts[i] = Long.parseLong(recover[i * 3 + 1]);
					ends[i] = Long.parseLong(recover[i * 3 + 2]);
				}
				
			} else {
				// create new
				clearSavedProgress();
				if (file.exists()) {
					file.delete();
				}
				
				// Example: 1000000 bytes in 3 segments gives step 333333 and ranges 0-333332,
				// 333333-666665 and 666666-999999; the last range takes the remainder.
				long step = totalSize / segmentCount;
				for (int i = 0; i < segmentCount; i++) {
					downloaded[i] = 0;
					starts[i] = i * step;
					ends[i] = (i != segmentCount - 1) ? (i + 1) * step - 1 : totalSize - 1;
				}
			}
		}
		
		public void clearSavedProgress() {
			prefs.edit().remove(prefKey).apply();
		}
		
		// number in downloaded changed, save to sharedPrefs
		public void saveProgress(long[] downloaded) {
			// The snapshot replaces the stored array only when the segment count matches, which
			// skips snapshots taken while the probe was still in the list.
			if (this.downloaded.length == downloaded.length) {
				this.downloaded = downloaded;
				String save = "";
				for (int i = 0; i < this.downloaded.length; i++) {
					save = save + this.downloaded[i] + "," + starts[i] + "," + ends[i] + ",";
				}
				prefs.edit().putString(prefKey, save).apply();
			}
		}
		
	}
	
	/**
	 * Returns this so calls can be chained into prepare and start; the resume flag decides whether
	 * saved progress is reused.
	 */
	public DownloadManager configureDownload(int segmentCount, URL url, Object tag, File file, boolean resume, int timeout) {
		configured = this;
		this.mode = 0;
		this.segmentCount = segmentCount;
		this.url = url;
		this.tag = tag;
		this.file = file;
		this.resume = resume;
		this.timeout = timeout;
		return this;
	}
	
	public DownloadManager configureUpload(URL url, Object tag, String fileName, LinkedHashMap<String, Object> formParams,
	                                       int timeout, FileNameListener nameListener) {
		configured = this;
		this.mode = 1;
		this.url = url;
		this.tag = tag;
		this.fileName = fileName;
		this.formParams = formParams;
		this.timeout = timeout;
		this.nameListener = nameListener;
		return this;
	}
	
	/**
	 * Cancelling only raises each worker's flag, and deleteOnStop is applied when the last worker
	 * reports DOWNLOAD_STOP.
	 */
	public void stop(boolean deleteOnStop) {
		this.deleteOnStop = deleteOnStop;
		synchronized (workers) {
			stopped = true;
			for (int i = 0; i < workers.size(); i++) {
				workers.get(i).cancel();
			}
		}
	}
	
	/**
	 * Must run before start. It reports a failure to the listener as well as returning false.
	 */
	public boolean prepare() {
		// For downloads it creates the parent folder and, without resume, deletes an old file; for
		// uploads at least one File value must exist.
		if (mode == 0) {
			// try to create folder, return false if fail
			File folder = file.getParentFile();
			if (!folder.exists() && !folder.mkdirs()) {
				notifyState(0, -1, TransferState.DOWNLOAD_FILE_CREATE_FAIL);
				return false;
			}
			
			// reset file if can't resume
			if (!resume && file.exists()) {
				file.delete();
			}
			
		} else if (mode == 1) {
			// succeed as soon as one file to upload exists
			if (formParams != null) {
				for (Object o : formParams.values()) {
					if (o instanceof File && ((File) o).exists()) {
						return true;
					}
				}
			}
			notifyState(0, -1, TransferState.UPLOAD_SOURCE_NOT_FOUND);
			return false;
		} else {
			return false;
		}
		return true;
	}
	
	public void start() {
		if (configured == null) {
			return;
		}
		synchronized (workers) {
			final TransferWorker probe = new TransferWorker(-1, workerCallback);
			workers.add(probe);
			if (mode == 0) {
				// detect first for size before start real download
				if (stopped) {
					notifyState(0, -1, TransferState.DOWNLOAD_STOP);
				} else {
					new Thread(new Runnable() {
						public void run() {
							// Held until totalSize is set, so that the probe's own read thread,
							// which may end first, plans the segments with the known size.
							synchronized (workers) {
							TransferWorker.ResponseInfo info;
							// A single segment without resume sends no Range header and downloads
							// everything in the probe; otherwise bytes 0-1 are requested to read
							// the total from Content-Range.
							if (segmentCount == 1 && !resume) {
								info = probe.startDownload(url, file, timeout, 0, 0, -1, null);
								
							} else {
								info = probe.startDownload(url, file, timeout, 0, 0, 1, null);
							}
							
							// info  will be null on any error
							if (info == null) {
								totalSize = -1;
							} else {
								totalSize = info.totalSize;
								contentType = info.contentType;
								
								// no range in the response: the probe itself downloads the whole file
								if (info.rangeEnd == -1) {
									startMonitor();
								}
								
							}
							}
						}
					}).start();
				}
				
			} else if (mode == 1) {
				if (stopped) {
					notifyState(0, -1, TransferState.UPLOAD_STOP);
				} else {
					// pre count formParams total size here
					if (formParams != null) {
						// The monitor and the listener use this sum as the total for uploads.
						totalSize = 0;
						for (Object o : formParams.values()) {
							if (o instanceof File) {
								totalSize += ((File) o).length();
							}
						}
					}
					
					new Thread(new Runnable() {
						public void run() {
							probe.startUpload(url, fileName, formParams, timeout);
						}
					}).start();
					// Started right away; it keeps sleeping while the probe is still IDLE, before
					// startUpload sets UPLOADING.
					startMonitor();
				}
			}
		}
		
	}
	
}
