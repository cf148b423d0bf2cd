/*
 * Exercises Downloader against a local HTTP server that is started fresh for each test on a free
 * loopback port. Each test registers paths with serve, starts downloads whose Run listeners record
 * every callback, then calls finish to pump the main looper until all results arrive. It then
 * checks sizes, results, progress and file contents. stop restores a pool of five threads, because
 * some tests shrink or close Downloader's static pool.
 */
package com.selvetix.wifipassword.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvetix.wifipassword.utils.Downloader.Result;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	private String base;

	/** Records the callbacks of one download; they all come on the main thread. */
	private static class Run implements Downloader.OnDownloadListener {
		/**
		 * Boxed so that null means onStart never came, which the dropped-download test checks.
		 */
		Long size;

		final List<Integer> progress = new ArrayList<Integer>();

		Result result;

		File file;

		public void onStart(long filesize) {
			size = filesize;
		}

		public void onPublish(int p) {
			progress.add(p);
		}

		public void onFinished(Result r, File f) {
			result = r;
			file = f;
		}
	}

	private interface Responder {
		void handle(HttpExchange exchange, int count) throws Exception;
	}

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, and the real port is read back into base after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets requests be answered in parallel; without it a responder that sleeps
		// would hold up every other path.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		// Without this reset, a test that resized or closed the pool would leave it that way for
		// the next test.
		Downloader.configDownloadTheadPool(5);
	}

	/** Serves path with the responder; the returned count is the number of requests so far. */
	private AtomicInteger serve(String path, final Responder responder) {
		// The count is incremented before the responder runs, so the first request sees 1.
		final AtomicInteger count = new AtomicInteger();
		server.createContext(path, exchange -> {
			try {
				responder.handle(exchange, count.incrementAndGet());
			} catch (Exception e) {
				// a client that hung up, or a body broken off on purpose
			} finally {
				// Closing in finally ends the exchange even when the responder threw, so the
				// client is not left waiting.
				exchange.close();
			}
		});
		return count;
	}

	private AtomicInteger serve(String path, final byte[] body) {
		return serve(path, (exchange, count) -> send(exchange, body));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Byte i is (i + 1) * seed cut to 8 bits, e.g. seed 7 gives 7, 14, 21. Bodies from different
	 * seeds differ, so a wrong or mixed-up file fails the content check.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (i * seed + seed);
		}
		return b;
	}

	private Run start(String path, File dir) {
		Run run = new Run();
		Downloader.start(base + path, dir.getPath(), run);
		return run;
	}

	/** Runs the main looper until every run has finished, for at most 20 seconds. */
	private static void finish(Run... runs) throws InterruptedException {
		// One deadline is shared by all runs.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean done = true;
			for (Run run : runs) {
				// A run counts as done only once onFinished has recorded a result.
				done &= run.result != null;
			}
			if (done) {
				return;
			}
			Thread.sleep(10);
		}
		fail("a download did not finish in time");
	}

	private static void assertDownloaded(Run run, File file, byte[] body) throws IOException {
		assertEquals(Long.valueOf(body.length), run.size);
		assertEquals(Result.SUCCESS, run.result);
		assertEquals(file, run.file);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadsIntoNewFolderAndReplacesEarlierCopy() throws Exception {
		byte[] body = bytes(5000, 7);
		serve("/files/data.bin", body);
		File dir = new File(tmp.getRoot(), "new/folder");
		File file = new File(dir, "data.bin");

		Run first = start("/files/data.bin", dir);
		finish(first);
		assertDownloaded(first, file, body);
		// Progress must never go down, and it must end at 100.
		for (int i = 1; i < first.progress.size(); i++) {
			assertTrue(first.progress.toString(), first.progress.get(i) >= first.progress.get(i - 1));
		}
		assertEquals(Integer.valueOf(100), first.progress.get(first.progress.size() - 1));

		// Overwrites the saved file with a longer and different body, so the second run passes
		// only if the download replaces the old content rather than keeping or appending to it.
		Files.write(file.toPath(), bytes(9000, 3));
		Run again = start("/files/data.bin", dir);
		finish(again);
		assertDownloaded(again, file, body);
	}

	@Test
	public void reportsWhyDownloadFailed() throws Exception {
		File dir = tmp.getRoot();
		Run missing = start("/missing.txt", dir);
		int closedPort;
		// Binding a socket and closing it at once leaves a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Run refused = new Run();
		Downloader.start("http://127.0.0.1:" + closedPort + "/x.txt", dir.getPath(), refused);
		finish(missing, refused);
		// For a missing path, onStart reports -1 as the size, and both the 404 and the refused
		// connection end as FILE_NOT_EXIST.
		assertEquals(Long.valueOf(-1), missing.size);
		assertEquals(Result.FILE_NOT_EXIST, missing.result);
		assertEquals(Result.FILE_NOT_EXIST, refused.result);

		// The first request gets 100 bytes and later ones get 503. The asserts expect the size
		// from the first request and the error result from a later one.
		serve("/status.txt", (exchange, count) -> {
			if (count == 1) {
				send(exchange, bytes(100, 1));
			} else {
				exchange.sendResponseHeaders(503, -1);
			}
		});
		Run status = start("/status.txt", dir);
		finish(status);
		assertEquals(Long.valueOf(100), status.size);
		assertEquals(Result.HTTP_STATUS_ERROR, status.result);

		serve("/broken.txt", (exchange, count) -> {
			// Promises 4000 bytes but sends 1500 before the exchange is closed, so the body ends
			// early. The size still reads 4000, and the result is HTTP_REQUEST_EXCEPTION.
			exchange.sendResponseHeaders(200, 4000);
			exchange.getResponseBody().write(bytes(1500, 2));
			exchange.getResponseBody().flush();
		});
		Run broken = start("/broken.txt", dir);
		finish(broken);
		assertEquals(Long.valueOf(4000), broken.size);
		assertEquals(Result.HTTP_REQUEST_EXCEPTION, broken.result);
	}

	@Test
	public void remoteFileLengthIsTheLatestStartedUrls() throws Exception {
		serve("/a.txt", bytes(1234, 5));
		Run run = start("/a.txt", tmp.getRoot());
		finish(run);
		// getRemoteFileLength holds the length for the latest started URL, and it is -1 after a
		// missing one.
		assertEquals(1234, Downloader.getRemoteFileLength());

		run = start("/missing.txt", tmp.getRoot());
		finish(run);
		assertEquals(-1, Downloader.getRemoteFileLength());
	}

	@Test
	public void poolOfOneRunsDownloadsOneAfterAnother() throws Exception {
		final AtomicBoolean firstBusy = new AtomicBoolean();
		final AtomicBoolean overlapped = new AtomicBoolean();
		final byte[] a = bytes(3000, 11);
		final byte[] b = bytes(700, 13);
		serve("/a.txt", (exchange, count) -> {
			firstBusy.set(true);
			// firstBusy is true only while this responder sleeps, so a request for /b.txt during
			// those 300 ms marks an overlap.
			Thread.sleep(300);
			firstBusy.set(false);
			send(exchange, a);
		});
		serve("/b.txt", (exchange, count) -> {
			// compareAndSet from false keeps overlapped true once any overlap has been seen.
			overlapped.compareAndSet(false, firstBusy.get());
			send(exchange, b);
		});
		Downloader.configDownloadTheadPool(1);
		File dir = tmp.getRoot();
		Run first = start("/a.txt", dir);
		Run second = start("/b.txt", dir);
		finish(first, second);
		assertFalse("the second download was requested while the first ran", overlapped.get());
		assertDownloaded(first, new File(dir, "a.txt"), a);
		assertDownloaded(second, new File(dir, "b.txt"), b);
	}

	@Test
	public void closeDownloadThreadDropsWaitingDownloadsAndRefusesNew() throws Exception {
		final byte[] a = bytes(2000, 17);
		serve("/a.txt", (exchange, count) -> {
			// The delay keeps the single pool thread busy, so /b.txt is still queued when
			// closeDownloadThread runs.
			Thread.sleep(300);
			send(exchange, a);
		});
		AtomicInteger waitingRequests = serve("/b.txt", bytes(100, 19));
		Downloader.configDownloadTheadPool(1);
		File dir = tmp.getRoot();
		Run running = start("/a.txt", dir);
		Run waiting = start("/b.txt", dir);
		Downloader.closeDownloadThread();
		finish(running);
		// Waits and idles again, so a late request or callback from the dropped download would
		// show up before the asserts.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, waitingRequests.get());
		assertNull(waiting.size);
		try {
			// With the pool closed, start throws RejectedExecutionException straight to the
			// caller.
			start("/b.txt", dir);
			fail("a start after closeDownloadThread was taken");
		} catch (RejectedExecutionException expected) {
			// refused
		}

		// Configuring a new pool after the close makes start usable again.
		Downloader.configDownloadTheadPool(2);
		Run after = start("/b.txt", dir);
		finish(after);
		assertDownloaded(after, new File(dir, "b.txt"), bytes(100, 19));
	}

	@Test
	public void downloadsStartedTogetherKeepTheirOwnUrlAndFile() throws Exception {
		byte[] a = bytes(2000, 23);
		byte[] b = bytes(600, 29);
		serve("/a.txt", a);
		serve("/b.txt", b);
		File dir = tmp.getRoot();
		// Two starts back to back on the default pool may overlap, and each must still keep its
		// own URL and target file.
		Run first = start("/a.txt", dir);
		Run second = start("/b.txt", dir);
		finish(first, second);
		assertDownloaded(first, new File(dir, "a.txt"), a);
		assertDownloaded(second, new File(dir, "b.txt"), b);
	}
}
