package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.BookSetupActivity;

import app.playback2.PlaybackManager;
import app.playback2.PlaybackState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookSetupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String first(AudioBookBoxActivity activity) {
        ListView list = activity.findViewById(R.id.play_list);
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    @Test
    public void editedBookReachesItsConfigAndPlaylist() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "10.mp3", 60000);
        Host.audio(book, "9.mp3", 60000);
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        Host.play(activity, book);
        assertEquals("10.mp3", first(activity));

        ListView menu = activity.findViewById(R.id.left_drawer);
        MenuTest.drawer(activity);
        menu.getAdapter().getView(0, null, menu).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        BookSetupActivity setup = Robolectric.buildActivity(BookSetupActivity.class, Host.parcel(request)).setup().get();
        CheckBoxPreference subtitles = (CheckBoxPreference) setup.findPreference("BookSub");
        subtitles.setChecked(true);
        subtitles.getOnPreferenceClickListener().onPreferenceClick(subtitles);
        ListPreference sort = (ListPreference) setup.findPreference("sort_type_key");
        sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "2");
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1233, shadowOf(setup).getResultCode());

        shadowOf(activity).receiveResult(request, 1233, Host.parcel(shadowOf(setup).getResultIntent()));
        Host.advance(1);
        assertEquals("9.mp3", first(activity));
        assertEquals("Book setup (subtitles off)|Settings", MenuTest.drawer(activity));
        PlaybackManager saved = new PlaybackManager(activity);
        saved.openFile(book.getPath(), activity.getFilesDir().getPath(), false);
        PlaybackState state = saved.getState();
        assertEquals(2, state.getSortType());
        assertEquals(1, state.getKind());
    }
}
