/*
 * Exposes string resource ids as named constants, so callers reference these fields rather than
 * the generated resource class.
 */
package app.core.common;

import com.obvatia.AudioBookBox.R;

/**
 * application string ids
 */
public final class StringIds {

    public static final int appName = R.string.app_name;
    public static final int settingsTitle = R.string.preference_settings_title;
    public static final int rateTitle = R.string.rate_title;
    public static final int themesSelect = R.string.pref_themes_select;

}
