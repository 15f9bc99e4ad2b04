/*
 * Stand-in for the ad SDK's Ad (com.google.ads): just the members the app calls. It serves no ad.
 */
package com.google.ads;

public interface Ad {
	void loadAd(AdRequest request);

	void stopLoading();
}
