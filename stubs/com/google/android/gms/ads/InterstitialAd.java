// Stand-in for Google Play services' full screen ad (an ad service is not rebuilt): loadAd makes it
// loaded; show() logs, uses it up and tells the listener it was closed, as when the player closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	String adUnitId;
	AdListener listener;
	boolean loaded;

	public InterstitialAd(Context c) {}

	public void setAdUnitId(String id) { adUnitId = id; }

	public void setAdListener(AdListener l) { listener = l; }

	/**
	 * This marks the ad loaded at once, while the real ad loads in the background.
	 */
	public void loadAd(AdRequest r) { loaded = true; }

	public boolean isLoaded() { return loaded; }

	public void show() {
		Log.d("InterstitialAd", "shown " + adUnitId);
		loaded = false;
		if( listener != null ) listener.onAdClosed();
	}
}
