/*
 * Performs the network and file work for one transfer slot: a ranged GET written into a shared
 * file at a given offset, or a multipart POST of form fields and files. startDownload and
 * startUpload block until the response headers arrive, then hand the body to a background thread,
 * so a result returned to the caller means only that the transfer started. Every outcome, success
 * or failure, is delivered through WorkerCallback, from the reading thread or synchronously before
 * a null return. The downloaded counter and the state field are read by the manager from other
 * threads.
 */
package com.zenlavik.download;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.FilePartSource;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TransferWorker {
	
	// for upload & download thread
	public DownloadManager.TransferState state = DownloadManager.TransferState.IDLE;
	/**
	 * -1 marks the probe; other values are segment slots.
	 */
	public int index;
	/**
	 * Bytes of this worker's range written so far (or file bytes sent, for uploads); a resumed
	 * segment starts from its saved count.
	 */
	public long downloaded;
	private URL url;
	private File file;
	private int timeout;
	/**
	 * resumeFrom, rangeStart and rangeEnd keep the last startDownload arguments so retry can
	 * repeat them exactly.
	 */
	private long resumeFrom, rangeStart, rangeEnd, contentLength = -1;
	private HttpGet request;
	private InputStream input;
	private RandomAccessFile output;
	private WorkerCallback callback;
	private String expectedType;
	/**
	 * Volatile so the read loops see a cancel from another thread; it is checked between reads,
	 * not during one.
	 */
	private volatile boolean cancelled = false;
	/**
	 * True when the server returned only part of the resource, which routes the probe through the
	 * manager's segment planning.
	 */
	private boolean resumed = false;
	
	public interface WorkerCallback {
		// give back info from both response & body
		public void onWorkerEvent(TransferWorker worker, boolean resumed, String body, DownloadManager.TransferState state);
	}
	
	/**
	 * Reads size and range details from a response's headers; -1 marks a value the response did
	 * not give.
	 */
	public static class ResponseInfo {
		public String contentType;
		public long contentLength = -1;
		public long totalSize = -1;
		public long rangeStart = -1;
		public long rangeEnd = -1;
		
		public ResponseInfo(HttpResponse response) {
			Header type = response.getFirstHeader("Content-Type");
			Header length = response.getFirstHeader("Content-Length");
			Header range = response.getFirstHeader("Content-Range");
			
			if (type != null) this.contentType = type.getValue();
			if (length != null) this.contentLength = Long.parseLong(length.getValue());
			// Example: "bytes 0-1/12345" splits to "0-1" and "12345", giving rangeStart 0,
			// rangeEnd 1 and totalSize 12345; a total of "*" leaves -1.
			if (range != null) {
				String[] rangeAndTotal = range.getValue().split("/");
				String[] startAndEnd = rangeAndTotal[0].replace("bytes ", "").split("-");
				this.totalSize = rangeAndTotal[1].equals("*") ? -1 : Long.parseLong(rangeAndTotal[1]);
				this.rangeStart = Long.parseLong(startAndEnd[0]);
				this.rangeEnd = Long.parseLong(startAndEnd[1]);
			} else {
				// Without Content-Range the body is the whole resource, so its length is the
				// total.
				this.totalSize = this.contentLength;
			}
		}
		
		public String toString() {
			return "contentType: " + contentType + ", contentLength: " + contentLength
					+ ", sizeAll: " + totalSize + ", start: " + rangeStart + ", end: " + rangeEnd;
		}
	}
	
	public TransferWorker(int index, WorkerCallback callback) {
		this.callback = callback;
		this.index = index;
	}
	
	/**
	 * Writes the response body into the file starting at position, on a new thread, then reports
	 * DOWNLOADED, DOWNLOAD_STOP or a read/write error.
	 */
	private void downloadFrom(final long position) {
		new Thread(new Runnable() {
			public void run() {
				// write file
				byte buffer[] = new byte[4096];
				try {
					output.seek(position);
					int len;
					while (!cancelled && (len = input.read(buffer)) > 0) {
						output.write(buffer, 0, len);
						downloaded += len;
						
						// change buffer length for strong fit
						if (len >= buffer.length) {
							// A read that fills the buffer grows it by 4096 bytes, e.g. 4096 to
							// 8192, so large reads take fewer calls.
							buffer = new byte[buffer.length + 4096];
						}
					}
					
					closeStreams();
					
					if (cancelled) {
						callback.onWorkerEvent(TransferWorker.this, resumed, null, DownloadManager.TransferState.DOWNLOAD_STOP);
					} else {
						callback.onWorkerEvent(TransferWorker.this, resumed, null, DownloadManager.TransferState.DOWNLOADED);
					}
				} catch (IOException e) {
					e.printStackTrace();
					closeStreams();
					callback.onWorkerEvent(TransferWorker.this, resumed, null, DownloadManager.TransferState.DOWNLOAD_READ_WRITE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Aborting the request first releases the connection; each close failure is only printed, so
	 * the rest still get closed.
	 */
	private void closeStreams() {
		if (request != null) request.abort();
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Collects the whole upload response as text, with no cancel check in the loop; cancelled only
	 * picks UPLOAD_STOP over UPLOADED afterwards.
	 */
	private void readUploadResponse() {
		new Thread(new Runnable() {
			public void run() {
				// read response body
				byte buffer[] = new byte[4096];
				try {
					int len;
					String read = "";
					while ((len = input.read(buffer)) > 0) {
						read += new String(buffer, 0, len);
						
						// change buffer length for strong fit
						if (len >= buffer.length) {
							buffer = new byte[buffer.length + 4096];
						}
					}
					
					closeStreams();
					
					if (cancelled) {
						callback.onWorkerEvent(TransferWorker.this, false, null, DownloadManager.TransferState.UPLOAD_STOP);
					} else {
						callback.onWorkerEvent(TransferWorker.this, false, read, DownloadManager.TransferState.UPLOADED);
					}
				} catch (IOException e) {
					e.printStackTrace();
					closeStreams();
					callback.onWorkerEvent(TransferWorker.this, resumed, null, DownloadManager.TransferState.UPLOAD_READ_WRITE_ERROR);
				}
			}
		}).start();
	}
	
	// rangeStart: where the segment starts, downloaded: bytes of the segment already written
	public ResponseInfo startDownload(URL url, File file, int timeout, long downloaded, long rangeStart, long rangeEnd, String expectedType) {
		this.downloaded = downloaded;
		this.state = DownloadManager.TransferState.DOWNLOADING;
		this.url = url;
		this.file = file;
		this.timeout = timeout;
		// Saved apart from downloaded, which the read loop keeps raising, so a retry restarts from
		// the count given here.
		this.resumeFrom = downloaded;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.expectedType = expectedType;
		
		try {
			// Mode "rw" creates the file if absent and keeps existing bytes, so segments can write
			// into one file at their own offsets.
			output = new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			e.printStackTrace();
			closeStreams();
			// cannot open the target file
			callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.DOWNLOAD_FILE_CREATE_FAIL);
			return null;
		}
		
		try {
			request = new HttpGet(url.toURI());
			
			if (rangeEnd != -1) {
				// Example: a segment 333333-666665 with 1000 bytes done asks for
				// bytes=334333-666665.
				Header range = new BasicHeader("Range", "bytes=" + (rangeStart + downloaded) + "-" + rangeEnd);
				request.addHeader(range);
			}
			
			// set timeouts
			BasicHttpParams param = new BasicHttpParams();
			// Both the connect and the socket read timeouts use the same value, in milliseconds.
			HttpConnectionParams.setConnectionTimeout(param, timeout);
			HttpConnectionParams.setSoTimeout(param, timeout);
			
			DefaultHttpClient client = new DefaultHttpClient(param);
			HttpResponse response = client.execute(request);
			
			input = response.getEntity().getContent();
			
			// Only a 2xx reply carries the file. A 404, a refusal or a server error falls through to
			// DOWNLOAD_SOURCE_NOT_FOUND.
			if (response.getStatusLine().getStatusCode() / 100 == 2) {
				ResponseInfo info = new ResponseInfo(response);
				
				// Segment workers pass the probe's Content-Type, so a differing type is treated as
				// source-not-found.
				if (expectedType == null || expectedType.equals(info.contentType)) {
					contentLength = info.contentLength;
					// A partial response continues at the segment offset; a full response restarts
					// at 0 and zeroes the counter, since the whole file is coming.
					if (info.contentLength != info.totalSize) {
						resumed = true;
						downloadFrom(rangeStart + downloaded);
					} else {
						this.downloaded = 0;
						resumed = false;
						downloadFrom(0);
					}
					return info;
				}
			}
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			closeStreams();
			if (e instanceof ConnectTimeoutException) {
				// fail to connect
				callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.DOWNLOAD_TIMEOUT);
				return null;
			}
		}
		
		// source error, the manager may retry it
		closeStreams();
		// Also reached for non-timeout IOExceptions, which retry treats like a missing source.
		callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.DOWNLOAD_SOURCE_NOT_FOUND);
		return null;
	}
	
	/**
	 * Builds a multipart POST from formParams and blocks until the response headers arrive; file
	 * bytes are counted in downloaded while the entity is written.
	 */
	public ResponseInfo startUpload(URL url, String fileName, LinkedHashMap<String, Object> formParams, int timeout) {
		downloaded = 0;
		this.state = DownloadManager.TransferState.UPLOADING;
		this.url = url;
		this.timeout = timeout;
		
		final DefaultHttpClient client;
		
		try {
			HttpPost httpPost = new HttpPost(url.toURI());
			
			// set timeouts
			BasicHttpParams param = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(param, timeout);
			HttpConnectionParams.setSoTimeout(param, timeout);
			client = new DefaultHttpClient(param);
			
			ArrayList<Part> parts = new ArrayList<>();
			
			if (formParams != null) {
				contentLength = 0;
				for (Map.Entry<String, Object> entry : formParams.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					
					if (value instanceof File) {
						final File file = ((File) value);
						if (!file.exists()) {
							closeStreams();
							callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.UPLOAD_SOURCE_NOT_FOUND);
							return null;
						}
						
						final String name = fileName != null ? fileName : file.getName();
						contentLength += file.length();
						// Files are inserted at the front and strings appended, so {a: file1, b:
						// "x", c: file2} sends file2, file1, then b.
						parts.add(0, new FilePart(key, name, file) {
							protected void sendData(OutputStream out) {
								byte buffer[] = new byte[4096];
								int len;
								try {
									FilePartSource fs = new FilePartSource(name, file);
									InputStream in = fs.createInputStream();
									try {
										// Counting happens inside the entity write, which gives
										// the monitor upload progress.
										while (!cancelled && (len = in.read(buffer)) >= 0) {
											out.write(buffer, 0, len);
											downloaded += len;
										}
										if (cancelled) {
											// Shutting down the client's connection manager ends
											// the request; the IllegalStateException branch below
											// reports UPLOAD_STOP.
											client.getConnectionManager().shutdown();
										}
									} finally {
										in.close();
									}
								} catch (Throwable t) {
									throw rethrow(t);
								}
							}
							
							// The unchecked generic cast is erased, so any Throwable, including a
							// checked IOException, leaves sendData as is, although sendData
							// declares none.
							private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
								throw (T) t;
							}
						});
						
					} else {
						parts.add(new StringPart(key, value.toString()));
					}
				}
			}
			
			httpPost.setEntity(new MultipartEntity(parts.toArray(new Part[parts.size()])));
			HttpResponse response = client.execute(httpPost);
			input = response.getEntity().getContent();
			
			int status = response.getStatusLine().getStatusCode();
			// Only 200, 201 and 202 count as accepted; any other status ends as
			// UPLOAD_READ_WRITE_ERROR.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_ACCEPTED) {
				ResponseInfo info = new ResponseInfo(response);
				contentLength = info.contentLength;
				resumed = false;
				readUploadResponse();
				return info;
			}
		} catch (IllegalStateException e) {
			// cancel
			closeStreams();
			callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.UPLOAD_STOP);
			return null;
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			closeStreams();
			if (e instanceof ConnectTimeoutException) {
				// fail to connect
				callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.UPLOAD_TIMEOUT);
				return null;
			}
		}
		
		closeStreams();
		callback.onWorkerEvent(this, false, null, DownloadManager.TransferState.UPLOAD_READ_WRITE_ERROR);
		return null;
	}
	
	// restarts the download with the same arguments if the source was not found
	public void retry() {
		// Runs on a new thread so the caller, which holds the manager's lock, is not blocked by
		// the network call.
		new Thread(new Runnable() {
			public void run() {
				if (state == DownloadManager.TransferState.DOWNLOAD_SOURCE_NOT_FOUND) {
					startDownload(url, file, timeout, resumeFrom, rangeStart, rangeEnd, expectedType);
					
				}
			}
		}).start();
	}
	
	public void cancel() {
		// Does not close streams; a download notices the flag after its current read returns.
		cancelled = true;
	}
}
