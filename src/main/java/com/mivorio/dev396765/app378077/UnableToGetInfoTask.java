package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; it posts nothing
 * else.
 */
final class UnableToGetInfoTask implements Runnable {
  final Radio193858 radio;

  UnableToGetInfoTask(Radio193858 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
