/*
 * Robolectric tests of SettingsActivity. Each test builds the activity, taps a row through click,
 * and then checks that preference's summary along with the state held by PF.getSP() and PF.getH().
 * The first test also drives the picture server and PictureListActivity's fetch button, to see a
 * changed picture mode reach a later search. The other two call endGrabber first and work only on
 * stored history.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends PfTestCase {

	/** Taps the preference's row, as the user does. */
	static Preference click(SettingsActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) {
				// The top-level index is passed as both list position and id, with no row view.
				// Idling the main looper afterwards runs what the click posted before the caller
				// reads the returned preference.
				screen.onItemClick(settings.getListView(), null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return screen.getPreference(i);
			}
		}
		return null;
	}

	@Test
	public void choosingTallReachesTheNextSearch() throws Exception {
		startServer();
		PictureListActivity grid = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		TextView button = (TextView) grid.findViewById(R.id.fetchButton);
		awaitFirstFetch(button);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("All", click(settings, "pictureMode").getSummary());

		// PICTURE_MODE_TALL serves as the item index, so the assertions below expect the dialog to
		// list the modes in their numeric order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SearchParameters.PICTURE_MODE_TALL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SearchParameters.PICTURE_MODE_TALL, PF.getSP().getPictureMode());
		assertEquals("Tall", settings.findPreference("pictureMode").getSummary());

		TreeMap<String, Integer> nature = new TreeMap<String, Integer>();
		nature.put("nature", SearchParameters.CATEGORY_ENABLED);
		PF.getSP().setCategory(nature);
		// The click comes after awaitGrabberAsleep, so the fetch checked below is the one this tap
		// starts, under the tall mode and the nature category set above.
		awaitGrabberAsleep();
		button.performClick();
		// nature lake is 640x400, which is wide by PictureServer's width-greater-than-height rule.
		// A tall search must therefore bring back nature forest without it.
		waitFor("the tall nature picture", 30000, () -> CategoryTest.fetched().contains("nature forest"));
		assertFalse(CategoryTest.fetched().contains("nature lake"));
	}

	@Test
	public void filteringOffLetsAVisitedPictureThrough() throws Exception {
		endGrabber();
		PictureListActivity.pictureItems = new ArrayList<PictureResult>();
		PF.getH().addVisited(found("nature-lake.jpg", 1));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// A checkbox tap toggles it, so filterHistory started checked and this tap turns history
		// filtering off.
		assertFalse(((CheckBoxPreference) click(settings, "filterHistory")).isChecked());

		List<PictureResult> found = GrabberTest.parse(GrabberTest.result("nature-lake.jpg", 640, 400, 28), 0, 1);
		assertEquals(1, found.size());
	}

	@Test
	public void clearHistoryEmptiesVisitsAndProgress() throws Exception {
		endGrabber();
		PF.getH().addVisited(found("nature-lake.jpg", 4));
		// Progress 4 is stored for mode 0 and the current category, so the clear can be seen to
		// reset progress as well as visits.
		PF.getH().updatePrograss(0, PF.getSP().getCategoryString(), 4);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("1 pictures visited", settings.findPreference("clearHistory").getSummary());

		// The clear happens on the tap itself, with no confirmation step, and the returned
		// preference already shows the new count.
		assertEquals("0 pictures visited", click(settings, "clearHistory").getSummary());
		assertEquals(0, PF.getH().getVisitedPictureNumber());
		assertEquals(0, PF.getH().readPrograss(0, PF.getSP().getCategoryString()));
	}
}
