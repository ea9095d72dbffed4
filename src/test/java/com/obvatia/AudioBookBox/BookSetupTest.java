/*
 * Follows one book through the setup screen end to end. A two-file book is played, book setup is
 * opened from the first drawer row, both subtitle boxes are checked and sort type 2 is picked,
 * then back returns result 1233. On return, the playlist must be reordered with the playing file
 * still marked and subtitles showing. The book's config saved under the app files folder must hold
 * sort type 2 and subtitle mode 3.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookSetupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String row(AudioBookBoxActivity activity, int row, int color) {
        return SubtitlesTest.color(activity.findViewById(R.id.play_list), row, color);
    }

    /** Book setup shows while the screen is stopped; its result arrives as the screen starts again. */
    @Test
    public void editedBookReachesItsConfigAndPlaylist() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "10.mp3", 60000);
        // The two files swap rows once sort type 2 is chosen, which is what the later row checks
        // catch.
        Host.audio(book, "9.mp3", 60000);
        // Only 10.mp3 gets subtitles, a single cue from 1 to 3 s, so the cue list later holds
        // exactly one entry.
        Files.write(new File(book, "10.srt").toPath(), "1\n00:00:01,000 --> 00:00:03,000\nOne\n".getBytes(StandardCharsets.UTF_8));
        Host.bindService();
        ActivityController<AudioBookBoxActivity> screen = Robolectric.buildActivity(AudioBookBoxActivity.class).setup();
        AudioBookBoxActivity activity = screen.get();
        Host.play(activity, book);
        assertEquals("10.mp3", row(activity, 0, R.color.select_color));

        ListView menu = activity.findViewById(R.id.left_drawer);
        MenuTest.drawer(activity);
        menu.getAdapter().getView(0, null, menu).performClick();
        // The request intent is kept so its result can be delivered to the same request after the
        // screen restarts.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Host.leave(screen);
        BookSetupActivity setup = Robolectric.buildActivity(BookSetupActivity.class, Host.parcel(request)).setup().get();
        for (String key : new String[]{"BookSub", "BookSubVisible"}) {
            CheckBoxPreference subtitles = (CheckBoxPreference) setup.findPreference(key);
            subtitles.setChecked(true);
            // setChecked does not invoke the click listener, so the listener is called by hand for
            // each key.
            subtitles.getOnPreferenceClickListener().onPreferenceClick(subtitles);
        }
        ListPreference sort = (ListPreference) setup.findPreference("sort_type_key");
        // The change listener is called directly with "2", not through a set value.
        sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "2");
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1233, shadowOf(setup).getResultCode());

        // The service is rebound before the restart, so the screen starts again with a bound
        // service.
        Host.rebind();
        screen.restart();
        shadowOf(activity).receiveResult(request, 1233, Host.parcel(shadowOf(setup).getResultIntent()));
        // at once, not only with the service's next playback info: listed again in the new order, the
        // playing file still marked, its subtitles shown
        assertEquals("9.mp3", row(activity, 0, R.color.item_color));
        assertEquals("10.mp3", row(activity, 1, R.color.select_color));
        ListView cues = activity.findViewById(R.id.SubTitlesTextview);
        assertEquals(View.VISIBLE, cues.getVisibility());
        screen.resume();
        // The subtitle list is counted only after the screen has resumed and Host.advance has run.
        Host.advance(1);
        assertEquals(1, cues.getAdapter().getCount());
        assertEquals("Book setup (subtitles on)|Settings", MenuTest.drawer(activity));
        PlaybackManager saved = new PlaybackManager(activity);
        // The screen keeps its configs under its files folder, so that folder is passed as the
        // config root.
        saved.openFile(book.getPath(), activity.getFilesDir().getPath(), false);
        PlaybackState state = saved.getState();
        assertEquals(2, state.getSortType());
        assertEquals(3, state.getSubMode());
    }
}
