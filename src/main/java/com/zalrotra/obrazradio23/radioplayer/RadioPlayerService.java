/*
 * Started and bound service that owns the stream player and plays it in the foreground. A client
 * gets the service through RadioPlayerBinder, registers with setClient, then calls
 * initializePlayer, which prepares asynchronously. onPrepared then reports success, starts
 * listening for calls and starts playback with a notification. Player errors reset the player and
 * notify the client, and a ringing or off-hook phone pauses playback.
 */
package com.zalrotra.obrazradio23.radioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrotra.obrazradio23.MainActivity;
import com.zalrotra.obrazradio23.R;

public class RadioPlayerService extends Service implements 
MediaPlayer.OnBufferingUpdateListener, 
MediaPlayer.OnInfoListener, 
MediaPlayer.OnPreparedListener, 
MediaPlayer.OnErrorListener {
	
	/**
	 * Replaced on each initializePlayer, so callers should fetch it again instead of keeping a
	 * reference.
	 */
	private RadioPlayer rPlayer = new RadioPlayer();
	private final Binder rBinder = new RadioPlayerBinder();
	/**
	 * Null until setClient; used without a check by initializePlayer, onPrepared and onError.
	 */
	private IRadioPlayerServiceClient rClient;
	private final PhoneListener phoneListener = new PhoneListener();
	public class RadioPlayerBinder extends Binder {
		
		public RadioPlayerService getService() {
			return RadioPlayerService.this;
		}
	}
	
	public RadioPlayer getRadioPlayer() {
		return rPlayer;
	}
	
	/**
	 * Requires a client to be set first. rPlayer is released and replaced with a new instance, and
	 * playback starts later in onPrepared, not here.
	 */
	public void initializePlayer(String streamUrl) {
		
		rClient.onInitializePlayerStart(getResources().getString(R.string.connect));
		// The old player is released before being replaced so its native resources are freed.
		rPlayer.release();
		rPlayer = new RadioPlayer();
		rPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            rPlayer.setDataSource(streamUrl);
        } catch (Exception e) {

			Log.e("MediaPlayerService", "error setting data source");
            rPlayer.setState(RadioPlayer.MPStates.ERROR);
        }

        rPlayer.setOnBufferingUpdateListener(this);
        rPlayer.setOnInfoListener(this);
        rPlayer.setOnPreparedListener(this);
        rPlayer.setOnErrorListener(this);
        // Returns immediately; onPrepared or onError follows through the listeners set above.
        rPlayer.prepareAsync();
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return rBinder;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		
		rPlayer.reset();
		rClient.onError();
		// Returning true marks the error handled, so MediaPlayer does not go on to call an
		// OnCompletionListener.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// False means the info event is not handled here.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {

		rClient.onInitializePlayerSuccess();
	    // The service's one call-state listener is registered on each successful prepare.
	    TelephonyManager telephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	    telephonyMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		startMediaPlayer();
	}
	
	class PhoneListener extends PhoneStateListener {

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        super.onCallStateChanged(state, incomingNumber);
	        
	        // Only ringing and off-hook pause; the idle state is ignored, so playback does not
	        // resume after a call.
	        switch (state) {
	        
	        case TelephonyManager.CALL_STATE_RINGING:

				pauseMediaPlayer();
	            break;
	            
	        case TelephonyManager.CALL_STATE_OFFHOOK:

				pauseMediaPlayer();
	            break;
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	public void pauseMediaPlayer() {

		Log.d("MediaPlayerService", "pauseMediaPlayer() called");

		rPlayer.pause();

		// Drops foreground status and removes the notification; the service itself keeps running.
		stopForeground(true);
	}

	public void setClient(IRadioPlayerServiceClient client) {

		rClient = client;
	}

	public void startMediaPlayer() {
		
		Context context = getApplicationContext();

		int icon = android.R.drawable.ic_media_play;
		CharSequence tickerText = getResources().getString(R.string.service_name);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification reopens MainActivity in a new task.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		CharSequence contentTitle = getResources().getString(R.string.service_title);
		CharSequence contentText = getResources().getString(R.string.service_text);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Going foreground with notification id 1 before starting lets the service keep playing
		// after the activity is gone.
		startForeground(1, notification);
		
		Log.d("MediaPlayerService", "startMediaPlayer() called");
			
		rPlayer.start();
	}
	
	public void stopMediaPlayer() {

		stopForeground(true);
		rPlayer.stop();
		// After release this player cannot be restarted; only initializePlayer creates a usable
		// one.
		rPlayer.release();
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if( mgr != null) {
			// LISTEN_NONE unregisters the call-state listener added in onPrepared.
			mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public void resetMediaPlayer() {
		stopForeground(true);
		// reset returns the player to idle, so playback needs initializePlayer again.
		rPlayer.reset();
	}
}
