/*
 * Stand-in for the Google Mobile Ads banner sizes: the four that AppActivity chooses from.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize LEADERBOARD = new AdSize();
	public static final AdSize LARGE_BANNER = new AdSize();
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
