/*
 * Runs a background loop that, while orders are pending, requests a picture search page for the
 * current category and picture mode. It parses picture entries out of the HTML line by line and
 * hands new ones to mListener, counting down mOrder for each. order() queues a number and wakes
 * the thread; run() waits under this object's lock and then calls search(). Each failure
 * increments tried, and after three the connection is closed and the thread pauses up to 30
 * seconds. Mode and category changes save progress into hst and reload the search offset, and
 * status changes go to an optional GrabberListener as text.
 */
package com.ns.pf;

import clx.qg.Q;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

@SuppressWarnings("deprecation")
public class PRGrabber extends Q implements Runnable, ParameterChangeListener, PictureListener {
	protected HttpGet httpget;
	@SuppressWarnings("unused")
	private static final long serialVersionUID = -4039469805405510534L;
	private SearchParameters sp;
	private History hst;
	/**
	 * Number of consecutive failed attempts before search() stops retrying and waits for a
	 * reconnect.
	 */
	private static final int RETRY_TIME = 3;
	private int tried = 0;
	/**
	 * Last STA_ code; notifyMsg sets it and getMsgNotified turns it into a message.
	 */
	private int state;
	private final static int STA_CONNECTING = 0;
	private final static int STA_CONNECTED = 1;
	private final static int STA_FETCHING = 2;
	private final static int STA_RETRY = 3;
	private final static int STA_RECONNECT = 4;

	/**
	 * Set by w(); makes run() wait once even though orders remain.
	 */
	private boolean needWait;
	protected ClientConnectionManager cm;
	/**
	 * Checked during fetching and parsing so work on the old page stops; run() clears it and
	 * zeroes searchIndex, which makes search() reload progress from hst.
	 */
	private boolean reset;
	private GrabberListener listener;
	private String latestMsg;

	/**
	 * Search index of the last picture reported through onVisited; saved as progress when the mode
	 * or category changes.
	 */
	private int latestVisitedPictureIndex;
	/**
	 * Position of the "Next" marker in a line, or -1 until one is found; search() sets it to -1
	 * before each page.
	 */
	private int nextIndex;

	public PRGrabber(String name, int line) {
		super(name, line);
		this.sp = PF.getSP();
		this.hst = PF.getH();
		sp.addListener(this);
		this.pu = new PictureUtil();
	}

	/**
	 * Offset of the first result on the next requested page; 0 means progress must first be read
	 * from hst.
	 */
	protected int searchIndex = 0;
	private PictureUtil pu;

	@Override
	public boolean order(int number) {
		this.mOrder.add(number);
		// Wakes the loop in run() so the new order is served.
		n();
		return true;
	}

