/*
 * Drives the main audiobook screen under Robolectric against a bound ServicePlayer and a
 * three-track book of 60 s, 90 s and 30 s written to a temporary folder. The helpers open a book
 * by clicking a slot's start button, answering the chooser it starts for a result and letting a
 * couple of seconds pass; the tests then read the playlist marking and the time labels. start()
 * writes the tracks, binds the service and only then builds the activity, and every test begins
 * from that state.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.mylib.filelib.FileDialog;
import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.service.ServicePlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayBookTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so books never leak between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<AudioBookBoxActivity> screen;
    private AudioBookBoxActivity activity;
    private File book;
    private ServicePlayer service;

    @Before
    public void start() throws Exception {
        // The three durations add up to 180000 ms, which is the 00:03:00 the tests expect as the
        // whole book's time.
        book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 60000);
        Host.audio(book, "02.mp3", 90000);
        Host.audio(book, "03.mp3", 30000);
        service = Host.bindService();
        screen = Robolectric.buildActivity(AudioBookBoxActivity.class).setup();
        activity = screen.get();
        Host.idle();
    }

    /**
     * Position is zero-based; a new row view is built from the adapter on each call, so it shows
     * the adapter's state at that moment.
     */
    private View slot(int position) {
        ListView books = activity.findViewById(R.id.book_list);
        return books.getAdapter().getView(position, null, books);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Slot is one-based: slot 1 clicks row 0 and expects the chooser's request code to be 2; the
     * result is handed back as if the chooser had returned, then 2 s pass so the service can start
     * the book.
     */
    private void choose(int slot, int resultCode, Intent data) {
        slot(slot - 1).findViewById(R.id.buttonStartPlayer_).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(slot + 1, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        Host.advance(2);
    }

    private void assertMarked(int row) {
        SubtitlesTest.color(activity.findViewById(R.id.play_list), row, R.color.select_color);
    }

    /**
     * Setting old_file_manager_key makes the start button launch FileDialog rather than the system
     * tree picker, which is why it is written before choose.
     */
    private void playBook() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("old_file_manager_key", true).commit();
        choose(1, 1017, new Intent().putExtra("RESULT_PATH", book.getPath()));
    }

    /**
     * Parses hh:mm:ss into seconds, so "00:01:30" gives 90; a label without exactly three numeric
     * fields throws.
     */
    private static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    @Test
    public void chosenFolderIsStoredAndPlays() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("old_file_manager_key", true).commit();
        slot(0).findViewById(R.id.buttonStartPlayer_).performClick();
        // Peeking leaves the started intent in place; playBook then clicks again and answers its
        // own chooser.
        assertEquals(FileDialog.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        playBook();

        assertEquals("book", ((TextView) slot(0).findViewById(R.id.title_book)).getText().toString());
        ListView list = activity.findViewById(R.id.play_list);
        assertEquals(3, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("01.mp3", first.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.select_color), first.getCurrentTextColor());
        // 00:01:00 is the first track's length and 00:03:00 the sum of all three.
        assertEquals("00:01:00", text(R.id.play_end_time));
        assertEquals("00:03:00", text(R.id.play_all_time));
        String seek = text(R.id.play_seek_time);
        // The seek label must move within 3 s, which shows the track really plays rather than only
        // being loaded.
        Host.advance(3);
        assertNotEquals(seek, text(R.id.play_seek_time));
        assertTrue(new AudioBookPreferences(activity).getPlayState());
    }

    @Test
    public void systemTreePickerFolderIsResolved() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "Books/Tale");
        Host.audio(shared, "a.mp3", 1000);
        slot(0).findViewById(R.id.buttonStartPlayer_).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivity().getAction());
        choose(1, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABooks%2FTale")));
        assertEquals("Tale", ((TextView) slot(0).findViewById(R.id.title_book)).getText().toString());
    }

    @Test
    public void controlsSendTheirCommands() {
        playBook();
        // Forward moves to 02.mp3, so the row marked is 1 and the end time is that track's 90 s.
        activity.findViewById(R.id.forward_button).performClick();
        Host.advance(2);
        assertMarked(1);
        assertEquals("00:01:30", text(R.id.play_end_time));
        // the time in the whole book counts from the second track's offset: about 62 s of 180 s
        assertTrue(text(R.id.play_seek_end_time).startsWith("00:01:0"));
        // 60 s of 180 s is 33.3 %; with a second or two of play it may read 34 %, so both are
        // accepted.
        assertTrue(text(R.id.play_percent_time).matches("3[34] %"));

        activity.findViewById(R.id.back_button).performClick();
        Host.advance(2);
        assertEquals("00:01:00", text(R.id.play_end_time));

        SeekBar seekBar = activity.findViewById(R.id.playseekBar);
        // Progress is in milliseconds, 30000 being 30 s; setProgress alone does not end a drag, so
        // the stop-tracking callback is called directly to make the seek happen.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.advance(1);
        assertTrue(text(R.id.play_seek_time).startsWith("00:00:3"));

        // Play acts as a toggle here: pressed while playing it pauses, the stored play state turns
        // false and the seek label stays frozen for 3 s.
        activity.findViewById(R.id.play_button).performClick();
        Host.advance(2);
        assertTrue(!new AudioBookPreferences(activity).getPlayState());
        String paused = text(R.id.play_seek_time);
        Host.advance(3);
        assertEquals(paused, text(R.id.play_seek_time));

        activity.findViewById(R.id.stop_button).performClick();
        Host.advance(1);
        slot(0).findViewById(R.id.buttonStartPlayer_).performClick();
        Host.advance(2);
        // resumed there, less the default rollback of 5 s, and playing on
        int resumed = seconds(text(R.id.play_seek_time));
        // With the 5 s rollback and up to 2 s of play after restarting, the position lands between
        // paused - 5 and paused - 3 seconds.
        assertTrue(resumed >= seconds(paused) - 5 && resumed <= seconds(paused) - 3);
    }

    @Test
    public void playResumesAStoppedBookAndStartsAnEndedOneAgain() {
        playBook();
        Host.advance(9);
        int stopped = seconds(text(R.id.play_seek_time));
        activity.findViewById(R.id.stop_button).performClick();
        Host.advance(1);
        activity.findViewById(R.id.play_button).performClick();
        Host.advance(2);
        // resumed there, less the default rollback of 5 s, and playing on
        int resumed = seconds(text(R.id.play_seek_time));
        assertTrue(resumed + " after " + stopped, resumed >= stopped - 4 && resumed <= stopped);

        // Three forward presses from the first track go past the last of the three, ending the
        // book; play must then start it again from 01.mp3.
        for (int file = 0; file < 3; file++) {
            activity.findViewById(R.id.forward_button).performClick();
            Host.advance(2);
        }
        activity.findViewById(R.id.play_button).performClick();
        Host.advance(2);
        assertMarked(0);
        assertEquals("Playing 01.mp3", JobKit.title(service));
        assertEquals("00:01:00", text(R.id.play_end_time));
    }

    @Test
    public void everyOpenedBookIsMeasured() throws Exception {
        playBook();
        assertEquals("00:03:00", text(R.id.play_all_time));
        activity.findViewById(R.id.stop_button).performClick();
        Host.advance(1);
        File second = tmp.newFolder("second");
        Host.audio(second, "01.mp3", 10000);
        Host.audio(second, "02.mp3", 20000);
        // The second book is stored straight into slot 2, the row at index 1, without going
        // through a chooser.
        new AudioBookPreferences(activity).saveCategory(2, second.getPath());
        slot(1).findViewById(R.id.buttonStartPlayer_).performClick();
        Host.advance(2);
        // 10 s + 20 s gives 00:00:30, so each opened book must be measured anew rather than
        // keeping the first book's 3 minutes.
        assertEquals("00:00:30", text(R.id.play_all_time));
        assertEquals("00:00:10", text(R.id.play_end_time));
    }

    @Test
    public void aNewScreenShowsTheBookThatPlays() {
        playBook();
        activity.findViewById(R.id.forward_button).performClick();
        Host.advance(2);
        // The old screen is left and destroyed and the host rebound, so the new activity has to
        // learn the current track and times from the running service.
        Host.leave(screen);
        screen.destroy();
        Host.rebind();
        activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        Host.advance(2);
        assertMarked(1);
        assertEquals("00:01:30", text(R.id.play_end_time));
        assertEquals("00:03:00", text(R.id.play_all_time));
    }

    @Test
    public void aBookPlayedToItsEndPlaysAgainFromItsFirstFile() throws Exception {
        File ended = tmp.newFolder("short");
        // Two 2 s tracks; after 6 s of play both have run out.
        Host.audio(ended, "01.mp3", 2000);
        Host.audio(ended, "02.mp3", 2000);
        Host.play(activity, ended);
        Host.advance(6);
        Host.play(activity, ended);
        assertMarked(0);
        assertTrue(new AudioBookPreferences(activity).getPlayState());
        assertEquals("00:00:02", text(R.id.play_end_time));
    }

    @Test
    public void aSingleFileBookIsMeasured() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("old_file_manager_key", true).commit();
        // Here the chooser returns a single file rather than a folder, and the whole time shown is
        // that file's 90 s alone.
        choose(1, 1015, new Intent().putExtra("RESULT_PATH", new File(book, "02.mp3").getPath()));
        assertMarked(0);
        assertEquals("00:01:30", text(R.id.play_all_time));
        assertTrue(text(R.id.play_percent_time).matches("\\d+ %"));
    }

    @Test
    public void aTrackThatFailsToPrepareKeepsTheOffsetsOfTheNextOnes() throws Exception {
        File damaged = tmp.newFolder("damaged");
        Host.audio(damaged, "01.mp3", 60000);
        // 02.mp3 is registered with ShadowMediaPlayer to throw IOException when set as data
        // source, so it fails to prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.audio(damaged, "02.mp3", 1).getPath()), new IOException());
        Host.audio(damaged, "03.mp3", 60000);
        Host.play(activity, damaged);
        for (int file = 0; file < 2; file++) {
            activity.findViewById(R.id.forward_button).performClick();
            Host.advance(2);
        }
        assertMarked(2);
        // 03.mp3 starts after 60000 ms of the 120001 ms book, about 50 %, and a second or two of
        // play can make it 51 %.
        assertTrue(text(R.id.play_percent_time), text(R.id.play_percent_time).matches("5[01] %"));
    }
}
