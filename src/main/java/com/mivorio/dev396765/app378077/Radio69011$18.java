/*
 * Removes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying the track info
 * could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio69011$18 implements Runnable
{
  final Radio69011 this$0;
  
  Radio69011$18(Radio69011 paramRadio69011)
  {
    this.this$0 = paramRadio69011;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
