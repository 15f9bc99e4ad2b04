/*
 * Checks one press of the fetch button after the start-up fetch. Pictures must reach the grid from
 * the main thread only, all match the default category and have files on disk. The first tile must
 * later show a bitmap with the file's aspect ratio. Before the activity starts, pictureItems is
 * replaced with a list that records the thread of every add(index, item).
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FetchTest extends PfTestCase {
	private static final String GET_MORE = "Press ME to load";

	@Before
	public void server() throws Exception {
		startServer();
	}

	/** Every text the button shows from now on. */
	static List<String> texts(Button button) {
		final List<String> texts = new ArrayList<String>();
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	@Test
	public void buttonFetchesMatchingPicturesIntoTheGrid() throws Exception {
		final List<Thread> adders = Collections.synchronizedList(new ArrayList<Thread>());
		// Swapped in before setup, so insertions by the start-up fetch are recorded too.
		PictureListActivity.pictureItems = new ArrayList<PictureResult>() {
			public void add(int index, PictureResult pr) {
				adders.add(Thread.currentThread());
				super.add(index, pr);
			}
		};
		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.fetchButton);
		awaitFirstFetch(button);

		List<String> texts = texts(button);
		button.performClick();
		// Twelve is the start-up six plus six more; the button returning to GET_MORE marks the
		// fetch's end.
		waitFor("twelve pictures", 60000, () -> PictureListActivity.pictureItems.size() >= 12
				&& button.getText().toString().equals(GET_MORE));

		assertTrue(texts.toString(), texts.get(0).startsWith("Loading..."));
		// A single-element set means every insertion ran on the main looper's thread.
		assertEquals(Set.of(Looper.getMainLooper().getThread()), new HashSet<Thread>(adders));
		for (PictureResult pr : PictureListActivity.pictureItems) {
			assertTrue(pr.getDesc(), pr.getDesc().startsWith("wallpaper girl"));
			assertTrue(pr.getBitmapPath(), new File(pr.getBitmapPath()).isFile());
		}
		PictureResult first = PictureListActivity.pictureItems.get(0);
		// Waits for STATE_OR before building the tile, so the tile is built from the first
		// picture's file on disk.
		waitFor("the first original", 30000, () -> first.getState() == PictureResult.STATE_OR);
		GridView grid = (GridView) activity.findViewById(R.id.list);
		ImageView tile = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic);
		BitmapFactory.Options file = new BitmapFactory.Options();
		file.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(first.getBitmapPath(), file);
		waitFor("the tile's picture", 10000, () -> tile.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) tile.getDrawable()).getBitmap();
		// Ratios in hundredths with a tolerance of 2: a 1600x1200 file gives 133, and a 200x150
		// tile also gives 133; halving may shift it by a unit.
		assertEquals(file.outWidth * 100 / file.outHeight, shown.getWidth() * 100 / shown.getHeight(), 2);
	}
}
