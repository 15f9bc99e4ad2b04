/*
 * Robolectric tests of PictureViewActivity. A test puts the picture in PF.CACHED_PR, builds the
 * activity through open or viewer (both wait until the ImageViewTouch holds a drawable), then
 * checks buttons, taps, the visit record and listener registration. The @Before hook calls
 * endGrabber, so no search runs during any test. tap feeds raw down and up events and lets the
 * looper's clock run on. openDescriptors reads /proc/self/fd, so the reload test needs a
 * Linux-style /proc.
 */
package com.ns.pf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import clx.lib.AutoHideLayout;
import clx.lib.MsgBox;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends PfTestCase {

	/** The viewer needs no search; a running one could forget the visits it checks. */
	@Before
	public void noSearch() throws Exception {
		endGrabber();
	}

	/**
	 * CACHED_PR is set before building because that is where the activity takes its picture: with
	 * null it has none, as theButtonsDoNothingWithoutAPicture shows. waitFor allows 5000 ms, so a
	 * picture that never arrives fails the test instead of hanging it.
	 */
	static ActivityController<PictureViewActivity> open(PictureResult pr) throws Exception {
		PF.CACHED_PR = pr;
		ActivityController<PictureViewActivity> viewer = Robolectric.buildActivity(PictureViewActivity.class).setup();
		ImageViewTouch image = (ImageViewTouch) viewer.get().findViewById(R.id.pic);
		waitFor("the picture", 5000, () -> image.getDrawable() != null);
		return viewer;
	}

	static PictureViewActivity viewer(PictureResult pr) throws Exception {
		return open(pr).get();
	}

	/** How many of this process's file descriptors are open on the file. */
	static long openDescriptors(String path) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open.
			// Entries that close or can't be read between list and read count as not matching. The
			// comparison is by string, so path must have the same form the link shows.
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(path);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	static void tap(View view) {
		// Down and up at (10,10), 50 ms apart, make one tap. Idling 500 ms moves the clock past
		// the 300 ms double-tap timeout, so GestureDetector confirms the single tap, which is the
		// only kind ImageViewTouch acts on.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void tileOpensThePictureRecordsTheVisitAndTapsToggleTheBars() throws Exception {
		PictureListActivity.pictureItems = GridMenuTest.sixPictures();
		PictureListActivity list = Robolectric.buildActivity(PictureListActivity.class).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list);
		// Clicks the tile at position 2. The grid must start PictureViewActivity and leave that
		// tile's picture in PF.CACHED_PR, which viewer then opens.
		grid.performItemClick(null, 2, 2);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(PictureViewActivity.class.getName(), started.getComponent().getClassName());

		PictureResult pr = PictureListActivity.pictureItems.get(2);
		PictureViewActivity viewer = viewer(PF.CACHED_PR);
		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.pic);
		// The picture at index 2 is nature lake, 640x400, and the bitmap keeps its full 400-pixel
		// height.
		assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		// The drawable's bounds are mapped through the image matrix to find where the picture sits
		// on screen. The stub's fit scales and centres it, so it lies inside the view with equal
		// margins to within 1 pixel. For a 480x800 view the scale is min(480/640, 800/400) = 0.75,
		// giving 480x300 with 250 above and below.
		RectF shown = new RectF(image.getDrawable().getBounds());
		image.getImageMatrix().mapRect(shown);
		assertTrue(shown + " in " + image.getWidth() + "x" + image.getHeight(), shown.left >= 0 && shown.top >= 0
				&& shown.right <= image.getWidth() && shown.bottom <= image.getHeight());
		assertEquals(image.getWidth() - shown.right, shown.left, 1);
		assertEquals(image.getHeight() - shown.bottom, shown.top, 1);
		assertEquals("nature lake", ((TextView) viewer.findViewById(R.id.desc)).getText().toString());
		assertTrue(PF.getH().isVisited(pr));
		// Opening the tile at index 2 stores progress 3, one more than the index, for the current
		// mode and category.
		assertEquals(3, PF.getH().readPrograss(PF.getSP().getPictureMode(), PF.getSP().getCategoryString()));

		AutoHideLayout top = (AutoHideLayout) viewer.findViewById(R.id.topbar);
		AutoHideLayout bottom = (AutoHideLayout) viewer.findViewById(R.id.bottombar);
		// The bars start shown, and each confirmed tap toggles both of them together.
		tap(image);
		assertFalse(top.isShowing() || bottom.isShowing());
		tap(image);
		assertTrue(top.isShowing() && bottom.isShowing());

		// After back, the picture must no longer list the viewer; otherwise the PictureResult
		// would keep the finished activity reachable.
		viewer.onBackPressed();
		assertFalse(pr.getListeners().contains(viewer));
	}

	@Test
	public void aReloadedOrRecreatedViewerListensOnceAndLeavesNoFileOpen() throws Exception {
		PictureResult pr = picture("nature-lake.jpg", 1);
		ActivityController<PictureViewActivity> controller = open(pr);
		PictureViewActivity viewer = controller.get();
		MsgBox box = (MsgBox) viewer.findViewById(R.id.msgBox);

		// onOrigDownloaded is called directly, as when the full picture arrives; the msgBox hiding
		// marks the end of the reload.
		viewer.onOrigDownloaded();
		waitFor("the reload", 5000, () -> box.getVisibility() != View.VISIBLE);
		// The count must be exactly 1: a reload must not register the viewer as a listener a
		// second time.
		assertEquals(1, Collections.frequency(pr.getListeners(), viewer));
		assertTrue(PF.isBitmapOk(pr.getOrigPath()));
		// Once the reload has decoded the file, no descriptor of this process may still be open on
		// it.
		assertEquals(0, openDescriptors(pr.getOrigPath()));

		// recreate destroys this instance and builds a new one; the old instance must have left
		// the listener list.
		controller.recreate();
		assertFalse(pr.getListeners().contains(viewer));
	}

	@Test
	public void theButtonsDoNothingWithoutAPicture() throws Exception {
		PF.CACHED_PR = null;
		PictureViewActivity viewer = Robolectric.buildActivity(PictureViewActivity.class).setup().get();

		// With no picture, the three buttons must neither throw nor start any activity.
		for (int button : new int[] { R.id.share, R.id.save, R.id.setas }) {
			viewer.findViewById(button).performClick();
		}
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void aMissingPictureShowsNoPicAndTheError() throws Exception {
		PictureResult pr = picture("art-tower.jpg", 1);
		// Deleting the original before opening makes the load fail. open still returns, because
		// the no_pic drawable satisfies its wait for a drawable.
		new File(pr.getOrigPath()).delete();
		PictureViewActivity viewer = viewer(pr);

		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.pic);
		assertEquals(R.drawable.no_pic, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("Error happened while loading picture",
				((MsgBox) viewer.findViewById(R.id.msgBox)).getText().toString());
	}

	@Test
	public void saveCopiesThePictureOrSaysItIsMissing() throws Exception {
		PictureResult pr = picture("nature-lake.jpg", 1);
		PictureViewActivity viewer = viewer(pr);
		String saved = PF.SAVE_PATH + pr.getThName() + ".jpg";

		viewer.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Picture saved to \"" + saved + "\"", ShadowToast.getTextOfLatestToast());
		// The saved file must be byte-for-byte the same as the picture in stubs/pictures, so save
		// copies without re-encoding.
		assertArrayEquals(Files.readAllBytes(new File("stubs/pictures/nature-lake.jpg").toPath()),
				Files.readAllBytes(new File(saved).toPath()));

		// The copy from the first save still exists, so the error must come from the missing
		// original, not from the target.
		new File(pr.getOrigPath()).delete();
		viewer.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save picture error:Picture file is not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheSavedCopyAndSetAsAttachesThePicture() throws Exception {
		PictureResult pr = picture("nature-forest.jpg", 1);
		PictureViewActivity viewer = viewer(pr);
		Uri saved = Uri.fromFile(new File(PF.SAVE_PATH + pr.getThName() + ".jpg"));
		Uri cached = Uri.fromFile(new File(pr.getBitmapPath()));

		// Share first writes the copy under PF.SAVE_PATH and sends that copy's file URI as
		// EXTRA_STREAM, which the isFile check confirms.
		viewer.findViewById(R.id.share).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/*", share.getType());
		assertTrue(new File(saved.getPath()).isFile());

		// Set-as sends the picture at getBitmapPath as the intent's data instead of the saved
		// copy.
		viewer.findViewById(R.id.setas).performClick();
		Intent setAs = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals(cached, setAs.getData());
		assertEquals("image/*", setAs.getType());
	}
}
