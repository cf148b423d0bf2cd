/*
 * Downloads a file from a URL into a local directory on a shared thread pool and reports start,
 * progress and result to a listener. start creates the directory, takes the file name from the
 * last URL segment, builds a Handler that turns START, PUBLISH and FINISH messages into listener
 * calls, and queues download. download probes the remote length with one GET, then fetches the
 * body with a second GET in 1024-byte chunks. The static URL, name and path fields hold the values
 * of the latest start call.
 */
package com.selvetix.wifipassword.utils;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Downloader {
	/**
	 * onStart gets the probed length, which can be -1; onFinished gets the target file even when
	 * nothing was written.
	 */
	public interface OnDownloadListener {
		void onStart(long filesize);

		void onPublish(int progress);

		void onFinished(Result result, File file);
	}

	public enum Result {
		SUCCESS,

		FILE_NOT_EXIST,

		HTTP_REQUEST_EXCEPTION,

		HTTP_STATUS_ERROR
	}

	/**
	 * Values of Message.what sent from the worker thread to the Handler.
	 */
	private static final int START = 1;

	private static final int PUBLISH = 2;

	private static final int FINISH = 3;

	/**
	 * Shared by all start calls; with 5 threads, a sixth download waits in the queue.
	 */
	private static ExecutorService mThreadPool = Executors.newFixedThreadPool(5);

	private static String mUrl;

	private static String mFileName;

	private static String mLocalPath;

	/**
	 * Only downloads started after this call use the new pool; those on the old one still run,
	 * then its threads end.
	 */
	public static void configDownloadTheadPool(int maxCount) {
		// Tasks already queued on the old pool still run after shutdown.
		mThreadPool.shutdown();
		mThreadPool = Executors.newFixedThreadPool(maxCount);
	}

	public static void start(String url, String localPath, final OnDownloadListener listener) {
		if (!new File(localPath).exists()) {
			new File(localPath).mkdirs();
		}
		mUrl = url;
		String[] segments = url.split("/");
		mFileName = segments[segments.length - 1];
		mLocalPath = localPath;
		final File localFile = new File(mLocalPath + File.separator + mFileName);

		// The no-argument Handler binds to the calling thread's Looper, so start must run on a
		// Looper thread and the listener is called there.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START:
					// The Long boxed in download is turned back through its string form.
					listener.onStart(Long.parseLong(msg.obj.toString()));
					break;
				case PUBLISH:
					listener.onPublish(Integer.parseInt(msg.obj.toString()));
					break;
				case FINISH:
					// The file is the one this start call named, whatever was started since.
					listener.onFinished((Result) msg.obj, localFile);
					break;
				default:
					break;
				}
			}
		};

		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				download(handler, url, localFile);
			}
		});
	}

	private static void download(Handler handler, String url, File localFile) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setParams(getHttpParams());
		HttpGet get = new HttpGet(url);
		// The probe is synchronized on the class, so probes from parallel downloads run one at a
		// time.
		long remoteFileSize = getRemoteFileLength(url);
		Message msg = Message.obtain();
		msg.what = START;
		msg.obj = remoteFileSize;
		handler.sendMessage(msg);
		if (remoteFileSize == -1) {
			msg = Message.obtain();
			msg.what = FINISH;
			msg.obj = Result.FILE_NOT_EXIST;
			handler.sendMessage(msg);
		} else {
			// The old file is removed before the request, so a failed request leaves no stale
			// copy.
			if (localFile.exists()) {
				localFile.delete();
			}

			InputStream is = null;
			FileOutputStream fos = null;
			long downloadedSize = 0;
			int publishThreshold = -1;
			try {
				HttpResponse response = client.execute(get);
				int httpCode = response.getStatusLine().getStatusCode();
				if (httpCode < 200 || httpCode > 300) {
					msg = Message.obtain();
					msg.what = FINISH;
					msg.obj = Result.HTTP_STATUS_ERROR;
					handler.sendMessage(msg);
					return;
				} else {
					is = response.getEntity().getContent();
					fos = new FileOutputStream(localFile);
					byte[] bytes = new byte[1024];
					int len = -1;
					while (-1 != (len = is.read(bytes))) {
						fos.write(bytes, 0, len);
						downloadedSize += len;
						// With a length of 512000, each 1024-byte chunk adds 0.2%: chunk one
						// publishes 0, chunks two to four publish nothing, chunk five publishes 1.
						int progress = (int) ((downloadedSize * 100) / remoteFileSize);
						// publishThreshold rises by one with each PUBLISH, so each chunk sends at most
						// one, and only while progress is ahead of the threshold.
						if (progress > publishThreshold) {
							publishThreshold++;
							msg = Message.obtain();
							msg.what = PUBLISH;
							msg.obj = progress;
							handler.sendMessage(msg);
						}
					}
					msg = Message.obtain();
					msg.what = FINISH;
					msg.obj = Result.SUCCESS;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				msg = Message.obtain();
				msg.what = FINISH;
				msg.obj = Result.HTTP_REQUEST_EXCEPTION;
				handler.sendMessage(msg);
			} finally {
				client.getConnectionManager().shutdown();
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					// A close error is only printed; the listener has already had FINISH.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Probes the URL of the latest start call with a blocking network request.
	 */
	public synchronized static long getRemoteFileLength() {
		return getRemoteFileLength(mUrl);
	}

	private synchronized static long getRemoteFileLength(String url) {
		long contentLength = -1;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.setParams(getHttpParams());
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode >= 200 && httpCode <= 300) {
				// This stays -1 on a status outside 200..300 or an exception; an entity of unknown
				// length also gives -1.
				contentLength = response.getEntity().getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return contentLength;
	}

	private static HttpParams getHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36" +
				" (KHTML, like Gecko) Chrome/37.0.2041.4 Safari/537.36");
		// Both the connection-manager wait and the connect timeout are 4000 ms.
		ConnManagerParams.setTimeout(params, 4000);
		HttpConnectionParams.setConnectionTimeout(params, 4000);
		return params;
	}

	public static void closeDownloadThread() {
		if (null != mThreadPool) {
			// This interrupts running downloads and drops queued ones; start cannot submit to this
			// pool until configDownloadTheadPool replaces it.
			mThreadPool.shutdownNow();
		}
	}
}
