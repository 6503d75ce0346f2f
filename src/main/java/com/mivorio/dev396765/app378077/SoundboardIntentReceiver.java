/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package com.mivorio.dev396765.app378077;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	public SoundboardIntentReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {}
}
