/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68926$18
  implements Runnable
{
  final Radio68926 radio;

  Radio68926$18(Radio68926 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
