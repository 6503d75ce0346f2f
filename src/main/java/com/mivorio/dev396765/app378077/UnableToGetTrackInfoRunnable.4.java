/*
 * Dismisses dialog 3 on the Radio68982 and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio68982 outer;

    UnableToGetTrackInfoRunnable(final Radio68982 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
