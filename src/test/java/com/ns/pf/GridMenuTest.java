/*
 * Tests the grid's options menu and back key: clearing the grid, refusing or confirming exit, and
 * saving state then restoring it across a simulated process restart. grid builds pictures with
 * their originals copied to disk, and confirmDialog fetches the latest dialog and requires the
 * confirmation title.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GridMenuTest extends PfTestCase {

	static List<PictureResult> grid(String... files) throws Exception {
		List<PictureResult> items = new ArrayList<PictureResult>();
		for (int i = 0; i < files.length; i++) {
			// Indexes start at 1 in the order given, so art-tower.jpg, fifth, gets index 5, as the
			// restore test expects.
			items.add(picture(files[i], i + 1));
		}
		return items;
	}

	/**
	 * Six pictures on the grid, so no fetch starts with the screen; none is of the default
	 * category, so the search at start brings none of them again.
	 */
	static List<PictureResult> sixPictures() throws Exception {
		return grid("city-bridge.jpg", "macro-leaf.jpg", "nature-lake.jpg", "nature-forest.jpg", "art-tower.jpg",
				"portrait-smile.jpg");
	}

	@Test
	public void clearEmptiesTheGridAndDisposesItsPictures() throws Exception {
		endGrabber();
		PictureListActivity.pictureItems = sixPictures();
		List<PictureResult> shown = new ArrayList<PictureResult>(PictureListActivity.pictureItems);
		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();

		// Menu.FIRST is the clear item; Menu.FIRST + 2 below is exit.
		clickMenu(activity, Menu.FIRST);

		assertEquals(0, ((GridView) activity.findViewById(R.id.list)).getAdapter().getCount());
		// File removal may lag behind the click, so the test polls for every original to be gone.
		waitFor("the files to go", 5000, () -> shown.stream().noneMatch(pr -> new File(pr.getOrigPath()).exists()));
		assertTrue(shown.get(0).isDisposed());
	}

	static AlertDialog confirmDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please confirm", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void exitAndBackAskFirstAndCancelStays() throws Exception {
		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();

		clickMenu(activity, Menu.FIRST + 2);
		confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Back must ask the same confirmation as the exit item; Cancel on both must leave the
		// activity open and APP_RUNNING on.
		activity.onBackPressed();
		confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(activity.isFinishing());
		assertTrue(PF.APP_RUNNING);
	}

	@Test
	public void exitYesSavesAndTheNextStartRestores() throws Exception {
		endGrabber();
		PictureListActivity.pictureItems = sixPictures();
		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		// art is added to a copy of the raw map, so the restored brief later reads art, wallpaper
		// girl.
		TreeMap<String, Integer> categories = new TreeMap<String, Integer>(PF.getSP().getRawCategory());
		categories.put("art", SearchParameters.CATEGORY_ENABLED);
		PF.getSP().setCategory(categories);
		PF.getH().addVisited(PictureListActivity.pictureItems.get(0));

		activity.onBackPressed();
		// Exit ends in System.exit; a SecurityManager that throws from checkExit turns it into a
		// catchable exception, and the empty checkPermission lets everything else through. The old
		// manager returns in finally.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only when no exit was attempted.
			fail("PF.exit() was not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(activity.isFinishing());
		// All six saved files must exist after the confirmed exit.
		for (String f : new String[] { PF.DISPLAY_LIST, PF.POOL_LIST, PF.READY_LIST, PF.CATEGORY_FILE,
				PF.PROGRESS_FILE, PF.VISITED_FILE }) {
			assertTrue(f, new File(f).isFile());
		}

		// The next start: a new process reads everything back.
		endProcess();
		// History is read back from its file here, before the application is created again.
		assertTrue(History.getInstance().isVisited(found("city-bridge.jpg", 1)));
		// The application's onCreate is run by hand as a new process would run it, then a new grid
		// activity is built.
		activity.getApplication().onCreate();
		ActivityController<PictureListActivity> next = Robolectric.buildActivity(PictureListActivity.class).setup();

		assertEquals(6, PictureListActivity.pictureItems.size());
		// contains needs a picture rebuilt from the same file and index to equal the restored one.
		assertTrue(PictureListActivity.pictureItems.contains(picture("art-tower.jpg", 5)));
		assertEquals("art, wallpaper girl",
				((TextView) next.get().findViewById(R.id.categoryBrief)).getText().toString());
	}
}
