/*
 * An activity that runs an HTML game from main.htm in the assets inside a WebView, with a Score
 * bridge for native calls. Layout, view and menu IDs are looked up by reflection from the app's R
 * classes; a subclass can override them through GetIDs and can turn on accelerometer input with
 * UseAccel. Sensor readings, menu choices and Back presses are passed to page script as
 * javascript: URLs. A banner ad and an optional interstitial are loaded when the matching
 * resources exist. onPause and onResume switch the sound pools, the isBackground flag and the
 * sensor registration.
 */
package com.gs.js;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;

public class WebGame extends Activity implements SensorEventListener {          	
	public final Context app=this;	
    public Score scr = null;
    public SensorManager mSensor=null;
    public Sensor mAccel=null;
	public WebView www = null;
	public boolean isBackground = false;
	public InterstitialAd fullScrAd = null;	
	
	public int idLayout=0,idWeb=0,idMenu=0,idAdView=0;
	   
	boolean defLandscape=false;
	
	public boolean UseAccel() { return false; }
	public int[] GetIDs() { return new int[3]; }
	
	/**
	 * Reads a static int field from a nested R class, such as R$id.web, by reflection, and returns
	 * 0 when the class or field does not exist or cannot be read.
	 */
	public int getField(String pkg, String c, String fld) {
		int rid = 0;
		try {
			Class<?> clR = Class.forName(pkg+"."+c);
			Field field = clR.getField(fld); 
			rid = (Integer)field.get(null);
		} catch (Throwable e) { }
		return rid;
	}     

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {        
    	String pkg = getPackageName();
    	idLayout = getField(pkg, "R$layout", "main");
    	idWeb = getField(pkg, "R$id", "web");    	    
    	idMenu = getField(pkg, "R$menu", "menu" );
    	idAdView = getField(pkg, "R$id", "ad" );
    	int []ids = GetIDs();
    	// Only nonzero entries from GetIDs override the IDs found by reflection; the default array
    	// of zeros changes nothing.
    	if( ids.length > 0 && ids[0] != 0 ) idLayout = ids[0];
    	if( ids.length > 1 && ids[1] != 0 ) idWeb = ids[1];
    	if( ids.length > 2 && ids[2] != 0 ) idMenu = ids[2];    	    	    	
        super.onCreate(savedInstanceState);
        setContentView(idLayout);
		www = (WebView) findViewById(idWeb);
		WebSettings web = www.getSettings();
		web.setJavaScriptEnabled(true);
		web.setNeedInitialFocus(false);
	    www.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    web.setSupportZoom(false);
	    web.setBuiltInZoomControls(false);		
	    // The sensor manager is set only when accelerometer use is on; onResume registers the
	    // listener when it is non-null.
	    if(UseAccel()) mSensor = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
	    WebViewDatabase wvdb = WebViewDatabase.getInstance(this);
		AdView adView = (AdView) findViewById(idAdView);
		// When no WebView database instance is available, the banner is hidden and Score is given
		// no ad view.
		if( adView != null && wvdb == null ) adView.setVisibility(View.GONE);		    			    
		scr = new Score( this, wvdb==null ? null : adView, www );
		www.addJavascriptInterface(scr, "Score");		
		// The starting orientation decides which accelerometer axes count as roll and pitch in
		// onSensorChanged.
		defLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		DisplayMetrics dm =getResources().getDisplayMetrics(); 
		int	winReal = dm.heightPixels;
		int winW = dm.widthPixels;
		int mW = winReal < winW ? 480 : 320;
		// Scales the page so that its 320 or 480 unit width fills the screen. For example, 720 px
		// wide in portrait gives 720*100/320 = 225 percent; screens at or below that width are
		// left unscaled.
		if( winW > mW ) www.setInitialScale(winW*100/mW);			
		www.setWebChromeClient(new WebChromeClient() {
			    @Override
			    public boolean onConsoleMessage(ConsoleMessage cm) {
			          // Passes page console output to the log under the package name, in the form
			          // source(line) : message.
			          String buf = cm.sourceId() +"("+ cm.lineNumber() + ") : " + cm.message();
			          Log.d(pkg, buf );
			          return true;
			        }
			    });	
		www.loadUrl("file:///android_asset/main.htm");
		// The banner loads only when Google Play services reports SUCCESS.
		if( adView != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == 
				ConnectionResult.SUCCESS )
			 adView.loadAd( new AdRequest.Builder().build() );
		// An interstitial is set up only when the app defines a string resource named
		// interstitial; its value is used as the ad unit ID.
		int intAdId = getField(pkg, "R$string", "interstitial");
		if( intAdId != 0 ) {
			fullScrAd = new InterstitialAd(this);
			fullScrAd.setAdUnitId(getString(intAdId));
			fullScrAd.setAdListener( new AdListener() {
				// Reloads after each close so that a loaded ad is ready for the next doFullScrAd
				// call.
				@Override public void onAdClosed() { fullScrAd.loadAd(new AdRequest.Builder().build()); } });
			fullScrAd.loadAd(new AdRequest.Builder().build());
		} // ad
	} // on create
    
