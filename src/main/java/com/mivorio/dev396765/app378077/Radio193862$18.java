/*
 * Removes dialog 3 on the Radio193862 screen and shows a toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193862$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio193862$18(Radio193862 radio)
    {
        this.radio = radio;
    }

    final Radio193862 radio;
}
