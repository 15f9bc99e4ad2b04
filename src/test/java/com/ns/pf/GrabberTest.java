/*
 * Tests PRGrabber's parsing of result markup and how a running grabber treats visits when a search
 * runs out or a page is left. result builds one result in the markup the parser reads. parse feeds
 * one line to a fresh grabber's PictureUtil, collects what reaches its listener and asserts the
 * returned next index.
 */
package com.ns.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class GrabberTest extends PfTestCase {

	/** One result in the shape of the search page. */
	static String result(String file, int w, int h, int kb) {
		// Entities are written as in the page's HTML; w and h give the size in pixels and sz the
		// size in kilobytes.
		return "<a href=\"/imgres?imgurl=http://images.google.com/" + file + "&amp;w=" + w + "&amp;h=" + h + "&amp;sz="
				+ kb + "\"><img src=\"http://images.google.com/thumb/" + file
				+ "\"></a><font face=arial_sans-serif size=-1><b>" + file + "</b> &#39;s<br></font>";
	}

	/** What a new grabber hands downstream from one line of a results page. */
	static List<PictureResult> parse(String line, int startIndex, int expectedNext) {
		final List<PictureResult> found = new ArrayList<PictureResult>();
		PRGrabber grabber = new PRGrabber("test", 1);
		grabber.setListener(q -> found.add((PictureResult) q));
		assertEquals(expectedNext, grabber.new PictureUtil().parseGoogleResults(line, startIndex));
		return found;
	}

	@Test
	public void theParserSkipsGrabbedAndVisitedPicturesButCountsThem() throws Exception {
		endGrabber();
		PictureListActivity.pictureItems = new ArrayList<PictureResult>();
		// art-tower is already on the grid and nature-lake already visited, so only nature-forest
		// may come through.
		PictureListActivity.pictureItems.add(found("art-tower.jpg", 1));
		PF.getH().addVisited(found("nature-lake.jpg", 2));

		// Start index 10 with three results gives 13: the two skipped results still count.
		List<PictureResult> found = parse(result("nature-forest.jpg", 400, 600, 26) + result("art-tower.jpg", 360, 640, 25)
				+ result("nature-lake.jpg", 640, 400, 28), 10, 13);

		assertEquals(1, found.size());
		PictureResult pr = found.get(0);
		assertEquals("http://images.google.com/nature-forest.jpg", pr.getOrigUrl());
		assertEquals("http://images.google.com/thumb/nature-forest.jpg", pr.getThUrl());
		assertEquals("nature-forest.jpg 's", pr.getDesc());
		assertEquals(26 * 1024, pr.getSize());
		assertEquals(10, pr.getSearchIndex());
		// 400 wide by 600 high, so tall.
		assertTrue(pr.isTall());
	}

	@Test
	public void theLastPageStartsOverAtOneAndForgetsTheCategorysVisits() throws Exception {
		startServer();
		PictureResult otherCategory = found("wallpaper-girl-city.jpg", 1);
		PF.getH().addVisited(otherCategory);
		TreeMap<String, Integer> nature = new TreeMap<String, Integer>();
		nature.put("nature", SearchParameters.CATEGORY_ENABLED);
		PF.getSP().setCategory(nature);
		PictureResult lake = found("nature-lake.jpg", 2);
		PF.getH().addVisited(lake);

		awaitGrabberAsleep();
		PF.SRC.getMsgNotified();

		// Starting over at index 1 must forget only this category's visits: lake goes, while the
		// city picture from another category stays.
		waitFor("the search to start over", 20000, () -> PF.SRC.searchIndex == 1 && !PF.getH().isVisited(lake));
		assertTrue(PF.getH().isVisited(otherCategory));
	}

	@Test
	public void aPageLeftForANewCategoryForgetsNoVisits() throws Exception {
		startServer();
		endGrabber();
		PictureListActivity.pictureItems = new ArrayList<PictureResult>();
		PictureResult visited = found("wallpaper-girl-snow.jpg", 9);
		PF.getH().addVisited(visited);
		final PRGrabber grabber = new PRGrabber("test", 1);
		// Each hand-off calls reset; the grabber must then wait while the picture visited at index
		// 9 stays visited.
		grabber.setListener(q -> grabber.reset());
		Thread thread = new Thread(grabber, "test grabber");
		grabber.order(1);
		thread.start();

		waitFor("the page to be left", 10000, () -> thread.getState() == Thread.State.WAITING);
		assertTrue(PF.getH().isVisited(visited));
		// APP_RUNNING is cleared before grabber.n() and the join, then set back so later tests
		// start with it on.
		PF.APP_RUNNING = false;
		grabber.n();
		thread.join(5000);
		PF.APP_RUNNING = true;
	}
}