    @Override
    protected void onResume() {    	
    	super.onResume();
    	isBackground=false;
    	// Registering only when mAccel is null avoids registering twice; onPause clears mAccel so
    	// that the next resume registers again.
    	if( mSensor != null && mAccel == null ) { 
    		mAccel = mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	mSensor.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_GAME);
    	}
    }
    
    @Override
    protected void onPause() {    	
    	// Sounds are cleared and isBackground is set before pausing, so later sndPlay calls return
    	// at once.
    	scr.sndClear();    	
    	isBackground=true;
    	super.onPause();
    	if( mSensor != null && mAccel != null ) {
    		mSensor.unregisterListener(this);
    		mAccel=null;
    	}
    }
    
    public void jScript( String js ) { www.loadUrl("javascript:"+js); }
    
    @Override	public void onAccuracyChanged(Sensor sensor, int accuracy) {}    
    @Override	public void onSensorChanged(SensorEvent e) {
    	@SuppressWarnings("deprecation")
		float r = e.values[defLandscape ? SensorManager.DATA_Y : SensorManager.DATA_X];
    	@SuppressWarnings("deprecation")
		float p = e.values[!defLandscape ? SensorManager.DATA_Y : SensorManager.DATA_X];    	
    	float f = e.values[SensorManager.DATA_Z];    	
    	www.loadUrl("javascript:Sensor("+r+","+p+","+f+")");    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean rt=true;
    	// With no menu resource, the page draws its own menu. The call toggles it, and returning
    	// false keeps the native menu from showing.
    	if( idMenu == 0 ) { menu.close(); 
    		www.loadUrl("javascript:$.help.menuToggle();");
    		rt=false;
    	} else {
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(idMenu, menu);
    	}
        return rt;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
        // Matches lower-cased substrings of the item title in order; a title that contains both
        // "help" and "score" only opens help.
        String t=item.getTitle().toString().toLowerCase();
        if( t.indexOf("help") >= 0 ) www.loadUrl("javascript:$.help.show()");
        else if( t.indexOf("score") >= 0 ) www.loadUrl("javascript:$.score.show('Score', 0);");
        else if( t.indexOf("more games") >= 0 ) scr.MoreGames();
        else if( t.indexOf("quit") >= 0 ) scr.Quit();
        return true;        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	// Without a native menu, Back goes to the page's menu handler and is consumed, so the
    	// activity is not closed by default.
    	if( idMenu == 0 && keyCode == KeyEvent.KEYCODE_BACK ) {
    		www.loadUrl("javascript:$.help.menuBack();");
    		return true;
    	} else return super.onKeyDown(keyCode, event);
    }    
}
