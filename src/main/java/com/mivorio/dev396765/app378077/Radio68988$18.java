/*
 * Removes dialog 3 from Radio68988 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68988$18
implements Runnable
{
	final Radio68988 radio;
	Radio68988$18(Radio68988 radio)
	{
		this.radio=radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
