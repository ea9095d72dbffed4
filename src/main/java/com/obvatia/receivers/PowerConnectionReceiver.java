package com.obvatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver {

	   @Override
	   public void onReceive(Context context, Intent intent) {
	      //  Check if this power change broadcast is for plug or unplug event
	      boolean plug = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
	      boolean unplug = intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED);

	      int state = -1;
		
		// if the device has been plugged in, set the status to 1
		if (plug) {
			state = 1;
		}
		
		// if the device has been unplugged, set the status  to 0 (not plugged in)
		if (unplug) {
			state = 0;
		}
		// Sent for every received action, so listeners get -1 when the action was neither power
		// connected nor disconnected.
		Intent i = new Intent("INTENT_MSG_BATTERY");
		i.putExtra("plugged", state);
		context.sendBroadcast(i);
	   }
}
