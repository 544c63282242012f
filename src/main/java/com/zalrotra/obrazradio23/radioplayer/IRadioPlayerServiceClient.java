/*
 * Callbacks RadioPlayerService makes to its bound client while preparing and playing.
 */
package com.zalrotra.obrazradio23.radioplayer;

public interface IRadioPlayerServiceClient {
	
	void onInitializePlayerStart(String message);
	void onInitializePlayerSuccess();
	void onError();

}
