/*
 * Runnable that removes one of the radio screen's dialogs and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86839ToastRunnable implements Runnable {
   final Radio86839 radio;

   Radio86839ToastRunnable(Radio86839 _radio) {
      this.radio = _radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
