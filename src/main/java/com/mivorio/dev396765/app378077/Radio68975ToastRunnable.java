package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68975ToastRunnable implements Runnable {
	final Radio68975 this$0;

	Radio68975ToastRunnable(Radio68975 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// No track info dialog follows, so only the toast tells the user.
		this$0.removeDialog(3);
		Toast
			.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
