/*
 * Shows the app settings screen. The About entry's summary shows the installed version, and the
 * audiobook folder entry opens a folder picker. The chosen path is stored in the default
 * preferences and shown as that entry's summary. A broadcast with code 15 under
 * INTENT_MSG_SERVICE_KEY closes the activity; its receiver is registered in onCreate and removed
 * in onDestroy.
 */
package com.obvatia.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.logging.Logger;

import com.obvatia.AudioBookBox.R;
import com.obvatia.mylib.filelib.FileDialog;

public class SettingsActivity extends PreferenceActivity {
    private BroadcastReceiver finishReceiver;
    private PreferenceStore settings;
    /**
     * Reassigned in onCreate so that it ends on the folder entry, which onActivityResult updates;
     * it is null if the screen has no folder entry.
     */
    private Preference currentPreference;
    private String getVersionName() {
        String version;
        try {
            PackageInfo packageInfo =
                    getPackageManager()
                            .getPackageInfo(
                                    getPackageName(),
                                    PackageManager.GET_META_DATA);
            // Name and code are joined with no separator, e.g. name 2.1 and code 7 give Ver. 2.17;
            // the fallback 1.00 has no Ver. prefix.
            version = "Ver. " + packageInfo.versionName + Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().logError("Name not found");
            version = "1.00";
        }
        return version;
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_MSG_SERVICE_KEY");
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("INTENT_MSG_SERVICE_KEY", -1);
                // 15: shutdown request from the service
                if(code == 15) finish();
            }
        };

        registerReceiver(finishReceiver, intentFilter);
    }

    private void unregisterFinishReceiver() {
        if(finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode, not on request code 1231: 1016 only logs, 1015 and 1017
        // both save RESULT_PATH, and any other code does nothing.
        switch (resultCode) {
            case 1016:
                Logger.getInstance().logDebug("RESULT_CANCELED");
                break;
            case 1015:
            case 1017: {
                Logger.getInstance().logDebug("RESULT_OK");
                // Expects non-null data carrying RESULT_PATH for these codes; putStringPref
                // commits the path before the summary changes.
                String path = data.getStringExtra("RESULT_PATH");
                settings.putStringPref(R.string.pref_select_audio_book_dir, path);
                currentPreference.setSummary(path);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerFinishReceiver();

        settings = new PreferenceStore(getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);
        // About is looked up first because currentPreference is then reused for the folder entry,
        // which must be the last value it holds.
        currentPreference = findPreference(getString(R.string.about));
        if(currentPreference != null){
            String version = getVersionName();
            currentPreference.setSummary(version);
        }
        currentPreference = findPreference(getString(R.string.pref_select_audio_book_dir));
        if(currentPreference != null) {
            String path = settings.getStringPref(R.string.pref_select_audio_book_dir);
            currentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Read again at click time so a folder saved by an earlier result becomes the
                    // dialog's starting point. The built-in dialog answers with the RESULT_PATH
                    // that onActivityResult reads.
                    String path = settings.getStringPref(R.string.pref_select_audio_book_dir);
                    FileDialog.launch(SettingsActivity.this, path, 1231, true);
                    return true;
                }
            });
            // Shows the folder saved before this screen opened, or no summary if none is stored.
            currentPreference.setSummary(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterFinishReceiver();
    }
};
