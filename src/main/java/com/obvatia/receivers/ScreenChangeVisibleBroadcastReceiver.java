/*
 * Turns system screen-on and screen-off broadcasts into an app-wide "INTENT_MSG_SCREEN" broadcast
 * carrying 1 or 0 under the same key; any other action sends nothing.
 */
package com.obvatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenChangeVisibleBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 1 = screen on, 0 = screen off, -1 = any other action (not forwarded)
		int state = 0;
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			state = 1;
		} else {
			state = -1;
		}
		// Checked after the on/else branch so that screen-off replaces the -1 set there with 0.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			state = 0;
		}
		if( state != -1 ) {
			Intent i = new Intent("INTENT_MSG_SCREEN");
			i.putExtra("INTENT_MSG_SCREEN", state);
			context.sendBroadcast(i);
		}
	}
}
