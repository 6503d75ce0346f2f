/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68930$18
		implements Runnable
{
	final Radio68930 radio;

	Radio68930$18( Radio68930 radio ) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
