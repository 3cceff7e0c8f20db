// Stand-in for Google Play services' ad listener (an ad service is not rebuilt): only what WebGame uses.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {}
}
