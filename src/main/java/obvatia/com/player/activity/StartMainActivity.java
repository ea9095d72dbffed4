/*
 * Finds the activity named in this package's launch intent, starts it with the incoming intent's
 * action and the reorder-to-front flag, then finishes itself; a ClassNotFoundException is only
 * logged, and this activity stays open.
 */
package obvatia.com.player.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.logging.Logger;

public class StartMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getPackageName();
		String mainActivity = getPackageManager()
				.getLaunchIntentForPackage(packageName)
				.getComponent()
				.getClassName();

		try {
			Intent mainIntent = createLaunchIntent(this, Class.forName(mainActivity));
			// Only the action is carried over; the incoming intent's extras and data are not
			// copied.
			mainIntent.setAction(getIntent().getAction());
			startActivity(mainIntent);
			finish();
		} catch (ClassNotFoundException e) {
			Logger.getInstance().logException(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.getInstance().logInfo("onNewIntent");
	}

	private static Intent createLaunchIntent(final Context cntxt, final Class<?> classObj) {
		final Intent forwardIntent = new Intent(cntxt, classObj);

		// brings an already running instance of the activity to the front of its task
		// instead of starting a new one
		forwardIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		return forwardIntent;
	}
}
