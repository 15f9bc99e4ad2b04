/*
 * Base class for the app tests: it wipes the saved files before each class and after each test,
 * and clears the singletons and the grid list between tests. It also supplies helpers that build
 * pictures as the grabber would, open menus, write private static fields and poll conditions.
 * Polling idles the main looper each round, which is how the tests let posted UI work run.
 */
package com.ns.pf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PictureServer;

/**
 * Runs each test on a fresh app: no saved files, no singletons or grid left from the test before,
 * and the previous grabber thread ended. The picture server runs once for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PfTestCase {
	/**
	 * Static and never stopped, so one server on port 80 serves every test class in the JVM.
	 */
	private static PictureServer server;

	@BeforeClass
	public static void wipeSavedState() {
		for (String dir : new String[] { PF.APP_PATH + "conf", PF.BUFFER_PATH, PF.SAVE_PATH }) {
			File[] files = new File(dir).listFiles();
			// listFiles gives null for a missing directory, treated as empty; only entries
			// directly inside are deleted.
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
		}
	}

	public static void startServer() throws Exception {
		if (server == null) {
			server = new PictureServer(new File("stubs/pictures"), 80);
			server.start();
		}
	}

	@After
	public void endApp() throws Exception {
		// Process state goes first, then the files, so the next test starts with neither.
		endProcess();
		wipeSavedState();
	}

	/** Forgets what the process held, as its end does; saved files stay. */
	static void endProcess() throws Exception {
		endGrabber();
		setStatic(SearchParameters.class, "instance", null);
		setStatic(History.class, "self", null);
		PictureListActivity.pictureItems = null;
	}

	/** Ends the grabber thread as the end of the process would. */
	static void endGrabber() throws InterruptedException {
		// Both are cancelled and APP_RUNNING cleared before the grabber thread is woken and
		// joined.
		PF.SRC.cancel();
		PF.READY.cancel();
		PF.APP_RUNNING = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// A while loop: PF.SRC.n() and a 100 ms join repeat until that thread is dead, with no
			// overall limit.
			while (t.getName().equals("PRGrabber") && t.isAlive()) {
				PF.SRC.n();
				t.join(100);
			}
		}
		// Restored so the next start of the app runs normally.
		PF.APP_RUNNING = true;
	}

	/** A picture as the grabber finds it. */
	static PictureResult found(String file, int searchIndex) {
		// Rounded down to whole kilobytes: a 26,900 byte file gives 26 * 1024 = 26,624, matching
		// the kilobyte sizes the search page reports.
		long size = new File("stubs/pictures/" + file).length() / 1024 * 1024;
		PictureResult pr = new PictureResult().setOrigUrl("http://images.google.com/" + file).setSize(size)
				.setSearchIndex(searchIndex).setDesc(file.replace(".jpg", "").replace('-', ' '));
		// Derived from the size and URL text, so the same file always yields the same name.
		pr.setName("" + (pr.getSize() + pr.getOrigUrl()).hashCode());
		return pr.addListener(PF.SRC);
	}

	/** A picture as the grabber finds it, with its original already on disk. */
	static PictureResult picture(String file, int searchIndex) throws Exception {
		PictureResult pr = found(file, searchIndex);
		Files.copy(new File("stubs/pictures/" + file).toPath(), new File(pr.getOrigPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The original is copied to getOrigPath, replacing any earlier copy, before the state
		// becomes STATE_OR.
		return pr.setState(PictureResult.STATE_OR);
	}

	/** Waits until the fetch the grid starts with has brought its six pictures and ended. */
	static void awaitFirstFetch(TextView button) throws InterruptedException {
		waitFor("the first six pictures", 60000, () -> PictureListActivity.pictureItems.size() >= 6
				&& button.getText().toString().equals("Press ME to load"));
	}

	/** Waits until the grabber sleeps until it is asked again, as it does after a change. */
	static void awaitGrabberAsleep() throws InterruptedException {
		// Any live thread named PRGrabber in WAITING state counts.
		waitFor("the grabber to wait", 10000, () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("PRGrabber") && t.getState() == Thread.State.WAITING));
	}

	/** Opens the options menu as the menu key does and picks the item. */
	static void clickMenu(Activity activity, int itemId) {
		activity.openOptionsMenu();
		// Idled so the menu is built before an item is picked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setStatic(Class<?> c, String field, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		// setAccessible lets private static fields such as the singleton instances be written.
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// A condition that already holds returns without sleeping; after the deadline, one
			// last idle and check run before the failure.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
