/*
 * Checks that pressing the fetch button during a fetch cancels it. A class-level setup writes a
 * category file naming a category no picture matches, so the start-up fetch can't finish on its
 * own. The button therefore still reads Loading... when clicked.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CancelTest extends PfTestCase {

	/** A saved category that no picture matches, so a fetch keeps loading. */
	@BeforeClass
	public static void savedCategoryWithoutPictures() throws Exception {
		startServer();
		Properties categories = new Properties();
		categories.put("no such picture", "1");
		try (FileOutputStream out = new FileOutputStream(PF.CATEGORY_FILE)) {
			categories.store(out, "");
		}
	}

	@Test
	public void buttonWhileLoadingCancels() throws Exception {
		// Set before the activity is built, so the activity starts with firstrun already false.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ns.pf.1.0", Context.MODE_PRIVATE).edit()
				.putBoolean("firstrun", false).commit();
		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.fetchButton);
		assertTrue(button.getText().toString().startsWith("Loading..."));
		// The watcher is attached after setup, so texts holds only what the click causes.
		List<String> texts = FetchTest.texts(button);

		button.performClick();
		waitFor("the cancel text", 5000, () -> texts.contains("Canceled, press ME again to load"));
		// After the cancel text, READY must be done, SRC must hold no grabber listener and the
		// grid must still be empty.
		assertTrue(PF.READY.isDone());
		assertEquals(null, PF.SRC.getGrabberListener());
		assertEquals(0, PictureListActivity.pictureItems.size());
	}
}
