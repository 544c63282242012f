package com.zalrotra.obrazradio23;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayerService;
import com.zalrotra.obrazradio23.schedule.Schedule;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part that Robolectric leaves to its caller, for the start and the tests.
 */
public class Host {

	/**
	 * A fresh app process: MainActivity's schedule as at start, RadioPlayerService created and its
	 * binder handed to bindService, and url64 a playable stream that takes half a second to connect.
	 */
	public static RadioPlayerService boot() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity.schedule = new Schedule();
		RadioPlayerService service = Robolectric.setupService(RadioPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RadioPlayerService.class), service.onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.url64)),
				new ShadowMediaPlayer.MediaInfo(3600000, 500));
		return service;
	}

	/** Opens the player screen and lets the main looper run until the schedule has loaded. */
	public static MainActivity open() throws InterruptedException {
		MainActivity.isScheduleLoaded = false;
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> MainActivity.isScheduleLoaded);
		return screen;
	}

	/** Runs the main looper until done holds, for five seconds at most. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Serves page at schedule_url's address, as the station's site would. */
	public static HttpServer serve(String page) throws Exception {
		URI site = URI.create(RuntimeEnvironment.getApplication().getString(R.string.schedule_url));
		HttpServer server = HttpServer.create(new InetSocketAddress(site.getHost(), site.getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Sets the default time zone so that the local time of day is now hours:minutes. */
	public static void pinClock(int hours, int minutes) {
		long day = 24 * 3600000L;
		long offset = Math.floorMod(hours * 3600000L + minutes * 60000L - System.currentTimeMillis() % day, day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Pinned"));
	}
}
