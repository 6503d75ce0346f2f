/*
 * Runnable that removes dialog 3 on the radio and shows the unable_to_get_track_info toast instead
 * of any track info.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68989$18
  implements Runnable
{
  final Radio68989 radio;
  
  Radio68989$18(Radio68989 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
