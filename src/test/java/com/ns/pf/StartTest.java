/*
 * A Robolectric start-up check: PF is the application, and PictureListActivity comes up with a
 * LazyAdapter grid, a visible category brief and fetch button, the default category text and the
 * ad banner first in mainLayout.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends PfTestCase {

	@Test
	public void appAndGridComeUpWithDefaultCategoryAndBanner() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PF);
		// PF.SRC, PF.POOL and PF.READY must each print as their name followed by a bracketed
		// number, for example SRC[3]POOL[0]READY[1].
		assertTrue(("" + PF.SRC + PF.POOL + PF.READY).matches("SRC\\[\\d+\\]POOL\\[\\d+\\]READY\\[\\d+\\]"));

		PictureListActivity activity = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.list);
		assertTrue(grid.getAdapter() instanceof LazyAdapter);
		assertTrue(grid.getHeight() > 0 && activity.findViewById(R.id.categoryBrief).getHeight() > 0
				&& activity.findViewById(R.id.fetchButton).getHeight() > 0);
		assertEquals("wallpaper girl", ((TextView) activity.findViewById(R.id.categoryBrief)).getText().toString());
		// The AdView stub measures zero height, so putting the banner first does not take space
		// from the views whose heights are checked above.
		assertTrue(((LinearLayout) activity.findViewById(R.id.mainLayout)).getChildAt(0) instanceof AdView);
	}
}
