package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68977ToastRunnable
	implements Runnable
{

	final Radio68977 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Radio68977ToastRunnable(Radio68977 radio)
	{
		this.this$0 = radio;
	}
}
