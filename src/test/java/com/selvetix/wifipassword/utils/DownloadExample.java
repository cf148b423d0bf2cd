/*
 * Runs one real download with the URL and folder taken from system properties, printing each
 * callback, then pumps Robolectric's main looper until onFinished sets the flag or 60 seconds
 * pass. The callbacks reach the listener only while the loop idles the main looper.
 */
package com.selvetix.wifipassword.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: downloads -Durl into the folder -Ddir, with Robolectric as the host's main thread.
 * Its name keeps it out of the default test run; see README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	/**
	 * Set by onFinished and read by the wait loop between looper idles.
	 */
	private boolean finished;

	@Test
	public void download() throws InterruptedException {
		String url = System.getProperty("url");
		String dir = System.getProperty("dir", "downloads");
		Downloader.start(url, dir, new Downloader.OnDownloadListener() {
			public void onStart(long filesize) {
				System.out.println("size: " + filesize);
			}

			public void onPublish(int progress) {
				System.out.println("progress: " + progress + "%");
			}

			public void onFinished(Downloader.Result result, File file) {
				System.out.println("finished: " + result + " " + file);
				finished = true;
			}
		});
		long deadline = System.currentTimeMillis() + 60000;
		while (!finished && System.currentTimeMillis() < deadline) {
			// Runs whatever callbacks are queued on the main looper so far; the short sleep gives
			// the download thread time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!finished) {
			System.out.println("no answer from " + url + " within 60 seconds");
		}
	}
}
