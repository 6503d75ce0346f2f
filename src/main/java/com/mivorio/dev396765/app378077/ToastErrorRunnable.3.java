/*
 * Runs on the radio screen when track info cannot be fetched: it removes dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
  final Radio68964 radio;

  ToastErrorRunnable(Radio68964 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
