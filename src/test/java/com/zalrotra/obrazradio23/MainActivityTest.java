/*
 * Drives the player screen under Robolectric, test by test, and checks what the app does through
 * the service's RadioPlayer, the play button's icon, the dialogs, the notifications and the shadow
 * records of starts, binds and activities. Before each test a local server starts with
 * stubs/index.html as the schedule page, and Host.boot gives a fresh service. Host.open then
 * brings up MainActivity and waits for its schedule. Much of the shared state is static on
 * MainActivity (schedule, db, url, currentTask, isScheduleLoaded). After each test the screen's
 * timer is cancelled, the server stops and the default time zone is restored.
 */
package com.zalrotra.obrazradio23;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;
import com.zalrotra.obrazradio23.db.DBHelper;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayer;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayerService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the player screen offers, each through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private HttpServer site;
	private RadioPlayerService service;
	private MainActivity screen;

	@Before
	public void boot() throws Exception {
		// The page must already be served before any test calls Host.open, because the screen
		// loads its schedule from it. The path is relative to the working directory of the test
		// run.
		site = Host.serve(new String(Files.readAllBytes(Paths.get("stubs/index.html")), UTF_8));
		service = Host.boot();
	}

	@After
	public void shutDown() {
		// Cancelling the timer keeps the screen's periodic task from running after the test.
		// Setting the default time zone to null undoes Host.pinClock.
		if (screen != null) {
			screen.myTimer.cancel();
		}
		site.stop(0);
		TimeZone.setDefault(null);
	}

	/**
	 * Tells play from stop by the resource the button's drawable was created from, such as
	 * R.drawable.bt_play or R.drawable.bt_stop.
	 */
	private int icon() {
		ImageButton play = screen.findViewById(R.id.playButton);
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	private void press() {
		screen.findViewById(R.id.playButton).performClick();
	}

	/**
	 * One second of looper time passes the 500 ms connect delay that Host.boot registers for
	 * url64, so the returned player is already playing.
	 */
	private RadioPlayer play() throws Exception {
		screen = Host.open();
		press();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return service.getRadioPlayer();
	}

	@Test
	public void opensThePlayerScreen() throws Exception {
		// The volume is set before the screen opens so the bar's starting progress can be checked
		// against it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		screen = Host.open();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), screen.volumeBar.getMax());
		assertEquals(4, screen.volumeBar.getProgress());
		assertEquals(RadioPlayerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(R.drawable.bt_play, icon());
		// Resetting the flag lets runUntil wait for the recreated activity's own schedule load.
		MainActivity.isScheduleLoaded = false;
		screen.recreate();
		Host.runUntil(() -> MainActivity.isScheduleLoaded);
		// java.util.Timer throws IllegalStateException on schedule once it is cancelled. This
		// checks that recreating the activity cancelled the old screen's timer.
		assertThrows(IllegalStateException.class, () -> screen.myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
		// Points screen at the recreated activity, taken from currentTask's context, so that
		// @After cancels the live timer.
		screen = (MainActivity) MainActivity.currentTask.getContext();
	}

	@Test
	public void showsTheProgramOnAirAndKeepsOnlyTodaysRows() throws Exception {
		// With the clock fixed at 12:30, the program on air from the stub page is known. The
		// 2000-01-01 row is a stale day that should be dropped.
		Host.pinClock(12, 30);
		MainActivity.db = new DBHelper(app);
		MainActivity.db.getWritableDatabase().execSQL(
				"INSERT INTO schedule(sc_date, programName, programTime) VALUES (?, ?, ?)",
				new Object[] { "2000-01-01", "Old", "12:00" });
		screen = Host.open();
		Host.runUntil(() -> MainActivity.currentTask.getText().length() > 0);
		assertEquals("Midday Talk", MainActivity.currentTask.getText().toString());
		Cursor rows = MainActivity.db.getReadableDatabase().rawQuery("SELECT programName FROM schedule", null);
		// Only today's rows may remain, so the count leaves out the 2000-01-01 row.
		assertEquals(8, rows.getCount());
		rows.close();
		MainActivity.db.close();
	}

	@Test
	public void playConnectsThenPlaysInTheForeground() throws Exception {
		screen = Host.open();
		press();
		// No looper time has passed yet, so the connect dialog should be showing and the icon
		// should already read stop.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.connect), shadowOf((ProgressDialog) dialog).getMessage());
		assertEquals(R.drawable.bt_stop, icon());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		assertTrue(service.getRadioPlayer().isStarted());
		assertTrue(service.getRadioPlayer().isPlaying());
		assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
	}

	@Test
	public void pauseAndResume() throws Exception {
		RadioPlayer player = play();
		press();
		assertTrue(player.isPaused());
		assertFalse(player.isPlaying());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(R.drawable.bt_play, icon());
		press();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.bt_stop, icon());
	}

	/**
	 * Cancelling the dialog is checked in two steps: it must leave the player EMPTY, and the
	 * prepare that was pending must not start playback once its one-second delay has passed.
	 */
	@Test
	public void cancellingTheDialogResetsThePlayer() throws Exception {
		screen = Host.open();
		press();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getRadioPlayer().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(service.getRadioPlayer().isPlaying());
	}

	@Test
	public void streamErrorResetsThePlayerAndCancelsTheDialog() throws Exception {
		screen = Host.open();
		press();
		// Stands in for the stream dropping while it is still being prepared.
		shadowOf(service.getRadioPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertTrue(service.getRadioPlayer().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusedStreamReachesTheErrorListener() throws Exception {
		screen = Host.open();
		// Unlike url64, this address has no media info registered. The checks run without idling
		// the looper, so the failure must reach the error listener within the press itself.
		MainActivity.url = "http://127.0.0.1:1/unknown";
		press();
		assertTrue(service.getRadioPlayer().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void volumeBarSetsTheMusicVolume() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		screen = Host.open();
		// The bar's change listener is expected to write straight to STREAM_MUSIC.
		screen.volumeBar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void siteButtonOpensTheSite() throws Exception {
		screen = Host.open();
		screen.findViewById(R.id.siteButton).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(app.getString(R.string.site_url)), browser.getData());
	}

	@Test
	public void phoneCallPausesPlayback() throws Exception {
		RadioPlayer player = play();
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses playback, a press resumes it, and taking a call pauses it again. So both
		// call states are checked.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(player.isPaused());
		press();
		assertTrue(player.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(player.isPaused());
	}

	@Test
	public void notificationOpensThePlayer() throws Exception {
		play();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.service_name), notification.tickerText.toString());
		assertEquals(app.getString(R.string.service_title),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.service_text),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void reopenedScreenBindsToThePlayingService() throws Exception {
		play();
		// The old screen's timer is cancelled here because screen is about to be reassigned, and
		// @After cancels only the last one. Clearing the started services makes the count below
		// describe only the reopened screen.
		screen.myTimer.cancel();
		shadowOf(app).clearStartedServices();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, RadioPlayerService.class);
		// Listing RadioPlayerService as running should make the new screen bind to it without
		// starting it again, show stop, and pause on a press.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		screen = Host.open();
		// Robolectric records the bind as a start too: a second entry would be startService.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		assertEquals(R.drawable.bt_stop, icon());
		press();
		assertTrue(service.getRadioPlayer().isPaused());
	}

	@Test
	public void backQuitsThePlayerAndTheService() throws Exception {
		RadioPlayer player = play();
		// Back is sent as a key-down followed by a key-up, as a real press arrives.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(RadioPlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// The player stays STOPPED rather than PAUSED. This shows that after quitting, a call no
		// longer reaches pause.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(player.isStopped());
	}
}
