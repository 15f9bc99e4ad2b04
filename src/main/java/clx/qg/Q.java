/*
 * Q is one stage in a chain of lists that pass Qable items downstream on demand. after() links a
 * stage to the stage above it and registers itself as that stage's listener, so items arrive
 * through onFetched. order(n) adds n to the Order count of items owed downstream, hands over items
 * it already holds and asks upstream to refill toward mLine. Each handover removes the item,
 * lowers the count and runs the item's onFetchFrom on its own thread. The item is then passed on,
 * or the count is restored.
 */
package clx.qg;

import clx.L;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Q extends ArrayList<Qable> implements FetchListener {

	private static final long serialVersionUID = -2195182924299926096L;
	protected Order mOrder = new Order();
	Q mUpStream;
	protected FetchListener mListener;
	String mName;
	int mLine;
	Runnable mInterface;

	public Q(String name, int line) {
		mName = name;
		mLine = line;
	}
	
	public void setInterface(Runnable itf) {
		mInterface = itf;
	}

	public Q after(Q upStream) {
		mUpStream = upStream;
		if (mUpStream != null) {
			mUpStream.setListener(this);
		}
		return this;
	}
	

	public void setListener(FetchListener listener) {
		mListener = listener;
	}

	public void cancel() {
		mOrder.reset();
	}

	public boolean isDone() {
		return mOrder.hasNone();
	}
	
	public boolean order(int number) {
		boolean result = false;
		if (number >= 0) {
			if (!mOrder.hasMore()) {
				mOrder.add(number);
				int canPush = Math.min(size(), number);
				for (int i = 0; i < canPush; i++) {
					if (mOrder.hasMore()) {
						synchronized (this) {
							pushToDownStream(get(0));
						}
					}
				}
				if (mUpStream != null) {
					int order = mOrder.value();
					int size = size();
					int uso = mUpStream.getOrder();
					int needFetch = (mLine - size + order - uso);
					if(needFetch>0) {
						mUpStream.order(needFetch);
					}
				} else {
					if(mInterface!=null) {
						mInterface.run();
					}
				}
				result = true;
			} else {
				mOrder.add(number);
				if (mUpStream != null) {
					mUpStream.order(number);
				} else {
					if(mInterface!=null) {
						mInterface.run();
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * The count is lowered before the fetch thread starts, so while a slow fetch runs, the order
	 * loop and onFetched see that slot as filled.
	 */
	protected void pushToDownStream(final Qable qable) {
		if (mListener != null) {
			synchronized (this) {
				remove(qable);
			}
			mOrder.countDown();
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean ok = qable.onFetchFrom(Q.this);
						if (ok) {
							synchronized (mListener) {
								mListener.onFetched(qable);
							}
						} else {
							// A failed fetch restores the count and asks upstream, if any, for one
							// replacement.
							mOrder.countUp();
							if (mUpStream != null) {
								mUpStream.order(1);
							}
							try {
								qable.onFetchErrorFrom(Q.this);
							} catch (Throwable e) {
							}
						}
					} catch (Throwable e) {
						mOrder.countUp();
						if (mUpStream != null) {
							mUpStream.order(1);
						}
						e.printStackTrace();
						try {
							qable.onFetchErrorFrom(Q.this);
						} catch (Throwable ee) {
						}
					}
				}
			});
			th.setName(mName + "/" + qable);
			th.start();
		}
	}

	public boolean delete(Qable qable) {
		boolean ok;
		synchronized (this) {
			ok = remove(qable);
		}
		if (ok ) {
			if(mUpStream != null) {
				mUpStream.order(1);
			}
		}
		return ok;
	}

	public String toString() {
		return mName + "[" + this.size() + "]";
	}

	public int getOrder() {
		return mOrder.value();
	}

	public synchronized boolean add(Qable qable) {
		qable.setQ(this);
		return super.add(qable);
	}

	@Override
	public void onFetched(Qable qable) {
		add(qable);
		if (mOrder.hasMore()) {
			pushToDownStream(qable);
		}
		L.d(mName + ":" + size());
	}

	/**
	 * Atomic count of items owed downstream, shared by order calls and fetch threads; hasNone()
	 * treats any value at or below zero as done.
	 */
	public class Order {
		AtomicInteger count;
		{
			count = new AtomicInteger(0);
		}

		public void countDown() {
			count.decrementAndGet();
		}

		public void reset() {
			count.set(0);
		}

		public void countUp() {
			count.incrementAndGet();
		}

		public void add(int num) {
			count.addAndGet(num);
		}

		public boolean hasMore() {
			return count.get() > 0;
		}

		public boolean hasNone() {
			return count.get() <= 0;
		}

		public int value() {
			return count.get();
		}

		public String toString() {
			return count + "";
		}
	}
}
