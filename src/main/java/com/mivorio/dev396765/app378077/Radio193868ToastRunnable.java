package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193868ToastRunnable
        implements Runnable
{
    final Radio193868 this$0;

    Radio193868ToastRunnable(Radio193868 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; no track info dialog opens on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
