package obvatia.com.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button receiver: hands each key press on to the playback service as INTENT_MSG_MEDIA_KEY.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down is forwarded, so one press acts once.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent key = new Intent("INTENT_MSG_MEDIA_KEY");
				key.putExtra("INTENT_MSG_MEDIA_KEY", event.getKeyCode());
				context.sendBroadcast(key);
			}
		}
	}
}
