package com.mivorio.dev396765.app378077;

import android.widget.Toast;

// Track info error handling
final class Radio69005$18
    implements Runnable
{
    final Radio69005 outer;

    Radio69005$18(final Radio69005 radio69005)
    {
        outer = radio69005;
    }

    @Override
    public final void run()
    {
        // Unlike the other two paths, no track info dialog is shown here.
        outer.removeDialog(3);  // Close the progress dialog
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show(); // Show a toast saying we are unable to get track info
    }
} // Radio69005$18
