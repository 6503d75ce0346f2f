/*
 * Removes dialog 3 on radio and shows a long toast with the unable_to_get_track_info string, using
 * radio as the context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Radio69023 radio;

  UnableToGetTrackInfoRunnable(Radio69023 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
