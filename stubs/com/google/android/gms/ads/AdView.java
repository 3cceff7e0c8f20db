// Stand-in for Google Play services' banner (an ad service is not rebuilt): a plain view that takes
// its request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context c, AttributeSet a) { super(c, a); }

	public void loadAd(AdRequest r) {}
}
