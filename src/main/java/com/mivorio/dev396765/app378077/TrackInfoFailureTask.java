/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoFailureTask
        implements Runnable
{

    final Radio193866 radio;

    TrackInfoFailureTask(Radio193866 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(radio, com.mivorio.dev396765.app378077.R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
