/*
 * Lets the user edit one book's playback options on a preference screen, working on the
 * PlaybackState that arrives in the launching intent as BOOK_DATA. onCreate sets each preference
 * it finds from that object and attaches a listener that writes the user's change straight back
 * into it. Pressing back puts the edited object into the launching intent and returns it with
 * result code 1233. A broadcast carrying code 15 under INTENT_MSG_SERVICE_KEY closes the screen;
 * its receiver is registered in onCreate and removed in onDestroy.
 */
package com.obvatia.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import app.playback2.PlaybackState;

import com.obvatia.AudioBookBox.R;

public class BookSetupActivity extends PreferenceActivity {
    /**
     * Edited in place by each listener below and handed back to the caller only on a back press.
     */
    private PlaybackState bookData;
    private BroadcastReceiver finishReceiver;
    //Change value
    Preference.OnPreferenceChangeListener encodingChangeListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the list keep the choice; the new value is the chosen entry's value
        // string and must parse as an integer, or parseInt throws.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            bookData.setSubEnc(Integer.parseInt((String) newValue));
            return true;
        }
    };

    /**
     * The receiver is kept in a field so onDestroy can unregister the same instance; a broadcast
     * without the extra reads as -1 and is ignored.
     */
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
        // Null only if registration never ran, so onDestroy never unregisters a receiver that was
        // not registered.
        if(finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerFinishReceiver();
        addPreferencesFromResource(R.xml.booksetup);

        // Requires the launching intent to carry extras holding a BOOK_DATA PlaybackState; each
        // listener below writes into this object.
        bookData = getIntent().getExtras().getParcelable("BOOK_DATA");
        // Each preference is looked up by its key string and skipped when the screen lacks it, so
        // a layout without one of these keys still opens.
        Preference preference = findPreference(getString(R.string.BookSub));
        if (preference != null) {
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            // bit 1: subtitles enabled
            checkBoxPreference.setChecked((bookData.getSubMode() & 1) != 0);
            preference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The checkbox has already toggled when this listener runs, so
                            // isChecked is the new state and only bit 1 changes; e.g. sub mode 3
                            // unchecked here becomes 2.
                            if (((CheckBoxPreference) preference).isChecked())
                                bookData.setSubMode(bookData.getSubMode() | 1);
                            else
                                bookData.setSubMode(bookData.getSubMode()
                                        & (~1));
                            return true;
                        }
                    });
        }
        preference = findPreference(getString(R.string.BookSubVisible));
        if (preference != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            // bit 2: subtitles visible
            checkBoxPreference.setChecked((bookData.getSubMode() & 2) != 0);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same pattern for bit 2, leaving bit 1 alone: sub mode 3 unchecked here
                    // becomes 1.
                    if (((CheckBoxPreference) preference).isChecked())
                        bookData.setSubMode(bookData.getSubMode()
                                | 2);
                    else
                        bookData.setSubMode(bookData.getSubMode()
                                & (~2));
                    return true;
                }
            });
        }
        preference = findPreference(getString(R.string.text_direction_right_left_key));
        if (preference != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            checkBoxPreference.setChecked(bookData.isDirectionText());
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    bookData.setDirectionText(((CheckBoxPreference) preference).isChecked());
                    return true;
                }
            });
        }
        preference = findPreference(getString(R.string.BookRandom));
        if (preference != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            // Random order is kept as an int: only 1 shows as checked, and the listener writes
            // back just 1 or 0.
            checkBoxPreference.setChecked(bookData.getBookRandom() == 1);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    bookData.setBookRandom( ((CheckBoxPreference) preference).isChecked()? 1 : 0);
                    return true;
                }
            });
        }
        preference = findPreference(getString(R.string.sub_enc_key));
        if (preference != null) {
            ListPreference myListPreference = (ListPreference) preference;
            // The stored encoding is used as the list index here, while the listener stores the
            // parsed entry value, so the two agree only when each entry's value equals its
            // position.
            myListPreference.setValueIndex(bookData.getSubEnc());
            myListPreference.setOnPreferenceChangeListener(encodingChangeListener);
        }
        preference = findPreference(getString(R.string.sort_type_key));
        if (preference != null) {
            ListPreference myListPreference = (ListPreference) preference;
            // Same index-versus-value rule as the encoding list.
            myListPreference.setValueIndex(bookData.getSortType());
            myListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    bookData.setSortType(Integer.parseInt((String) newValue));
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterFinishReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is the only path that returns the edits: the edited book replaces BOOK_DATA in the
        // intent that started this screen and goes back with result code 1233. Finishing through
        // the code 15 broadcast sets no result, and other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getIntent().putExtra("BOOK_DATA", bookData);
            setResult(1233, getIntent());
            finish();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
