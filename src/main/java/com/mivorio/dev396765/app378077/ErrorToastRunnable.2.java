/*
 * Runnable that, when run on a Radio68996, closes dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class ErrorToastRunnable
    implements Runnable
{
    final Radio68996 outer;

    ErrorToastRunnable(Radio68996 radio68996)
    {
        outer = radio68996;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
