/*
 * Opens the settings screen, checks the version summary and that each listed preference key
 * exists, then picks a books folder through FileDialog and checks it reaches both the preference
 * summary and the stored value.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.obvatia.mylib.filelib.FileDialog;
import com.obvatia.preference.PreferenceStore;
import com.obvatia.preference.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsVersionAndSavesTheBooksFolder() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Ver. 1.01", settings.findPreference("about").getSummary());
        for (String key : new String[]{"AutoStartPlayFile", "SleepTimerEnabled", "sleeptimer_interval",
                "sleep_play_for_end", "sleep_full_off_key", "hard_shake_key", "pause_back_key", "SoundClickBottom",
                "volume_key", "battery_timer_key", "battery_screen", "power_screen2", "old_file_manager_key",
                "save_audiobook_position"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        // a fresh install: no books folder yet, so the dialog opens at the root and lists it
        Preference folder = settings.findPreference("pref_select_audio_book_dir");
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
        // The dialog is built from the exact intent settings asked for, so it sees the same extras
        // a real launch would.
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, Host.parcel(request.intent)).setup().get();
        List<String> rows = Arrays.asList(FileDialogTest.rows(dialog).split(" "));
        // indexOf gives -1 if no row is named tmp, so the tap relies on /tmp being listed at the
        // root.
        FileDialogTest.tap(dialog, rows.indexOf("tmp"));
        // Cancel is pressed after entering tmp, and the result it returns must still carry /tmp
        // back to settings.
        dialog.findViewById(R.id.file_dialog_cancel).performClick();
        shadowOf(settings).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("/tmp", folder.getSummary());
        assertEquals("/tmp", new PreferenceStore(settings).getStringPref(R.string.pref_select_audio_book_dir));
    }
}
