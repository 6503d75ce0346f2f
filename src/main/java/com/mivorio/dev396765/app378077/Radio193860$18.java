/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193860$18 implements Runnable {
			private final Radio193860 radio;

			Radio193860$18(Radio193860 radio) {
				this.radio = radio;
			}

			@Override
			public final void run() {
				radio.removeDialog(3);
				Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
			}
}
