/*
 * Receives broadcasts but ignores them, because onReceive has an empty body.
 */
package com.mivorio.dev396765.app378077;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
