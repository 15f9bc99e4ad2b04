/*
 * Exercises two instances of Q chained with after(): up holds the items, and down hands items to a
 * listener that collects them in delivered. Items are anonymous Qable objects whose onFetchFrom
 * returns false only for the queue name given, and whose onFetchErrorFrom records them in failed.
 * Both lists are synchronized because the callbacks run on other threads, and every check waits
 * with waitFor before asserting.
 */
package clx.qg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ns.pf.PfTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class QueueTest extends PfTestCase {
	private final List<Qable> delivered = Collections.synchronizedList(new ArrayList<Qable>());
	private final List<Qable> failed = Collections.synchronizedList(new ArrayList<Qable>());

	/** An item that fails when fetched from the named queue. */
	Qable item(final String name, final String failsFrom) {
		return new Qable() {
			public boolean onFetchFrom(Q q) {
				// With failsFrom null, equals returns false, so the fetch always succeeds.
				return !q.mName.equals(failsFrom);
			}

			public void onFetchErrorFrom(Q q) {
				failed.add(this);
			}

			public void setQ(Q q) {
			}

			public String toString() {
				return name;
			}
		};
	}

	/** up holds the items; down draws from it and hands on to the test. */
	Q chain(int line, Qable... items) {
		Q up = new Q("up", 0);
		for (Qable q : items) {
			up.add(q);
		}
		Q down = new Q("down", line).after(up);
		down.setListener(q -> delivered.add(q));
		return down;
	}

	@Test
	public void anOrderIsHandedDownAndAFailureAsksUpstreamForAnother() throws Exception {
		Qable bad = item("b", "down");
		Q down = chain(0, item("a", null), bad, item("c", null), item("d", null));

		assertTrue(down.order(2));

		waitFor("two items", 5000, () -> delivered.size() == 2);
		// Delivery may run in either order, so a reversed pair is normalised; with a, b, c, d and
		// b failing at down, the expected pair is a and c.
		assertEquals("[a, c]", new ArrayList<Qable>(delivered).toString().replace("c, a", "a, c"));
		assertEquals(List.of(bad), failed);
		assertTrue(down.isDone());
		// Three of up's four items were drawn (a, then b, then c after b failed), so the text
		// expects one left.
		assertEquals("up[1]", down.mUpStream.toString());
		assertFalse(down.order(-1));
	}

	@Test
	public void deleteAsksUpstreamForAReplacementAndCancelHoldsLateItems() throws Exception {
		Qable a = item("a", null);
		Q down = chain(1, a, item("b", null));
		down.order(0);
		waitFor("the spare item", 5000, () -> down.size() == 1);

		assertTrue(down.delete(a));
		waitFor("its replacement", 5000, () -> down.size() == 1 && !down.contains(a));

		down.order(3);
		waitFor("the held item", 5000, () -> delivered.size() == 1);
		down.cancel();
		assertTrue(down.isDone());
		// Called directly, as an upstream hand-off would be; after cancel, neither the size nor
		// delivered may change.
		down.onFetched(item("late", null));
		assertEquals(1, down.size());
		assertEquals(1, delivered.size());
	}

	@Test
	public void aFailureWithNoUpstreamStillCallsBackAndOwesItOnce() throws Exception {
		Q alone = new Q("alone", 0);
		alone.add(item("a", "alone"));
		alone.setListener(q -> delivered.add(q));

		alone.order(1);

		waitFor("the error callback", 5000, () -> failed.size() == 1);
		// With no upstream, the failed item isn't replaced, so the order must still read one.
		assertEquals(1, alone.getOrder());
	}
}
