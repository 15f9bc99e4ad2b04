/*
 * Drives CategoryActivity under Robolectric. row finds a category's view through the list's
 * adapter, add goes through the add button and its dialog, and fetched gathers descriptions from
 * PF.READY and the grid. The first test opens the screen from the grid's category brief and edits
 * it. It then returns and checks that the search string, the brief and a new fetch all follow the
 * edits. The others check the delete confirmation and that a blank name adds nothing.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CategoryTest extends PfTestCase {

	static CategoryView row(CategoryActivity activity, String category) {
		ListView list = (ListView) activity.findViewById(R.id.category_list);
		CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(category)) {
				return (CategoryView) adapter.getView(i, null, list);
			}
		}
		// Null when no row has that key, which the delete test relies on.
		return null;
	}

	static void add(CategoryActivity activity, String name) {
		activity.findViewById(R.id.addCategory).performClick();
		// The latest dialog is the one this click opened, and its view is the EditText promptToAdd
		// gave it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler and any posted work finish before the caller
		// reads rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Descriptions of the pictures READY and the grid hold now. */
	static List<String> fetched() {
		List<String> descs = new ArrayList<String>();
		// READY is locked while iterated, since the grabber may add to it from its own thread; the
		// grid list is copied first for the same reason.
		synchronized (PF.READY) {
			for (Object pr : PF.READY) {
				descs.add(((PictureResult) pr).getDesc());
			}
		}
		for (PictureResult pr : new ArrayList<PictureResult>(PictureListActivity.pictureItems)) {
			descs.add(pr.getDesc());
		}
		return descs;
	}

	@Test
	public void aToggleAndAnAddedCategoryReachTheSearchOnLeaving() throws Exception {
		startServer();
		ActivityController<PictureListActivity> grid = Robolectric.buildActivity(PictureListActivity.class).setup();
		TextView button = (TextView) grid.get().findViewById(R.id.fetchButton);
		awaitFirstFetch(button);
		grid.get().findViewById(R.id.categoryBrief).performClick();
		Intent started = shadowOf(grid.get()).getNextStartedActivity();
		// Paused as a real switch would pause it, so its later resume acts as returning from the
		// category screen.
		grid.pause();
		ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class, started).setup();

		// Each click switches a row; the brief later reads nature, tower, so wallpaper girl went
		// off and nature came on.
		row(screen.get(), "wallpaper girl").findViewById(R.id.categoryItem).performClick();
		row(screen.get(), "nature").findViewById(R.id.categoryItem).performClick();
		add(screen.get(), "tower");
		assertTrue(row(screen.get(), "tower").getChecked());
		// The teardown runs onPause, which is where setCategory receives the edits.
		screen.pause().stop().destroy();
		grid.resume();
		awaitGrabberAsleep();

		// Only enabled categories appear, each quoted as %22 and joined by +OR+, in key order:
		// nature before tower.
		assertEquals("%22nature%22+OR+%22tower%22", PF.getSP().getCategoryString());
		assertEquals("nature, tower", ((TextView) grid.get().findViewById(R.id.categoryBrief)).getText().toString());
		button.performClick();
		// Long limit because the search and downloads run on real threads against the local
		// picture server.
		waitFor("the new categories' pictures", 30000, () -> fetched().containsAll(
				List.of("nature forest", "nature lake", "art tower")));
	}

	@Test
	public void deleteAsksAndOnlyYesRemoves() throws Exception {
		CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();

		row(screen, "art").findViewById(R.id.deleteCategory).performClick();
		GridMenuTest.confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row(screen, "art") != null);

		row(screen, "art").findViewById(R.id.deleteCategory).performClick();
		GridMenuTest.confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, row(screen, "art"));
		// Called directly to publish the deletion without finishing the screen.
		screen.onPause();
		assertFalse(PF.getSP().getRawCategory().containsKey("art"));
	}

	@Test
	public void anEmptyNameAddsNothing() throws Exception {
		CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		int rows = ((ListView) screen.findViewById(R.id.category_list)).getAdapter().getCount();

		add(screen, "  ");

		assertEquals(rows, ((ListView) screen.findViewById(R.id.category_list)).getAdapter().getCount());
	}
}
