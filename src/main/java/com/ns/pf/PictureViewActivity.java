/*
 * Shows one cached picture full screen, with share, save and set-as buttons, a banner ad and
 * status messages. onCreate wires the views, then loadImage reads PF.CACHED_PR on a background
 * thread, decodes its large bitmap and posts the display step to the main thread through mHandler.
 * That display step registers the activity as a PictureListener on the picture, so download
 * progress and completion callbacks are posted back through mHandler, and a completed download
 * triggers a fresh loadImage. A single tap on the loaded image toggles both auto-hide bars, and
 * the listener registration is dropped on Back and in onDestroy.
 */
package com.ns.pf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import clx.lib.AutoHideLayout;
import clx.lib.MsgBox;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.Set;

public class PictureViewActivity extends Activity implements PictureListener {
	private ImageViewTouch mImageView;// image
	private MsgBox msgBox;// message box
	private AutoHideLayout bottomBar;// bottom bar
	private TextView mDesc;// picture description
	private ImageView mShare;// share button
	private ImageView mSave;// save button
	private ImageView mSetas;// set as button
	/**
	 * Stays null until the background thread in loadImage assigns it, and the button handlers
	 * return early while it is null; it is written on that thread and read on the main thread.
	 */
	private PictureResult pr = null;
	private Handler mHandler = new Handler();// main thread handler
	private AutoHideLayout topBar;// top bar
	/**
	 * Set on the image only after a successful load, so taps do nothing while the placeholder
	 * picture is shown.
	 */
	private Runnable mSingleTapped;
	/**
	 * Last Uri built by getUri, reused while the same path is asked for again.
	 */
	private Uri uri;
	private AdView adView;// advertising view

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pf);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initAd();
		msgBox = (MsgBox) findViewById(R.id.msgBox);
		mImageView = (ImageViewTouch) findViewById(R.id.pic);
		bottomBar = (AutoHideLayout) findViewById(R.id.bottombar);
		topBar = (AutoHideLayout) findViewById(R.id.topbar);
		mDesc = (TextView) findViewById(R.id.desc);
		mShare = (ImageView) findViewById(R.id.share);
		mShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to act on until loadImage has the picture.
				if (pr == null) {
					return;
				}
				final String path = PF.SAVE_PATH + pr.getThName() + ".jpg";
				// The picture is first copied to the save folder without a toast; on success the
				// copy is shared, otherwise the cached bitmap file is shared directly.
				if (save(false)) {
					try {
						startActivity(new Intent()
								.setAction(Intent.ACTION_SEND)
								.putExtra(Intent.EXTRA_STREAM, getUri(path))
								.setType("image/*"));
					} catch (Throwable e) {
						PF.showToast("Share picture error:" + e.getMessage());
					}
				} else {
					try {
						startActivity(new Intent()
								.setAction(Intent.ACTION_SEND)
								.putExtra(
										Intent.EXTRA_STREAM,
										getUri(pr.getBitmapPath()))
								.setType("image/*"));
					} catch (Throwable e) {
						PF.showToast("Share picture error:" + e.getMessage());
					}
				}
			}
		});
		mSave = (ImageView) findViewById(R.id.save);
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pr == null) {
					return;
				}
				final String path = PF.SAVE_PATH + pr.getThName() + ".jpg";
				// A null result from Util.copy is treated as success, and any other value is shown
				// as the error text.
				final String msg = Util.copy(pr.getBitmapPath(), path);
				if (msg != null) {
					PF.showToast("Save picture error:" + msg);
				} else {
					PF.showToast("Picture saved to \"" + path + "\"");
				}
			}
		});
		mSetas = (ImageView) findViewById(R.id.setas);
		mSetas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pr == null) {
					return;
				}
				try {
					// ACTION_ATTACH_DATA lets the system offer targets that take an image, such as
					// setting it as wallpaper.
					startActivity(new Intent()
							.setAction(Intent.ACTION_ATTACH_DATA)
							.setDataAndType(getUri(pr.getBitmapPath()),
									"image/*"));
				} catch (Throwable e) {
					PF.showToast("Set picture error:" + e.getMessage());
				}
			}
		});
		mSingleTapped = new Runnable() {
			public void run() {
				// Only topBar's state is checked, and both bars follow it, so they show and hide
				// together.
				if (topBar.isShowing()) {
					topBar.hide();
					bottomBar.hide();
				} else {
					topBar.show();
					bottomBar.show();
				}
			}
		};
		// Shown before the asynchronous load starts, so it stays visible until the decoded picture
		// is posted.
		showMsg("Loading image");
		loadImage();
	}

	// save picture
	private boolean save(boolean showToast) {
		boolean result = false;
		final String path = PF.SAVE_PATH + pr.getThName() + ".jpg";
		final String msg = Util.copy(pr.getBitmapPath(), path);
		if (msg != null) {
			if (showToast) {
				PF.showToast("Save picture error:" + msg);
			}
		} else {
			if (showToast) {
				PF.showToast("Picture saved to \"" + path + "\"");
			}
			result = true;
		}
		return result;
	}

	public Uri getUri(String path) {
		// The cache is rebuilt whenever the path differs, for example share asks for the saved
		// copy and set-as for the cached file, so alternating between them rebuilds it each time.
		if (uri == null || !path.equals(uri.getPath())) {
			uri = Uri.fromFile(new File(path));
			LogUtil.log("" + uri);
		}
		return uri;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// add ad view to UI
	private void initAd() {
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		adView.setAdListener(new AdListener() {
			@Override
			public void onDismissScreen(Ad ad) {
				Log.d("AD", "onDismissScreen");
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				Log.d("AD", "onFailedToReceiveAd");
				// On failure the load is stopped and retried at once with up to two enabled
				// category keywords; the keywords are left off when no category is enabled,
				// because the lookup then returns null.
				ad.stopLoading();
				Set<String> keywords = PF.getSP().getCategoryStringArray(2);
				AdRequest req = new AdRequest();
				if (keywords != null) {
					req.setKeywords(keywords);
				}
				ad.loadAd(req);
			}

			@Override
			public void onLeaveApplication(Ad ad) {
				Log.d("AD", "onLeaveApplication");
			}

			@Override
			public void onPresentScreen(Ad ad) {
				Log.d("AD", "onPresentScreen");
			}

			@Override
			public void onReceiveAd(Ad ad) {
				Log.d("AD", "onReceiveAd");
			}
		});
		// Add the adView to the view hierarchy
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		// Index 0 places the ad above the other children of the main layout.
		layout.addView(adView, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	// load ad
	public void loadAd() {
		// Same request as the failure retry in initAd; called from onResume, so each return to the
		// screen asks for an ad.
		Set<String> keywords = PF.getSP().getCategoryStringArray(2);
		AdRequest req = new AdRequest();
		if (keywords != null) {
			req.setKeywords(keywords);
		}
		adView.loadAd(req);
	}

	// app resume
	@Override
	public void onResume() {
		super.onResume();
		loadAd();
	}

	// load image
	public void loadImage() {
		// Decoding runs off the main thread, and every view change is posted through mHandler
		// because views may only be touched on the main thread.
		new Thread(new Runnable() {
			public void run() {
				pr = PF.CACHED_PR;
				// When no picture is cached nothing is posted, and the "Loading image" message
				// stays on screen.
				if (pr != null) {
					final Bitmap bm = PF.getLargeBitmap(pr.getBitmapPath());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A null bitmap means decoding failed, so the placeholder is shown and
							// tap handling is removed.
							if (pr != null && bm != null) {
								mImageView.setImageBitmapReset(bm, true);
								mImageView
										.startAnimation(AnimationUtils
												.loadAnimation(
														mImageView.getContext(),
														android.R.anim.fade_in));
								// center image
								mImageView.center(true, true);
								mDesc.setText(pr.getDesc());
								hideMsg();
								// One registration however often the picture reloads; it is undone in
								// onBackPressed and onDestroy.
								pr.removeListen(PictureViewActivity.this).addListener(PictureViewActivity.this);
								pr.notifyVisited();
								// hideMsg has already run, so only these three states bring a
								// message back; any other state leaves the box hidden.
								switch (pr.getState()) {
								case PictureResult.STATE_WT:
									showMsg("Waiting to download original picture");
									break;
								case PictureResult.STATE_TH:
									showMsg("Fail to download original picture");
									LogUtil.log("Failed picture:"
											+ pr.getDesc() + "\n"
											+ pr.getOrigPath() + "\n"
											+ pr.getOrigUrl());
									break;
								case PictureResult.STATE_DL:
									showMsg(pr.getMsg());
									break;
								}
								mImageView
										.setSingleTapAction(mSingleTapped);
							} else {
								mImageView.setImageResource(R.drawable.no_pic);
								showMsg("Error happened while loading picture");
								mImageView.setSingleTapAction(null);
							}
						}
					});
				}
			}
		}).start();

	}

	@Override
	// called when original picture of current picture is downloaded
	public void onOrigDownloaded() {
		// loadImage returns at once, so "Picture updated" shows until the background decode posts
		// its result, which hides or replaces it.
		mHandler.post(new Runnable() {
			public void run() {
				showMsg("Decoding picture...");
				PictureViewActivity.this.loadImage();
				showMsg("Picture updated");
			}
		});
	}

	@Override
	public void onOrigDownloadFailed(String errorMsg) {
		mHandler.post(new Runnable() {
			public void run() {
				showMsg("Fail to download original picture");
			}
		});
	}

	@Override
	public void onDownloadProgress(final PictureResult pictureResult,
			int percent, final String msg) {
		// The percent value is not used; showMsg ignores null or blank text, so the previous
		// message stays.
		mHandler.post(new Runnable() {
			public void run() {
				showMsg(msg);
			}
		});
	}

	@Override
	public void onVisited(PictureResult pictureResult) {
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			topBar.show();
			bottomBar.show();
			return super.onSingleTapConfirmed(e);
		}
	}

	@Override
	public void onBackPressed() {
		if (pr != null) {
			pr.removeListen(PictureViewActivity.this);
			// Disposal is posted on the image view with a 1000 ms delay, so it runs on the main
			// thread after the Back handling.
			mImageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mImageView.dispose();
				}
			}, 1000);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A viewer that is finished or recreated other than by Back stops hearing from its picture.
		if (pr != null) {
			pr.removeListen(this);
		}
		super.onDestroy();
	}

	// show message
	protected void showMsg(String msg) {
		if (msgBox != null) {
			// Null or blank text, such as "  ", which trims to "", leaves the current message
			// unchanged.
			if (msg != null && !msg.trim().equals("")) {
				msgBox.setMsg(msg);
			}
		}
	}

	// hide message
	protected void hideMsg() {
		if (msgBox != null) {
			msgBox.hide();
		}
	}
}
