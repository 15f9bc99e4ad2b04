/*
 * Drives download() for one file into a target path, against the shared picture server and against
 * a local HttpServer built per test. Each test wraps an anonymous Dable whose callbacks append
 * debug and progress messages to messages and end flags to done. It then checks the return value,
 * the bytes written and that onDone came exactly once. The @After hook stops any local host so its
 * port and threads do not outlive the test.
 */
package clx.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ns.pf.PfTestCase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends PfTestCase {
	/**
	 * Filled from the callbacks, possibly on other threads; assertions print it so a failure shows
	 * the download's log.
	 */
	private final List<String> messages = new ArrayList<String>();
	private final List<Boolean> done = new ArrayList<Boolean>();
	private HttpServer host;

	@Before
	public void server() throws Exception {
		startServer();
	}

	@After
	public void stopHost() {
		if (host != null) {
			host.stop(0);
		}
	}

	/** A host that is busy at its first answers, then sends the whole picture with 200 whatever the range. */
	String wholeFileHost(File picture, int busyAnswers) throws Exception {
		final byte[] body = Files.readAllBytes(picture.toPath());
		final AtomicInteger busy = new AtomicInteger(busyAnswers);
		// Port 0 lets the system pick a free port, which is read back to build the link; the
		// backlog is 10.
		host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		// A cached pool serves concurrent requests in parallel, since several connections for one
		// file may arrive at once.
		host.setExecutor(Executors.newCachedThreadPool());
		host.createContext("/", ex -> {
			// getAndDecrement makes exactly the first busyAnswers requests busy, counted across
			// all threads; with 1 the first request fails and every later one gets the file.
			byte[] answer = busy.getAndDecrement() > 0 ? "Server busy".getBytes() : body;
			// Identity on the body array picks 200; anything else is 503. No Range header is read,
			// so every 200 carries the full length.
			ex.sendResponseHeaders(answer == body ? 200 : 503, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		host.start();
		// The handler serves the same body at any path, so the file name only shapes the link.
		return "http://localhost:" + host.getAddress().getPort() + "/" + picture.getName();
	}

	Dable item(final String link, final String path) {
		return new Dable() {
			public int getThreadNumber() {
				// Five threads asked for, so a large file can be fetched in several parts.
				return 5;
			}

			public String getPath() {
				return path;
			}

			public String getLink() {
				return link;
			}

			public Dable getRelated() {
				return null;
			}

			public void onDebugMsg(String msg) {
				messages.add(msg);
			}

			/** Reads slowly, as a far host gives them, so the downloader has time to split. */
			public void onProgress(String msg, int percent, long current) {
				if (msg != null) {
					messages.add(msg);
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}

			public void onPooled() {
			}

			public void onWorking() {
			}

			public void onConnected(boolean connected) {
			}

			public void onDone(boolean complete) {
				done.add(complete);
			}
		};
	}

	@Test
	public void aMultiPartDownloadReassemblesTheFileByteForByte() throws Exception {
		File target = new File("/sdcard/PictureFans/tmp/download.jpg");
		D d = new D(item("http://images.google.com/wallpaper-girl-beach.jpg", target.getPath()));

		assertTrue(d.download());

		assertTrue(messages.toString(), d.count.get() > 1);
		assertArrayEquals(Files.readAllBytes(new File("stubs/pictures/wallpaper-girl-beach.jpg").toPath()),
				Files.readAllBytes(target.toPath()));
		// onDone may come after download() returns, so the test pauses before requiring exactly
		// one true.
		Thread.sleep(200);
		assertEquals(List.of(true), done);
	}

	@Test
	public void aMissingLinkFailsAtOnce() throws Exception {
		D d = new D(item("http://images.google.com/missing.jpg", "/sdcard/PictureFans/tmp/missing.jpg"));

		assertFalse(d.download());

		assertTrue(messages.toString(), messages.contains("Picture link not exist"));
		// A missing link must fail with its own message and without any retry message.
		assertFalse(messages.toString(), messages.stream().anyMatch(m -> m.contains("retrying")));
		// Polled rather than slept on, since the end callback may come later from another thread.
		waitFor("the end", 5000, () -> !done.isEmpty());
		assertEquals(List.of(false), done);
	}

	@Test
	public void aBusyAnswerIsRetriedIntoTheSameFile() throws Exception {
		File picture = new File("stubs/pictures/wallpaper-girl-cafe.jpg");
		File target = new File("/sdcard/PictureFans/tmp/retried.jpg");
		D d = new D(item(wholeFileHost(picture, 1), target.getPath()));

		// With busyAnswers 1 the first answer is 503, so success needs that request retried and
		// the same target written whole.
		assertTrue(messages.toString(), d.download());

		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aHostThatIgnoresRangesStillGivesTheWholeFile() throws Exception {
		File picture = new File("stubs/pictures/wallpaper-girl-beach.jpg");
		File target = new File("/sdcard/PictureFans/tmp/whole.jpg");
		D d = new D(item(wholeFileHost(picture, 0), target.getPath()));

		assertTrue(messages.toString(), d.download());

		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(target.toPath()));
		Thread.sleep(200);
		assertEquals(List.of(true), done);
	}
}
