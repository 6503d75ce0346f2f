/*
 * Runs as the failure path of a track-info lookup on Radio193868: it removes dialog 3, then shows
 * a long unable_to_get_track_info toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193868ToastRunnable
        implements Runnable
{
    final Radio193868 radio;

    Radio193868ToastRunnable(Radio193868 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // No track info dialog opens on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
