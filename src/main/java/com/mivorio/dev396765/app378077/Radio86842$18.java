/*
 * Runnable that removes dialog 3 on the radio and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86842$18 implements Runnable
{
	final Radio86842 radio;
	
	Radio86842$18(Radio86842 paramRadio86842)
	{
        super();
		radio = paramRadio86842;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
