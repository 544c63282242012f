/*
 * Main screen of the radio app: it starts and binds RadioPlayerService, drives play and pause
 * through it, and, as its IRadioPlayerServiceClient, shows a connecting dialog while the stream
 * prepares. onCreate also ties the volume bar to the music stream, creates the shared DBHelper and
 * starts a background schedule load. A once-a-second timer then posts the current program into
 * currentTask whenever isScheduleLoaded is true. The static fields are shared with LoadSchedule
 * and DBHelper, so db and url stay null until onCreate assigns them. Back press stops the service
 * outright, while other destruction only unbinds.
 */
package com.zalrotra.obrazradio23;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrotra.obrazradio23.db.DBHelper;
import com.zalrotra.obrazradio23.radioplayer.IRadioPlayerServiceClient;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayer;
import com.zalrotra.obrazradio23.radioplayer.RadioPlayerService;
import com.zalrotra.obrazradio23.schedule.Schedule;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements IRadioPlayerServiceClient {
	/**
	 * True from onServiceConnected until unbind or disconnect; it guards the service calls in the
	 * play button handler, shutdownActivity and onDestroy.
	 */
	private boolean mBound;
	private RadioPlayerService radioPlayerService;
	private ProgressDialog mProgressDialog;
	private RadioPlayer radioPlayer;
	public static DBHelper db;
	public static TextView currentTask;
	public static String url;
	public static String scheduleUrl;
	public SeekBar volumeBar;
	public AudioManager audioManager;
	/**
	 * Cleared at the start of each background load and set in onPostExecute; the timer thread
	 * reads it every second.
	 */
	public static boolean isScheduleLoaded = false;

	public static Schedule schedule = new Schedule();

	private ServiceConnection rConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {

			Log.d("MainActivity", "service connected");

			// The cast holds because the service's onBind returns its RadioPlayerBinder in the
			// same process.
			RadioPlayerService.RadioPlayerBinder binder = (RadioPlayerService.RadioPlayerBinder) serviceBinder;
			radioPlayerService = binder.getService();
			// Must happen before any play click, because initializePlayer, onPrepared and onError
			// call the client without checking it.
			radioPlayerService.setClient(MainActivity.this);
			mBound = true;

			// onServiceConnected arrives after initializeButtons has set bt_play, so this corrects
			// the icon when rebinding to a service that is already playing.
			ImageButton playPauseButton = findViewById(R.id.playButton);
			playPauseButton.setImageResource(getButtonPicture(radioPlayerService
					.getRadioPlayer()));

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);

		loadViews();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeBar = findViewById(R.id.volumeSeekBar);

		// Runs before the listener is attached, so setting the initial progress does not call
		// setStreamVolume.
		setVolumeBar();

		volumeBar.setOnSeekBarChangeListener(seekBarChangeListener());

		url = getResources().getString(R.string.url64);
		scheduleUrl = getResources().getString(R.string.schedule_url);
		
		db = new DBHelper(this);

		Intent intent = new Intent(MainActivity.this, RadioPlayerService.class);

		// A service that is started as well as bound keeps running after the activity unbinds,
		// which lets playback survive rotation.
		if (isRadioPlayerServiceRunning())
		{
			// bind to service, this will trigger the ServiceConnection to
			// connect
			bindService(intent, rConnection, Context.BIND_AUTO_CREATE);
		} else {
			startService(intent);
			bindService(intent, rConnection, Context.BIND_AUTO_CREATE);
		}

		initializeButtons();

		loadSchedule();
		
		// TimerTask runs on the timer's own thread, so the program text is computed there and only
		// the setText is posted to the main thread; delay 0, period 1000 ms.
		myTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                if(isScheduleLoaded) {
	                final String currentProgram = getCurrentProgram();
	        		uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							currentTask.setText(currentProgram);
							
						}
					});
                }
            }

        }, 0L, 1000L);
		
		ImageButton siteButton = findViewById(R.id.siteButton);
		siteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.site_url)));
				startActivity(browserIntent);
			}
		});

	}

	private boolean isRadioPlayerServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans every running service and matches on the class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (RadioPlayerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	Timer myTimer = new Timer();
	/**
	 * Created during activity construction on the main thread, so posted runnables run there.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Returns an empty string when schedule is null or any exception is thrown, so the timer
	 * thread keeps running and the view is blanked.
	 */
	public static String getCurrentProgram() {
		String res = "";
	    if(schedule != null) {
	    	try {
	    		res = schedule.getCurrentProgram();
	    	}
	    	catch(Exception e) {
	    		
	    	}
	    }
	    return res;
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener() {
		return new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The bar's max equals the stream's max volume, so progress maps straight to a
				// volume index; with a maximum of 15, progress 7 sets volume 7.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}

	private void loadViews() {
		currentTask = findViewById(R.id.currentTask);
	}

	private void setVolumeBar() {
		volumeBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// Load the schedule on a background thread
	public void loadSchedule() {

		// An AsyncTask runs only once, so each load needs a new instance.
		new LoadSchedule().execute();
	}

	public static Schedule getSchedule() {
		return schedule;
	}

	@Override
	public void onBackPressed() {
		// Unlike system-driven destruction, back press stops playback and the service.
		shutdownActivity();
	}

	/**
	 * A screen destroyed other than through shutdownActivity, as on rotation, stops its timer and
	 * leaves the service running.
	 */
	@Override
	protected void onDestroy() {

		myTimer.cancel();
		if (mBound) {
			unbindService(rConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onInitializePlayerStart(String message) {

		// Indeterminate dialog; cancelling it by back press runs the listener below.
		mProgressDialog = ProgressDialog.show(this, "", message, true);
		mProgressDialog.getWindow().setGravity(Gravity.TOP);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {

				// Resets the service's player, abandoning a prepare still in progress.
				radioPlayerService.resetMediaPlayer();
			}
		});
	}

	@Override
	public void onInitializePlayerSuccess() {

		// initializePlayer calls onInitializePlayerStart before prepareAsync, so the dialog from
		// that call exists when this success callback arrives.
		mProgressDialog.dismiss();
	}

	public void shutdownActivity() {

		if (mBound) {
			// Playback is stopped before unbinding; because the service was also started,
			// unbinding alone would not stop it, hence stopService.
			radioPlayerService.stopMediaPlayer();
			unbindService(rConnection);
			mBound = false;
		}

		Intent intent = new Intent(MainActivity.this, RadioPlayerService.class);
		stopService(intent);
		finish();
	}

	@Override
	public void onError() {

		// cancel rather than dismiss, so the cancel listener also resets the player.
		mProgressDialog.cancel();

	}

	private int getButtonPicture(RadioPlayer rp) {

		// While playing, the button offers stop.
		return rp.isPlaying() ? R.drawable.bt_stop
				: R.drawable.bt_play;

	}

	private void initializeButtons() {

		final ImageButton playPauseButton = findViewById(R.id.playButton);
		playPauseButton.setImageResource(R.drawable.bt_play);
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {

				// Trace: when playing and started, it pauses and shows play; when stopped, created
				// or empty, it prepares url anew; when prepared or paused, it resumes. In every
				// not-playing case the icon becomes stop.
				if (mBound) {
					// Fetched on each click because initializePlayer replaces the service's player
					// instance.
					radioPlayer = radioPlayerService.getRadioPlayer();
	
					if (radioPlayer.isPlaying()) {

						if (radioPlayer.isStarted()) {
							radioPlayerService.pauseMediaPlayer();
							playPauseButton.setImageResource(R.drawable.bt_play);
						}
					} else if (!radioPlayer.isPlaying()) {

						if (radioPlayer.isStopped()
								|| radioPlayer.isCreated()
								|| radioPlayer.isEmpty()) {
						
							// Returns at once; playback starts later in the service's onPrepared.
							radioPlayerService.initializePlayer(url);

						}

						else if (radioPlayer.isPrepared()
								|| radioPlayer.isPaused()) {
							radioPlayerService.startMediaPlayer();
						}
						playPauseButton.setImageResource(R.drawable.bt_stop);
						
					}
				}

			}
		});
	}

}
