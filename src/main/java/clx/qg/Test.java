/*
 * Builds a five-stage chain under a Source that makes numbered items on demand, orders 25 from the
 * last stage and prints each item as it arrives. Source replaces order() with a plain count and
 * wakeup. Its own thread creates one item per owed unit and hands it to the stage below. Each
 * fetch sleeps a random few seconds, so items finish out of order.
 */
package clx.qg;

import clx.L;

import java.util.Random;

public class Test implements FetchListener {
	
	public static void main(String[] args) {
		L.DEBUG = false;
		new Test();
	}

	@Override
	public void onFetched(Qable q) {
		System.out.println("Fetched : " + q);
	}
	
	public Test() {
		class MyRunnable implements Runnable {
			FetchListener mListener;
			public void setListener(FetchListener fl) {
				mListener = fl;
			}
			
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					final int index = i;
					Qable qable = new Qable() {
						
						@Override
						public boolean onFetchFrom(Q q) {
							int x = new Random().nextInt(10);
							try {
								Thread.sleep(1000*x);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return true;
						}

						@Override
						public String toString() {
							return index + "";
						}

						@Override
						public void onFetchErrorFrom(Q q) {
						}

						@Override
						public void setQ(Q q) {
						}
					};
					mListener.onFetched(qable);
				}
			}
		}
		Source q1 = new Source("q1", 1);
		new Thread(q1).start();

		Q q2 = new Q("q2", 1).after(q1);
		Q q3 = new Q("q3", 1).after(q2);
		Q q4 = new Q("q4", 1).after(q3);
		Q q5 = new Q("q5", 1).after(q4);
		q5.setListener(this);
		
		// The first call finds q5 owing nothing, so each empty stage asks for one more than the
		// stage below: q4 21, q3 22, q2 23, q1 24. The second finds 20 owed, so 5 passes up every
		// stage unchanged, bringing q1 to 29 less what its thread has already made.
		q5.order(20);
		q5.order(5);

		System.out.println("" + q1 + q2 + q3);
	}

	class Source extends Q implements Runnable {
		public Source(String name, int line) {
			super(name, line);
		}

		private static final long serialVersionUID = -4039469805405510534L;
		
		/**
		 * Only counts and wakes the producer; Source keeps none of the items it makes.
		 */
		@Override
		public boolean order(int number) {
			mOrder.add(number);
			synchronized (this) {
				notify();
			}
			return true;
		}
 
		@Override
		public void run() {
			int i = 0;
			while(true) {
				// Sleeps only when nothing is owed; order() notifies it. The count is checked under the
				// lock, so an order that comes just before the wait is not missed.
				synchronized (this) {
					while(!mOrder.hasMore()) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				final int index = i;
				Qable qable = new Qable() {
					
					@Override
					public boolean onFetchFrom(Q q) {
						int x = new Random().nextInt(5);
						try {
							Thread.sleep(1000*x);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					public String toString() {
						return index + "";
					}

					@Override
					public void onFetchErrorFrom(Q q) {
					}

					@Override
					public void setQ(Q q) {
					}
				};
				mListener.onFetched(qable);
				i ++;
				// Lowered after the handoff, so one item is made per unit ordered.
				mOrder.countDown();
			}
		}
	}
}
