/*
 * Shows fetched pictures in a grid and drives their fetching through PF.READY. The button, or a
 * list shorter than six, calls fetch, which sets the fetching flag and then asks PF.READY on a
 * background thread for the count from calNumber. Each delivered picture arrives in onFetched, is
 * posted to the main thread, is appended to the shared static pictureItems list and is shown
 * through the LazyAdapter that wraps that list. Fetching ends when PF.READY reports done, when the
 * order call returns false, or on cancel, and the static onFetching flag decides whether the
 * button starts or cancels. While this activity is the PF.SRC grabber listener, PF.SRC progress
 * text reaches the button through onMessage.
 */
package com.ns.pf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import clx.qg.FetchListener;
import clx.qg.Qable;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PictureListActivity extends Activity implements FetchListener, PRGrabber.GrabberListener {

    /**
     * Static, so loaded and fetched pictures outlive a recreated activity. The adapter, the item
     * click handler and the save on exit all read this same list.
     */
    public static List<PictureResult> pictureItems;

    private Button button;

    /**
     * Static flag read by the button: true makes a click cancel, false makes it fetch. It is
     * cleared on the main thread when a fetch ends or is cancelled.
     */
    private static boolean onFetching = false;

    private static String GET_MORE = "Press ME to load";
    private static String CANCELED = "Canceled, press ME again to load";
    private static String LOADING = "Loading...";

    private TextView categoryBrief;

    private GridView contentView;

    private MenuItem menuClear;

    private MenuItem menuSettings;

    private MenuItem menuExit;

    /**
     * True while the progress dialog with id 0 is shown, so onFetched removes it only once.
     */
    private boolean dialogOpened;

    private Handler myHandler = new Handler();

    private LazyAdapter pia;

    private SharedPreferences prefs;

    /**
     * List size at the last automatic scroll. onFetchingEnded scrolls only when the size differs,
     * and a scroll state change resets this to 0 so the next end scrolls again.
     */
    protected int oldSize;

    private AdView adView;

    private long start;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start time for the timing log written at the end of onCreate.
        start = System.currentTimeMillis();

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        PF.SCN_WIDTH = disp.getWidth();
        PF.SCN_HEIGHT = disp.getHeight();

        // A screen wider than it is high counts as landscape and gets that column count.
        if (PF.SCN_WIDTH > PF.SCN_HEIGHT) {
            PF.COLUMN_OF_LIST = PF.COLUMN_LANDSCAPE;
        } else {
            PF.COLUMN_OF_LIST = PF.COLUMN_PORTRAIT;
        }

        // Each thumbnail gets an equal share of the screen width; for example, 480 pixels over 3
        // columns gives 160.
        PF.PI_WIDTH = (int) (PF.SCN_WIDTH / PF.COLUMN_OF_LIST);
        // The window feature must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        try {
            // The preferences file name includes the app version name, so each new version starts
            // with a fresh file and onResume sees firstrun as true again. If the lookup fails,
            // prefs stays null and the first-run step is skipped.
            prefs = getSharedPreferences(
                    "com.ns.pf." + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName,
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initAd();
        
        this.button = (Button) this.findViewById(R.id.fetchButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onFetching) {
                    cancelFetch();
                } else {
                    fetch();
                }
            }
        });

        // The saved list is loaded only once per process; later creations reuse the static list.
        // The loaded list is cleared after it is copied.
        if (pictureItems == null) {
            pictureItems = new ArrayList<PictureResult>();
            List<PictureResult> list = PF.loadList(PF.DISPLAY_LIST);
            if (list != null) {
                pictureItems.addAll(list);
                list.clear();
            }
        }

        contentView = (GridView) findViewById(R.id.list);
        contentView.setNumColumns(PF.COLUMN_OF_LIST);

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter position matches pictureItems because the adapter wraps
                // this same list.
                PictureResult pr = pictureItems.get(position);
                if (pr != null) {
                    PF.CACHED_PR = pr;
                    PictureListActivity.this.startActivity(new Intent(PictureListActivity.this,
                            PictureViewActivity.class));
                }
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reset so the next completed fetch scrolls the grid even when no picture was
                // added.
                oldSize = 0;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        categoryBrief = (TextView) findViewById(R.id.categoryBrief);

        categoryBrief.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                PictureListActivity.this.startActivity(new Intent(PictureListActivity.this, CategoryActivity.class));
            }

        });

        // The adapter wraps pictureItems itself, so changes to that list show after
        // notifyDataSetChanged.
        pia = new LazyAdapter(this, pictureItems);
        contentView.setAdapter(pia);
        // Registers for delivered pictures before any fetch is started below.
        PF.READY.setListener(this);

        // Fills the screen at start when fewer than six pictures are held.
        if (pictureItems.size() < 6) {
            fetch();
        }

        PF.logTime(start, "PictureListActivity onCreate()");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Id 0 is the cancelable progress dialog that onFetchingStarted shows when the grid is
        // empty.
        case 0: {
            dialog = ProgressDialog.show(PictureListActivity.this, "", "Loading pictures, please wait...", true);
            dialog.setCancelable(true);
            break;
        }
        }
        return dialog;
    }

    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {

    }

    protected void cancelFetch() {
        // Stops the ready queue first, then resets the flag and the button text on the main
        // thread.
        PF.READY.cancel();
        onFetchingCanceled();
    }

    public void fetch() {
        // Runs on the caller's thread, so the flag is set and the dialog is shown before the order
        // starts. A false result from order ends fetching at once; otherwise the end comes from
        // onFetched once PF.READY is done.
        onFetchingStarted();
        new Thread(new Runnable() {
            public void run() {
                boolean ok = PF.READY.order(calNumber());
                if (!ok) {
                    onFetchingEnded();
                }
            }
        }).start();
    }

    protected int calNumber() {
        // Adds one when the list holds an odd count: with 7 pictures it asks for PF.FETCH_NUMBER +
        // 1, with 6 it asks for PF.FETCH_NUMBER.
        return PF.FETCH_NUMBER + pictureItems.size() % 2;
    }

    private void initAd() {
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        adView.setAdListener(new AdListener() {
            public void onPresentScreen(Ad ad) {
                Log.d("AD", "onPresentScreen");
            }

            public void onLeaveApplication(Ad ad) {
                Log.d("AD", "onLeaveApplication");
            }

            public void onDismissScreen(Ad ad) {
                Log.d("AD", "onDismissScreen");
            }

            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                Log.d("AD", "onFailedToReceiveAd");
                // When no ad arrives, the banner retries with a new request that uses the category
                // keywords if the search parameters give any.
                ad.stopLoading();

                Set<String> wordSet = PF.getSP().getCategoryStringArray(2);

                AdRequest req = new AdRequest();
                if (wordSet != null) {
                    req.setKeywords(wordSet);
                }
                ad.loadAd(req);
            }

            public void onReceiveAd(Ad ad) {
                Log.d("AD", "onReceiveAd");
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        // Index 0 puts the banner before the other children of the main layout.
        layout.addView(adView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void loadAd() {
        Set<String> wordSet = PF.getSP().getCategoryStringArray(2);

        AdRequest req = new AdRequest();
        if (wordSet != null) {
            req.setKeywords(wordSet);
        }
        adView.loadAd(req);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once per preferences file, and so once per app version: it restores the default
        // search parameters and records that the first run is done.
        if (prefs != null && prefs.getBoolean("firstrun", true)) {

            PF.getSP().restoreDefault();
            prefs.edit().putBoolean("firstrun", false).commit();
        }

        categoryBrief.setText(SearchParameters.getInstance().getDisplayedCategory());

        // Reloads the banner on each resume with the current category keywords.
        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        menuClear = menu.add(0, Menu.FIRST + 0, Menu.NONE, "Clear");
        menuClear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                cleanScreen();
                return false;
            }
        });

        menuSettings = menu.add(0, Menu.FIRST + 1, Menu.NONE, "Settings");
        menuSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(PictureListActivity.this, SettingsActivity.class);
                startActivity(intent);
                return false;
            }
        });

        menuExit = menu.add(0, Menu.FIRST + 2, Menu.NONE, "Exit");

        menuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                confirmExit(null);
                return false;
            }
        });
        return res;
    }

    protected void cleanScreen() {
        // The list is copied first, so it can be emptied at once on the main thread while the
        // copies are disposed on a worker thread, which keeps file deletion off the UI thread.
        // removeAll matches items through PictureResult.equals.
        final List<PictureResult> toClean = new ArrayList<PictureResult>();
        toClean.addAll(pictureItems);
        pictureItems.removeAll(toClean);
        new Thread(new Runnable() {
            public void run() {
                for (PictureResult pr : toClean) {
                    try {
                        pr.dispose();
                    } catch (Throwable t) {
                        // Do nothing
                    }
                }
            }
        }).start();
        // The adapter's image cache is cleared as well, so no bitmap of a removed picture is shown
        // again.
        pia.imageLoader.clearCache();
        refreshView();
    }

    @Override
    public void onBackPressed() {
        // The normal back handling runs only after the user confirms the exit.
        confirmExit(new Runnable() {

            public void run() {
                PictureListActivity.super.onBackPressed();
            }
        });
    }

    private void confirmExit(final Runnable r) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Please confirm");
        alert.setMessage("Are you sure to exit this application?");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // On confirm, this finishes the activity, saves the displayed list, persists and
                // shuts down PF, then runs the caller's step. The menu passes null; Back passes
                // the default back handling.
                PictureListActivity.this.finish();
                PF.saveList(pictureItems, PF.DISPLAY_LIST, true, 6);
                PF.persist();
                PF.exit();
                if (r != null) {
                    r.run();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    public void refreshView() {
        // Posted so the adapter is notified on the main thread, where the handler was created,
        // whichever thread calls this.
        myHandler.post(new Runnable() {
            public void run() {
                pia.notifyDataSetChanged();
            }
        });

    }

    public void onFetchingStarted() {
        onFetching = true;
        // As the grabber listener, this activity gets PF.SRC progress text on the button through
        // onMessage until fetching ends or is cancelled.
        PF.SRC.setGrabberListener(this);
        PF.SRC.getMsgNotified();
        // The blocking dialog appears only when there is nothing to show yet.
        if (pictureItems.size() == 0) {
            showDialog(0);
            dialogOpened = true;
        }
    }

    public void onFetchingEnded() {
        // Unregistered at once so onMessage drops later messages; the UI changes are posted to the
        // main thread.
        PF.SRC.setGrabberListener(null);
        myHandler.post(new Runnable() {
            public void run() {
                onFetching = false;
                button.setText(GET_MORE);
                int newSize = pictureItems.size();
                if (newSize != oldSize) {
                    // Scrolls 100 pixels over 200 ms, and only when the size changed since the
                    // last scroll.
                    contentView.smoothScrollBy(100, 200);
                    oldSize = newSize;
                }
                System.gc();
            }

        });
    }

    public void onFetchingCanceled() {
        PF.SRC.setGrabberListener(null);
        myHandler.post(new Runnable() {
            public void run() {
                onFetching = false;
                button.setText(CANCELED);
            }
        });
    }

    public void onFetched(final Qable pr) {
        // Drops the picture's queue reference once it is handed over, so a later failed original
        // download no longer takes it out of a queue.
        pr.setQ(null);
        if (((PictureResult) pr).isDisposed()) {
            Log.d("Q", "Displayed a disposed picture");
        }
        // The list the grid reads and the dialog change on the main thread only.
        myHandler.post(new Runnable() {
            public void run() {
                // Appended at the end, so the grid positions of existing items keep matching the
                // list.
                pictureItems.add(pictureItems.size(), (PictureResult) pr);
                refreshView();
                // The last delivered picture of an order ends fetching.
                if (PF.READY.isDone()) {
                    onFetchingEnded();
                }
                if (dialogOpened) {
                    removeDialog(0);
                    dialogOpened = false;
                }
            }
        });
    }

    public void onMessage(final String msg) {
        myHandler.post(new Runnable() {
            public void run() {
                // Messages that arrive after fetching ended or was cancelled, when the listener
                // was cleared, are ignored.
                if (PF.SRC.getGrabberListener() != null && msg != null) {
                    button.setText(LOADING + msg);
                    Log.d("STATE", msg);
                }
            }
        });
    }

    public void onNoPictureFound(String category) {
        LogUtil.log("onNoPictureFound=" + category);
    }
}
