/*
 * Closes the busy dialog of a Radio68991 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

	final class Radio68991$18 implements Runnable {
	final Radio68991 radio;
		Radio68991$18(Radio68991 radio) {
		this.radio = radio;
	}
	
		@Override
		public final void run() {
		// dialog 3 is the busy dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
		
	};
