package app.res;

import com.obvatia.AudioBookBox.R;

public final class StringRes
{
	public static final int shakeMode;

	/**
	 * Preference key id of the shake mode, assigned in a static block like the other ids here.
	 */
	static
	{
		shakeMode = R.string.hard_shake_key;
	}

}
