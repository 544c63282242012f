/*
 * Runs the schedule load off the UI thread, clearing MainActivity's loaded flag first and setting
 * it again once loadSchedule returns.
 */
package com.zalrotra.obrazradio23;

import android.os.AsyncTask;

public class LoadSchedule extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		MainActivity.isScheduleLoaded = false;
		MainActivity.getSchedule().loadSchedule();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		MainActivity.isScheduleLoaded = true;
	}

}
