/*
 * Runs HTTP GETs on a cached thread pool; page and file requests both stream through fetch into an
 * OutputStream. Results, errors and progress reach the listener by post() on the main looper,
 * which drops each callback once mIsCancelled is set. cancelRequest is final for the instance: the
 * executor is shut down, so a later request is rejected by execute with a
 * RejectedExecutionException.
 */
package com.quaritec.uInfinity.util;

import android.os.Handler;
import android.os.Looper;

import com.quaritec.uInfinity.listener.OnServerResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GET requests on worker threads. The listener is called on the main thread, and not at all
 * after cancelRequest().
 */
public class ServerRequestHelper {
	/**
	 * Applies separately to connecting and to each read, not to the whole transfer.
	 */
	private static final int TIMEOUT = 15000;

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because worker threads read it in fetch while the main thread reads it in post.
	 */
	private volatile boolean mIsCancelled = false;

	/**
	 * Gets a page; onComplete receives its body as a String.
	 */
	public void getRequest(final String url, final OnServerResponseListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					fetch(url, body, null);
					// The body is decoded as UTF-8 whatever charset the response names.
					complete(listener, body.toString("UTF-8"));
				} catch (Exception e) {
					AppLog.e("getRequest " + url + ": " + e);
					// Every failure, a cancel included, goes to onError, which post then drops if
					// cancelled.
					error(listener);
				}
			}
		});
	}

	/**
	 * Saves a file to destFilePath. It is written beside it first and renamed once complete, so a
	 * failed download leaves no file; each request has its own temporary file, as callers may ask
	 * for the same file twice at once.
	 */
	public void getDownloadRequest(final String url, final String destFilePath, final OnServerResponseListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				File dest = new File(destFilePath);
				File temp = null;
				try {
					if (dest.getParentFile() != null) {
						dest.getParentFile().mkdirs();
					}
					// The temp file sits in the destination's folder so the rename stays in one
					// directory; its prefix is the file name, which must be at least three
					// characters or createTempFile throws and the request ends in onError.
					temp = File.createTempFile(dest.getName(), ".part", dest.getAbsoluteFile().getParentFile());
					OutputStream out = new FileOutputStream(temp);
					try {
						fetch(url, out, listener);
					} finally {
						// Closed before the rename so all written bytes are in the file.
						out.close();
					}
					if (!temp.renameTo(dest)) {
						throw new java.io.IOException("cannot save " + destFilePath);
					}
					// onComplete receives the destination path, not the data.
					complete(listener, destFilePath);
				} catch (Exception e) {
					AppLog.e("getDownloadRequest " + url + ": " + e);
					if (temp != null) {
						temp.delete();
					}
					error(listener);
				}
			}
		});
	}

	public void cancelRequest() {
		mIsCancelled = true;
		mExecutor.shutdownNow();
	}

	private void fetch(String url, OutputStream out, final OnServerResponseListener progressListener) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 fails the request, redirects and 204 included.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			// getContentLength gives -1 when unknown, so percent then stays 0.
			long length = connection.getContentLength();
			long done = 0;
			int lastPercent = -1;
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				// Cancel is noticed only after a read returns, so a stalled read ends at the read
				// timeout first.
				if (mIsCancelled) {
					throw new java.io.IOException("cancelled");
				}
				out.write(buffer, 0, n);
				done += n;
				// Worked in long so large files do not overflow, e.g. 1,500,000 of 3,000,000 bytes
				// gives 50.
				final int percent = length > 0 ? (int) (done * 100 / length) : 0;
				// Posting only on a change limits progress calls to about one per percent.
				if (progressListener != null && percent != lastPercent) {
					lastPercent = percent;
					post(new Runnable() {
						@Override
						public void run() {
							progressListener.onProgress(percent);
						}
					});
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private void complete(final OnServerResponseListener listener, final Object result) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(result);
			}
		});
	}

	private void error(final OnServerResponseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onError();
			}
		});
	}

	private void post(final Runnable callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the callback runs, so callbacks queued before cancelRequest are
				// dropped too.
				if (!mIsCancelled) {
					callback.run();
				}
			}
		});
	}
}
