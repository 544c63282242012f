package com.zalrotra.obrazradio23;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host, Robolectric, with the station's site served from stubs/
 * (see README), and prints what the player screen shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.boot();
		MainActivity screen = Host.open();
		Host.runUntil(() -> MainActivity.currentTask.getText().length() > 0);
		screen.myTimer.cancel();
		ImageButton play = screen.findViewById(R.id.playButton);
		System.out.println("On air: " + MainActivity.currentTask.getText());
		System.out.println("playButton: " + screen.getResources()
				.getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId()));
	}
}
