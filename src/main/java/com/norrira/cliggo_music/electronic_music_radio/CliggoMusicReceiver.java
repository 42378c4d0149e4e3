/*
 * Turns clicks on the notification's buttons into player commands. Each broadcast action is
 * matched against the action strings MainActivity builds in onCreate and forwarded to the live
 * activity instance, which runs the matching function in the page. The info action is matched but
 * does nothing, and any exception is swallowed.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CliggoMusicReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.v("CLiGGO", "Receiver started..."); 	

		try {

			String action = intent.getAction();

			if (MainActivity.PAUSE_ACTION.equals(action)) {

				// getInstance returns null until MainActivity.onCreate has run; the call that
				// follows then throws, and the catch below swallows it.
				MainActivity appInstance = MainActivity.getInstance();
				appInstance.javascriptPlayerPause();
				
			} else if (MainActivity.PREVIOUS_ACTION.equals(action)) {
					
				MainActivity appInstance = MainActivity.getInstance();
				appInstance.javascriptPlayerPrevious();
				
			} else if (MainActivity.NEXT_ACTION.equals(action)) {
				
				MainActivity appInstance = MainActivity.getInstance();
				appInstance.javascriptPlayerNext();
				
			} else if (MainActivity.PLAY_ACTION.equals(action)) {

				MainActivity appInstance = MainActivity.getInstance();
				appInstance.javascriptPlayerPlay();
				
			} else if (MainActivity.INFO_ACTION.equals(action)) {

//				Do nothing
				
			}

		} catch (Exception ex) {

//			Do nothing

		}
		
	}
}
