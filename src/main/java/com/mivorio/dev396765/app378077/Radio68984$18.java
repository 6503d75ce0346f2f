package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be got.
 */
final class Radio68984$18
  implements Runnable
{
  final Radio68984 this$0;

  Radio68984$18(Radio68984 paramRadio)
  {
    this$0 = paramRadio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
