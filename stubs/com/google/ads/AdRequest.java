/*
 * Stand-in for the ad SDK's AdRequest (com.google.ads): holds the keywords the app sets.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {
	/**
	 * Only NO_FILL here; the SDK's ErrorCode also has INVALID_REQUEST, NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	private Set<String> keywords;

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