	@Override
	public void run() {
		while (true) {
			// Sleeps until order() or n() notifies; needWait forces one wait even while orders
			// remain. The check is made under the lock, so an order just before the wait is kept.
			synchronized (this) {
				if (mOrder.hasNone() || needWait) {
					needWait = false;
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (!PF.APP_RUNNING)
				return;
			if (reset) {
				reset = false;
				searchIndex = 0;
			}
			search();
		}
	}

	private void search() {
		try {
			// After three failures the connection is dropped and the thread waits up to 30
			// seconds, or until notified; the next call starts over with tried at 0.
			if (tried >= RETRY_TIME) {
				notifyMsg(STA_RECONNECT);
				tried = 0;
				closeConnection();
				synchronized (this) {
					try {
						this.wait(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (tried > 0) {
					notifyMsg(STA_RETRY);
				} else {
					notifyMsg(STA_CONNECTING);
				}
				long st = System.currentTimeMillis();

				String modeString = "";
				int mode = sp.getPictureMode();
				if (mode == SearchParameters.PICTURE_MODE_TALL) {
					modeString = "t";
				} else if (mode == SearchParameters.PICTURE_MODE_WIDE) {
					modeString = "w";
				}
				String categoryString = sp.getCategoryString();
				// Saved progress is only read when no offset is held, so a running offset is not
				// overwritten on every page.
				if (searchIndex == 0) {
					searchIndex = hst.readPrograss(mode, categoryString);
				}
				String searchString = "http://images.google.com/search?q="
						+ categoryString
						+ "&tbm=isch&hl=en&cr=&safe=images&tbs=isz:lt,islt:vga,iar:"
						+ modeString + "&biw=1920&bih=962&start=" + searchIndex;
				PF.logTime(st, "Loop prepare");
				try {
					try {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						// Connect timeout of 5 seconds; the read timeout comes from
						// PF.FETCH_TIMEOUT.
						HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(httpclient.getParams(), PF.FETCH_TIMEOUT);
						httpget = new HttpGet(searchString);

						cm = httpclient.getConnectionManager();
						HttpResponse response = httpclient.execute(httpget);

						notifyMsg(STA_CONNECTED);
						// Only 200 or 206 clears the failure count; any other status counts as a
						// failure, and the finally block still closes the connection.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
								|| response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
							tried = 0;
						} else {
							tried++;
							return;
						}
						HttpEntity entity = response.getEntity();
						if (reset) {
							return;
						}
						if (entity != null) {
							BufferedReader br = new BufferedReader(
									new InputStreamReader(entity.getContent()));

							String line;
							nextIndex = -1;
							while ((line = br.readLine()) != null) {
								notifyMsg(STA_FETCHING);
								// The returned offset grows by one per parsed entry, skipped ones
								// included: 20 in with three entries on a line gives 23.
								searchIndex = pu.parseGoogleResults(line,
										searchIndex);
								if (reset) {
									break;
								}
							}
							// no "Next" link on a page read to its end: start over from the first picture
							if (nextIndex == -1 && !reset) {
								// Restarts at 1 and clears the visited history for the category,
								// so its pictures can be offered again.
								searchIndex = 1;
								PF.getH()
										.clearVisitedByCategoryString(
												categoryString);
							}
							if (reset) {
								return;
							}

							System.gc();
						}
					} catch (Throwable e) {
						// Any error while fetching counts toward the retry limit.
						tried++;
					}
				} finally {
					closeConnection();
				}

			}
		} catch (Throwable t) {
			tried++;
		}

	}

	private void notifyMsg(int sta) {
		this.state = sta;
		getMsgNotified();

	}

	/**
	 * Also wakes a thread waiting on this object before reporting the state; states without a case
	 * send no message.
	 */
	public void getMsgNotified() {
		n();
		if (listener != null) {
			switch (state) {
			case STA_CONNECTING:
				listener.onMessage("connecting...");
				return;
			case STA_CONNECTED:
				listener.onMessage("connected");
				return;
			case STA_FETCHING:
				listener.onMessage("fetching pictures...");
				return;
			case STA_RETRY:
				listener.onMessage("Connect failed, retrying...");
				return;
			case STA_RECONNECT:
				listener.onMessage("reconnecting...");
				return;
			}
		}

	}

	/**
	 * Each step is caught separately, so a null httpget or cm before the first request only prints
	 * a trace and shutdown is still tried.
	 */
	private void closeConnection() {
		try {
			httpget.abort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cm.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Aborting first unblocks a pending read, so the loop notices the flag quickly.
	 */
	public void reset() {
		closeConnection();
		this.reset = true;
	}

	public void w() {
		this.needWait = true;
	}

	public void n() {
		synchronized (this) {
			try {
				notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class PictureUtil {
		String startSymbol = "/imgres?";
		String endSymbol = "\"";
		String thStartSymbol = "img src=\"";
		String thEndSymbol = "\"";
		String descStartSymbol = "<font face=arial_sans-serif size=-1>";
		String descEndSymbol = "<br>";
		String notFoundSymbol = "Next</span>";
		Hashtable<String, String> htmlToFilter = new Hashtable<String, String>();
		Hashtable<String, String> urlFilter = new Hashtable<String, String>();

		public PictureUtil() {
			htmlToFilter.put("<b>", "");
			htmlToFilter.put("</b>", "");
			urlFilter.put("&#39;", "%27");
		}

		/**
		 * Each pass finds the next result link, reads sz, w, h and imgurl from its query, then the
		 * thumbnail source and description that follow, cutting text past each part so the next
		 * pass finds the next entry.
		 */
		public int parseGoogleResults(String text, int startIndex) {
			if (text != null) {
				while (true) {
					String previousText = text;
					try {
						if (nextIndex == -1) {
							nextIndex = text.indexOf(notFoundSymbol);
						}
						int start, end;
						start = text.indexOf(startSymbol);
						if (start == -1) {
							break;
						}
						end = text.indexOf(endSymbol, start
								+ startSymbol.length());

						// the query parameters are read as properties, one per line
						String line = text.substring(start + startSymbol.length(),
								end).replace("&amp;", "\r\n");
						Properties p = new Properties();
						p.load(new ByteArrayInputStream(line.getBytes()));
						PictureResult ir = new PictureResult();
						// The sz value is multiplied by 1024 before being stored as the size.
						ir.setSearchIndex(startIndex++)
								.setSize(Long.parseLong(p.getProperty("sz")) * 1024)
								.setW(Integer.parseInt(p.getProperty("w")))
								.setH(Integer.parseInt(p.getProperty("h")));
						String url = p.getProperty("imgurl");
						for (String s : urlFilter.keySet()) {
							url = url.replace(s, urlFilter.get(s));
						}
						ir.setOrigUrl(url);
						// Same size and URL always give the same name.
						int hashcode = (ir.getSize() + ir.getOrigUrl()).hashCode();
						ir.setName(hashcode + "");

						text = text.substring(end);
						start = text.indexOf(thStartSymbol);
						end = text.indexOf(thEndSymbol, start
								+ thStartSymbol.length());
						String thurl = text.substring(start
								+ thStartSymbol.length(), end);
						ir.setThUrl(thurl);

						// A square picture counts as tall.
						if (ir.getW() > ir.getH()) {
							ir.setTall(false);
						} else {
							ir.setTall(true);
						}
						text = text.substring(end);
						start = text.indexOf(descStartSymbol);
						end = text.indexOf(descEndSymbol, start
								+ descStartSymbol.length());
						String desc = text.substring(start
								+ descStartSymbol.length(), end);
						ir.setDesc(Util.toPlaintString(desc));
						// The description is removed from text so it cannot match the next entry.
						text = text.substring(0, start) + text.substring(end);

						ir.addListener(PRGrabber.this);
						ir.setQ(PRGrabber.this);

						// Pictures already grabbed, already visited while history filtering is on,
						// or with a usable bitmap on disk are skipped; only the rest reach
						// mListener and count down an order.
						if (PF.alreadyGrabbed(ir)) {
							continue;
						}
						if (sp.isFilterHistory() && hst.isVisited(ir)) {
							continue;
						}
						if(PF.isBitmapOk(ir.getOrigPath())){
							ir.setState(PictureResult.STATE_OR);
							continue;
						}
						mListener.onFetched(ir);

						mOrder.countDown();
						if (reset) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// nothing of the text was consumed, so retrying would fail the same way
						if (text == previousText) {
							break;
						}
					}
				}
			}
			return startIndex;
		}
	}

	public String getLatestMsg() {
		return latestMsg;
	}

	@Override
	public void onPictureModeChanged(int oldPictureMode, int newPictureMode) {
		// Progress is stored under the old mode before the new mode's offset is loaded.
		String cat = sp.getCategoryString();
		hst.updatePrograss(oldPictureMode, cat, latestVisitedPictureIndex);
		searchIndex = hst.readPrograss(newPictureMode, cat);
	}

	@Override
	public void onCategoryChanged(String oldSortedSearchString,
			String newSortedSearchString) {
		// Unlike a mode change, this also aborts the current page and empties the buffer, since
		// pictures of the old category no longer apply.
		int mode = sp.getPictureMode();
		hst.updatePrograss(mode, oldSortedSearchString, latestVisitedPictureIndex);
		searchIndex = hst.readPrograss(mode, newSortedSearchString);
		reset();
		PF.clearBuffered();
	}

	@Override
	public void onDownloadProgress(PictureResult pictureResult, int percent,
			String msg) {
	}

	@Override
	public void onOrigDownloaded() {

	}

	@Override
	public void onOrigDownloadFailed(String errorMsg) {

	}

	@Override
	public void onVisited(PictureResult pictureResult) {
		// Progress is saved on every visit, so a later parameter change stores the latest index.
		this.latestVisitedPictureIndex = pictureResult.getSearchIndex();
		hst.addVisited(pictureResult);
		hst.updatePrograss(sp.getPictureMode(), sp.getCategoryString(),
				latestVisitedPictureIndex);
	}

	public void setGrabberListener(GrabberListener gl) {
		this.listener = gl;
	}

	public GrabberListener getGrabberListener() {
		return listener;
	}

	interface GrabberListener {
		public void onNoPictureFound(String category);

		public void onMessage(String msg);
	}
}
