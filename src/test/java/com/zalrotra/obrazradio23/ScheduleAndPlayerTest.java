/*
 * Tests the schedule and the player directly, without the screen. The test builds a Schedule from
 * name and time pairs, loads one from a page served by Host, stores and reloads it through
 * DBHelper, and steps a RadioPlayer through prepare. Each test gets a fresh DBHelper in
 * MainActivity.db, scheduleUrl taken from resources and a local clock fixed at 12:30. onAir goes
 * through the static MainActivity.schedule because that is where MainActivity.getCurrentProgram
 * reads from.
 */
package com.zalrotra.obrazradio23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrotra.obrazradio23.db.DBHelper;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayer;
import com.zalrotra.obrazradio23.schedule.Schedule;
import com.zalrotra.obrazradio23.schedule.ScheduleEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The schedule's lookup, load and storage, and the player's states. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndPlayerTest {

	@Before
	public void openDatabase() {
		MainActivity.db = new DBHelper(RuntimeEnvironment.getApplication());
		MainActivity.scheduleUrl = RuntimeEnvironment.getApplication().getString(R.string.schedule_url);
		Host.pinClock(12, 30);
	}

	@After
	public void unpinClock() {
		TimeZone.setDefault(null);
	}

	/** Name, "HH:MM", name, "HH:MM", ... */
	private static Schedule schedule(String... programs) {
		ArrayList<ScheduleEntity> list = new ArrayList<>();
		// Arguments are read in pairs. An odd count fails on programs[i + 1]: ("A", "09:00", "B")
		// reaches programs[3].
		for (int i = 0; i < programs.length; i += 2) {
			list.add(new ScheduleEntity(programs[i], programs[i + 1]));
		}
		return new Schedule(list);
	}

	private static String onAir(Schedule schedule) {
		MainActivity.schedule = schedule;
		return MainActivity.getCurrentProgram();
	}

	@Test
	public void programOnAirIsTheLastOneStarted() {
		// At 12:30: Noon (12:00) has started and Evening (18:00) has not, so Noon. Late (11:00)
		// started after Early (06:00), so Late. Nothing has started before 18:00, so the empty
		// string.
		assertEquals("Noon", onAir(schedule("Morning", "09:00", "Noon", "12:00", "Evening", "18:00")));
		assertEquals("Late", onAir(schedule("Early", "06:00", "Late", "11:00")));
		assertEquals("", schedule("Evening", "18:00", "Night", "23:00").getCurrentProgram());
	}

	@Test
	public void pageIsReadInNochUtroDenVecherOrder() throws Exception {
		// The page lists the sections out of order, yet names come back as noch, utro, den,
		// vecher. "12 :00" with a space is still accepted, but "12.15" drops Untimed, so D is on
		// air at 12:30.
		HttpServer site = Host.serve("<div class=\"vecher\"><div class=\"time\">18:00</div><div class=\"cast\"><span>V</span></div></div>"
				+ "<div class=\"den\"><div class=\"time\">12 :00</div><div class=\"cast\"><span>D</span></div></div>"
				+ "<div class=\"den\"><div class=\"time\">12.15</div><div class=\"cast\"><span>Untimed</span></div></div>"
				+ "<div class=\"utro\"><div class=\"time\">06:00</div><div class=\"cast\"><span>U</span></div></div>"
				+ "<div class=\"noch\"><div class=\"time\">00:00</div><div class=\"cast\"><span>N</span></div></div>");
		Schedule schedule = new Schedule();
		try {
			// finally frees the port even if the load throws.
			schedule.loadSchedule();
		} finally {
			site.stop(0);
		}
		ArrayList<String> names = new ArrayList<>();
		for (ScheduleEntity entity : schedule.getScheduleList()) {
			names.add(entity.getProgramName());
		}
		assertEquals(Arrays.asList("N", "U", "D", "V"), names);
		assertEquals("D", onAir(schedule));
	}

	@Test
	public void laterDayReloadsTodaysSchedule() {
		MainActivity.db.insertRecord("Today", "06:00");
		Schedule schedule = schedule("Yesterday", "06:00");
		// A date one day back should make getCurrentProgram reload today's rows from the database,
		// so "Today" replaces "Yesterday".
		schedule.setScheduleDate(new Date(System.currentTimeMillis() - 24 * 3600000L));
		assertEquals("Today", onAir(schedule));
	}

	@Test
	public void timeIsStoredAsHoursAndMinutes() {
		// "7:05" is stored in MyTime's "%02d:%02d" form, "07:05", and reads back as 7 * 60 + 5 =
		// 425 minutes. "7.05" does not parse, so it yields no time.
		schedule("Early", "7:05").saveToDB();
		Cursor row = MainActivity.db.getAllTodayRecords();
		row.moveToFirst();
		assertEquals("07:05", row.getString(row.getColumnIndex("programTime")));
		row.close();
		Schedule loaded = new Schedule();
		loaded.loadFromDB();
		assertEquals(7 * 60 + 5, loaded.getScheduleList().get(0).getProgramTime().getMinutes());
		assertNull(new ScheduleEntity("Broken", "7.05").getProgramTime());
	}

	@Test
	public void playerIsCreatedThenPreparedBeforeItsListenerRuns() throws Exception {
		String stream = RuntimeEnvironment.getApplication().getString(R.string.url64);
		// A prepare delay of 0 lets one idle of the looper complete the prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		RadioPlayer player = new RadioPlayer();
		assertTrue(player.isCreated());
		player.setDataSource(stream);
		final boolean[] preparedFirst = { false };
		// The listener records the state at the moment it runs. This proves RadioPlayer's wrapper
		// sets PREPARED before it calls through.
		player.setOnPreparedListener(mp -> preparedFirst[0] = player.isPrepared());
		player.prepareAsync();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preparedFirst[0]);
	}
}
