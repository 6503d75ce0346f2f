/*
 * Closes dialog 3 and shows a long Toast (duration 1) saying track info is unavailable.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

	final class Radio68992$18
		implements Runnable
	{

		final Radio68992 radio;

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}

		Radio68992$18(Radio68992 radio1)
		{
			radio = radio1;
		}
	}
