package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Radio68946$18
  implements Runnable
{
  final Radio68946 this$0;

  Radio68946$18(Radio68946 paramRadio68946)
  {
    this.this$0 = paramRadio68946;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
