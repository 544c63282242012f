package com.zalrotra.obrazradio23.radioplayer;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that keeps its own state, from which the screen decides what a press of play does.
 */
public class RadioPlayer extends MediaPlayer {

	public enum MPStates {
		CREATED, EMPTY, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR
	}

	private MPStates state = MPStates.CREATED;
	private OnErrorListener errorListener;

	public void setState(MPStates state) {
		this.state = state;
	}

	@Override
	public void reset() {
		super.reset();
		state = MPStates.EMPTY;
	}

	/**
	 * In the ERROR state (no data source) the platform would throw, so the error goes to the
	 * OnErrorListener instead.
	 */
	@Override
	public void prepareAsync() {
		if (state == MPStates.ERROR) {
			errorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		state = MPStates.PREPARING;
		super.prepareAsync();
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				state = MPStates.PREPARED;
				listener.onPrepared(player);
			}
		});
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
		super.setOnErrorListener(listener);
	}

	@Override
	public void start() {
		super.start();
		state = MPStates.STARTED;
	}

	@Override
	public void pause() {
		super.pause();
		state = MPStates.PAUSED;
	}

	@Override
	public void stop() {
		super.stop();
		state = MPStates.STOPPED;
	}

	public boolean isCreated() {
		return state == MPStates.CREATED;
	}

	public boolean isEmpty() {
		return state == MPStates.EMPTY;
	}

	public boolean isPrepared() {
		return state == MPStates.PREPARED;
	}

	public boolean isStarted() {
		return state == MPStates.STARTED;
	}

	public boolean isPaused() {
		return state == MPStates.PAUSED;
	}

	public boolean isStopped() {
		return state == MPStates.STOPPED;
	}

}
