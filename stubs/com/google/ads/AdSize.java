/*
 * Stand-in for the ad SDK's AdSize (com.google.ads): the banner size the app asks for.
 */
package com.google.ads;

public class AdSize {
	/**
	 * Carries no width or height, unlike the SDK's BANNER, which is 320x50.
	 */
	public static final AdSize BANNER = new AdSize();
}
