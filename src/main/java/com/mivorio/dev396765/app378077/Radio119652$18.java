/*
 * Removes dialog 3 and shows a toast saying that track info could not be retrieved; nothing else
 * changes.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio119652$18 implements Runnable {
    final /* synthetic */ Radio119652 outer;
    
    Radio119652$18(final Radio119652 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
