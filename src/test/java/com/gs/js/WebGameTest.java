package com.gs.js;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebGameTest {
	/** A game that uses the accelerometer, as a subclass of WebGame says with UseAccel(). */
	public static class AccelGame extends WebGame {
		@Override public boolean UseAccel() { return true; }
	}

	@Before public void playersHaveLength() {
		// Each MediaPlayer's data source is answered with media of 1000 ms duration and no
		// preparation delay, so players built on assets count as known media.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static WebGame start() { return Robolectric.buildActivity(WebGame.class).setup().get(); }

	static String url(WebGame act) { return shadowOf(act.www).getLastLoadedUrl(); }

	/** Creates an AccelGame on a device with an accelerometer, then starts and resumes it. */
	static ActivityController<AccelGame> startAccel() {
		// Only create() runs here, so mSensor exists and can be shadowed before start().resume().
		// The listener check in the pause test shows that the resume after this setup registers
		// the activity.
		ActivityController<AccelGame> c = Robolectric.buildActivity(AccelGame.class).create();
		shadowOf(c.get().mSensor).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return c.start().resume();
	}

	@Test public void startOpensThePageWithScoreAndAds() {
		WebGame act = start();
		assertSame(act.findViewById(R.id.web), act.www);
		assertTrue(act.www.getSettings().getJavaScriptEnabled());
		ShadowWebView web = shadowOf(act.www);
		assertSame(act.scr, web.getJavascriptInterface("Score"));
		assertEquals("file:///android_asset/main.htm", web.getLastLoadedUrl());
		assertTrue(act.fullScrAd.isLoaded());
	}

	@Test public void pauseReleasesSoundsAndSensorUntilResume() {
		ActivityController<AccelGame> c = startAccel();
		AccelGame act = c.get();
		ShadowSensorManager sensors = shadowOf(act.mSensor);
		assertTrue(sensors.hasListener(act));
		act.scr.sndPlay("tap.wav", "1");
		Set<MediaPlayer> players = act.scr.mMap.get("tap.wav");
		c.pause();
		assertTrue(act.scr.isBackProc());
		assertFalse(sensors.hasListener(act));
		// Pausing must release every player already in the tap.wav pool, bringing each to the END
		// state.
		for( MediaPlayer mp : players ) assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		act.scr.sndPlay("tap.wav", "1");
		// While isBackProc() is true, sndPlay adds no entry for the file.
		assertTrue(act.scr.mMap.isEmpty());
		c.resume();
		assertFalse(act.scr.isBackProc());
		assertTrue(sensors.hasListener(act));
	}

	/** Tilts the device of a started AccelGame by x=1, y=2, z=3 and returns what the page got. */
	static String tilt() {
		AccelGame act = startAccel().get();
		// The event carries x=1, y=2, z=3 from the accelerometer the activity holds.
		shadowOf(act.mSensor).sendSensorEventToListeners(SensorEventBuilder.newBuilder(act.mAccel, new float[] {1, 2, 3}).build());
		return url(act);
	}

	@Test public void tiltHandsThePageTheAxesSwappedInLandscape() {
		assertEquals("javascript:Sensor(1.0,2.0,3.0)", tilt());
		// The new qualifier affects only activities built afterwards, which is why tilt() builds a
		// fresh one. In landscape the first two axes arrive swapped, giving 2.0,1.0,3.0.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals("javascript:Sensor(2.0,1.0,3.0)", tilt());
	}

	@Test public void menuAndBackGoToThePage() {
		WebGame act = start();
		// Returning false keeps the native menu from showing, while the page's own menu is still
		// toggled.
		assertFalse(act.onCreateOptionsMenu(new RoboMenu(act)));
		assertEquals("javascript:$.help.menuToggle();", url(act));
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:$.help.menuBack();", url(act));
		assertFalse(act.isFinishing());
		// Keys other than back fall through with false and send nothing, so the URL stays the one
		// from the back press.
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("javascript:$.help.menuBack();", url(act));
	}

	@Test public void optionsItemsAreMatchedByTitle() {
		WebGame act = start();
		// A market viewer is installed so that "More Games" has a store activity to start.
		installs(act, "market");
		act.onOptionsItemSelected(new RoboMenuItem(act).setTitle("Help"));
		assertEquals("javascript:$.help.show()", url(act));
		act.onOptionsItemSelected(new RoboMenuItem(act).setTitle("Score"));
		assertEquals("javascript:$.score.show('Score', 0);", url(act));
		act.onOptionsItemSelected(new RoboMenuItem(act).setTitle("More Games"));
		assertNotNull(shadowOf(act).getNextStartedActivity());
		assertFalse(act.isFinishing());
		act.onOptionsItemSelected(new RoboMenuItem(act).setTitle("Quit"));
		assertTrue(act.isFinishing());
	}

	@Test public void jScriptRunsInThePage() {
		WebGame act = start();
		act.jScript("go(1)");
		assertEquals("javascript:go(1)", url(act));
	}

	@Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void screenSizeIsInLogicalPixels() {
		Score scr = start().scr;
		// The asserted window is 320 by 568 logical pixels, not the 360 by 640 dp of the
		// qualifiers. The client height of 524 is smaller than the window height.
		assertEquals(320, scr.WinWidth());
		assertEquals(568, scr.WinHeight());
		assertEquals(524, scr.ClientHeight());
		assertEquals(0, scr.NoResize());
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(480, start().scr.WinWidth());
	}

	@Test public void propsAreSavedInScorePreferences() {
		WebGame act = start();
		act.scr.setProp("best", "12");
		assertEquals("12", act.scr.getProp("best"));
		assertEquals("12", act.getSharedPreferences("score", Context.MODE_PRIVATE).getString("best", null));
		// A key that was never set reads as the empty string, not null.
		assertEquals("", act.scr.getProp("never"));
	}

	@Test public void soundsPlayFromAPoolPerFile() {
		Score scr = start().scr;
		// Three plays with a limit of "2" leave a pool of exactly two players for the file, and
		// both are playing.
		for( int i = 0; i < 3; i++ ) scr.sndPlay("tap.wav", "2");
		List<MediaPlayer> tap = new ArrayList<>(scr.mMap.get("tap.wav"));
		assertEquals(2, tap.size());
		for( MediaPlayer mp : tap ) assertTrue(mp.isPlaying());
		scr.sndStop("tap.wav");
		assertFalse(scr.mMap.containsKey("tap.wav"));
		for( MediaPlayer mp : tap ) assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		// A count of "-1" makes the new player loop.
		scr.sndPlay("tap.wav", "-1");
		assertTrue(scr.mMap.get("tap.wav").iterator().next().isLooping());
		// 19 more players each open the asset once; Robolectric keeps one descriptor of its own
		// for each, so one left open by sndPlay would make it two.
		int fds = new File("/proc/self/fd").list().length;
		for( int i = 0; i < 20; i++ ) scr.sndPlay("tap.wav", "20");
		assertTrue(new File("/proc/self/fd").list().length - fds < 19 * 2);
		// A count that is not a number still creates the file's entry, but with no players and no
		// exception.
		scr.sndPlay("x.wav", "two");
		assertTrue(scr.mMap.get("x.wav").isEmpty());
	}

	@Test public void alertShowsADialog() {
		start().scr.Alert("Hello");
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test public void fullScreenAdIsShownThenLoadedAgain() {
		WebGame act = start();
		act.scr.doFullScrAd();
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		assertTrue(act.fullScrAd.isLoaded());
		act.fullScrAd = new InterstitialAd(act);
		// Neither a fresh, never-loaded ad nor a null ad is shown, which leaves the log count at
		// one.
		act.scr.doFullScrAd();
		act.fullScrAd = null;
		act.scr.doFullScrAd();
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	/** Installs an activity that views addresses of the scheme. */
	static void installs(WebGame act, String scheme) {
		// Each scheme gets its own package, "store." plus the scheme, so both helper calls in one
		// test add separate activities.
		ComponentName app = new ComponentName("store." + scheme, "View");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test public void moreGamesOpensTheFirstStoreThatIsInstalled() {
		WebGame act = start();
		act.scr.MoreGames();
		// With no store installed, MoreGames starts nothing and does not throw.
		assertNull(shadowOf(act).getNextStartedActivity());
		installs(act, "http");
		act.scr.MoreGames();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.gs.js&showAll=1",
				shadowOf(act).getNextStartedActivity().getDataString());
		installs(act, "market");
		// With both http and market viewers present, the market search link is chosen over the web
		// link.
		act.scr.MoreGames();
		assertEquals("market://search?q=pub:SamplePub", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test public void quitReleasesSoundsAndFinishes() {
		WebGame act = start();
		act.scr.sndPlay("tap.wav", "1");
		MediaPlayer mp = act.scr.mMap.get("tap.wav").iterator().next();
		act.scr.Quit();
		// Quitting releases pooled players as well as finishing the activity.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertTrue(act.isFinishing());
	}
}
