/*
 * Stand-in for the ad SDK's AdView (com.google.ads): an empty view that takes requests, serves no
 * ad and calls no listener back, so nothing is fetched and no retry loop starts.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	/**
	 * size and adUnitId are ignored here; the SDK's AdView uses them to size the banner and choose
	 * its ads.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** The empty banner takes the width it is given and no height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	public void loadAd(AdRequest request) {
	}

	@Override
	public void stopLoading() {
	}
}
