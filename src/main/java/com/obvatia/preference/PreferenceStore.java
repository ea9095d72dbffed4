/*
 * Reads and writes the app's default shared preferences, using the string resource behind each id
 * as the key.
 */
package com.obvatia.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    public Context context;
    private SharedPreferences preferences;


    public PreferenceStore(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getIntPref(int id, int defValue) {
        // Any failure falls back to defValue: a missing key gives null, which parseInt rejects,
        // and abc also throws, while 12 gives 12.
        int res = defValue;
        try {
            res = Integer.parseInt(getStringPref(id));
        } catch (Exception e) {
        }
        return res;
    }

    public boolean getBooleanPref(int id) {
        return preferences != null && preferences.getBoolean(context.getString(id), false);
    }

    public String getStringPref(int id) {
        return preferences != null ? preferences.getString(context.getString(id), null) : null;
    }

    public void putStringPref(int id, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(id), value);
        // commit writes synchronously, so the value is stored when this returns.
        editor.commit();
    }

}
