/*
 * Exposes native services to the page's JavaScript; WebGame registers it on the WebView under the
 * name "Score", so its public methods are called from script. Screen size is turned once into a
 * fixed-width logical viewport of 320 or 480 units, which is cached in the three size fields.
 * Preferences are kept as strings in the private "score" store. Sounds are asset files, each with
 * its own pool of MediaPlayer instances in mMap, and sndClear empties every pool when the activity
 * pauses or quits.
 */
package com.gs.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Score {
	WebGame  ctx=null;
	int avlHeight = 0;
	int winHeight = 0;
	int winWidth = 0;	
	View advView=null;	
	WebView www=null;
	/**
	 * Maps an asset path to its pool of players, one per channel that has been used. The pool sets
	 * are synchronized, but the map is only ever accessed through its own methods.
	 */
	Hashtable<String, Set<MediaPlayer>> mMap = new Hashtable<String, Set<MediaPlayer>>();
	
	public Score(WebGame _c, View adv, WebView web) {ctx=_c; www=web; advView=adv;}
	
	void checkHeight() {
		// Computes the sizes only once; a zero avlHeight means nothing has been computed yet, so a
		// failed attempt is retried on the next call.
		if( avlHeight != 0 ) return;
		try {
			DisplayMetrics dm =ctx.getResources().getDisplayMetrics(); 
			int	winReal = dm.heightPixels;
			int winW = dm.widthPixels;			
			if( winReal == 0 || winW == 0 ) return;										
			// Example, 720x1280 portrait at density 2: winWidth=320, winHeight=320*1280/720=568,
			// ah=100 px, avlHeight=(1280-100)*320/720=524.
			winWidth = winReal < winW ? 480 : 320;
			winHeight = winWidth * winReal / winW;			
			// Takes 50 dp off the height, converted to pixels, before scaling it to logical units.
			int ah = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ctx.getResources().getDisplayMetrics());															
			avlHeight = (winReal-ah) * winWidth / winW;
		} catch( Throwable e ) {}		
	}	
    
	public void doFullScrAd() {
		ctx.runOnUiThread (new Runnable() { @Override public void run() {
			try { if( ctx.fullScrAd == null )	{
						Log.d(getClass().getPackage().getName(), "No full screen ad");					}
				else if( !ctx.fullScrAd.isLoaded() )	{
						Log.d(getClass().getPackage().getName(), "Full screen ad is not loaded");			}
				else if( ctx.fullScrAd !=null && ctx.fullScrAd.isLoaded() ) ctx.fullScrAd.show();			
			} catch(Exception e)	{
				Log.d(getClass().getPackage().getName(), "adMob full screen error", e);			}			
			}});	
	}

	public long ticks() { return System.nanoTime(); }		
  
	public void Trace(String msg) {
		Log.d( getClass().getPackage().getName(), msg );
	}
      
	public String getProp(String name) {
		SharedPreferences prefs = ctx.getSharedPreferences("score", Context.MODE_PRIVATE);		
		return prefs.getString(name, "");
	}    
	public void  Alert( String msg ) {
		new AlertDialog.Builder(ctx)
		.setTitle("Dialog")
		.setMessage(msg)			    		    
		.setPositiveButton(android.R.string.ok, null)
		.create().show();
	}
  
	public int WinHeight() {
		checkHeight();
		// These fallbacks are used when the metrics report zero or the computation threw.
		if(winHeight==0) return 483;	
		else return winHeight;
	}
	
	public int NoResize() {
		// Returns 1 when the platform API level is below JELLY_BEAN_MR1, otherwise 0.
		boolean beforeJellyBeanMr1 = Integer.parseInt(Build.VERSION.SDK ) < Build.VERSION_CODES.JELLY_BEAN_MR1;		
		return beforeJellyBeanMr1 ? 1 : 0;
	}
	
	public int WinWidth() {
		checkHeight();
		if(winWidth==0) return 320;	
		else return winWidth;
	}
	
	public int ClientHeight() {
		checkHeight();
		if(avlHeight==0) return 433;	
		else return avlHeight;
	}  
  
	public void setProp(String name, String val) {
		SharedPreferences prefs = ctx.getSharedPreferences("score", Context.MODE_PRIVATE);		
        SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(name, val);
        // commit writes synchronously, so the value is stored before the call returns.
        editor.commit();
	}
  
	public boolean isBackProc() {
		return ctx.isBackground;
	}
    	
	boolean tryUrl(String u) {
		boolean rt=false;
		try {
			Intent mkt = new Intent( Intent.ACTION_VIEW, Uri.parse(u ));    						
			// Starts the activity only when some activity resolves the intent, so the caller can
			// try the next URL in turn.
			if( mkt != null && ctx.getPackageManager().resolveActivity(mkt, 0) != null ) { 
				ctx.startActivity(mkt);    							
				rt = true;				
			}
		} catch (Throwable e) {}		
		return rt;
	}
  
	public void MoreGames() {
		String pkg = ctx.getPackageName();
		String[] pel = pkg.split("\\.");		
		// Uses the second package segment as the publisher name, unless it is a substring of
		// "gsg", in which case it uses SamplePub.
		String s="gsg".indexOf(pel[1]) >=0 ? "SamplePub" : pel[1];
		System.out.println( pel.length );
		String ggl = "market://search?q=pub:" + s;
		String amz = "http://www.amazon.com/gp/mas/dl/android?p=" + pkg+"&showAll=1";
		String bn = "http://www.barnesandnoble.com/c/"+s;
		// Tries the market search first, then the web store pages, and stops at the first URL that
		// opens.
		if( tryUrl(ggl) ) return;
		if( tryUrl(amz) ) return;
		tryUrl(bn);
	}  
  
	public void Quit() {	 		
		sndClear(); ctx.finish();
	}
	
	public String PkgName() {
		return ctx.getPackageName();
	}	
	
	public void sndClear() {				
		for( Set<MediaPlayer> i : mMap.values() ) {			
			for( MediaPlayer mp : i ) {	
				// stop and release are guarded separately, so a player that fails to stop is still
				// released.
				try {mp.stop();} catch (Throwable e) {} try {mp.release();} catch (Throwable e) {} 
			}
		}
		mMap.clear();
	}

	public void sndStop(String fn) {				
		if( !mMap.containsKey(fn) ) return;
		for( MediaPlayer mp : mMap.get(fn) ) {	
			try {mp.stop();} catch (Throwable e) {} try {mp.release();} catch (Throwable e) {} 
		}		
		mMap.remove(fn);
	}
	
	public void sndPlay(String fn, String shn) {			
		try {
			// Refuses to start sounds while paused, because onPause has just cleared every pool.
			if( ctx.isBackground ) return;						
			if( ! mMap.containsKey(fn) )
				mMap.put(fn, Collections.synchronizedSet(new HashSet<MediaPlayer>()) );
			MediaPlayer mp=null;		
			Set<MediaPlayer> mv = mMap.get(fn);
			// shn is a channel count. For example, "3" allows up to three overlapping copies of
			// the sound, and a negative value loops it, with max(1, chn) keeping one player.
			int chn = Integer.parseInt(shn);
			// Reuses the first idle player; a new one is created only when every existing one is
			// busy.
			for( MediaPlayer m : mv ) if( !m.isPlaying() ) { mp=m; break; } 
			if( mp == null ) { 
				if( mv.size() >= Math.max(1, chn) ) return; // too many
				mp = new MediaPlayer();
				AssetFileDescriptor fd = ctx.getAssets().openFd(fn);				
				mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {	@Override
					public void onCompletion(MediaPlayer mp) {
					}});				
				mp.setAudioStreamType( AudioManager.STREAM_MUSIC );
				try { mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()); } finally { fd.close(); }
				// A player that fails to prepare is released and never added to the pool, and the
				// outer catch logs the error.
				try { mp.prepare(); } catch (Throwable e) { mp.release(); throw e; }
				mv.add(mp);												
			}				
			// Rewinds a reused player so that it plays from the start.
			mp.seekTo(0);
			if( chn < 0 ) mp.setLooping(true);
			mp.start();
		} catch (Throwable e) { e.printStackTrace(); }
	}	
}
