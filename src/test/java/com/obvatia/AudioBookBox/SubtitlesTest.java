/*
 * Checks that the main activity's subtitle list loads a book's .srt cues off the main thread and
 * colours the cue matching the playback position. playHeld builds a one-track book with a two-cue
 * 01.srt and saves a per-book config that turns subtitles on. It then routes AsyncTask work to a
 * paused executor and starts playback, so the list shows a loading placeholder until a test
 * releases the queued tasks with runAll. The tests then step time through Host and read each row's
 * text and colour.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;

import app.playback2.PlaybackManager;
import app.player.api.PositionHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The list row's text, after checking that it has the given colour. */
    static String color(ListView cues, int row, int color) {
        // Building the row fresh, without a convertView, means the colour checked is the one the
        // adapter sets now, not a recycled view's.
        TextView view = (TextView) cues.getAdapter().getView(row, null, cues);
        assertEquals(cues.getResources().getColor(color), view.getCurrentTextColor());
        return view.getText().toString();
    }

    private ActivityController<AudioBookBoxActivity> screen;
    /**
     * Tasks submitted here wait until runAll, which lets a test inspect the list both before and
     * after the load.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /** A book whose mode 3 shows its 01.srt of two cues, tapped while background work is held. */
    private ListView playHeld() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 60000);
        // Cue One spans 1 to 3 s and cue Two spans 4 to 9 s, and a blank line separates the two
        // entries.
        Files.write(new File(book, "01.srt").toPath(), ("1\n00:00:01,000 --> 00:00:03,000\nOne\n\n"
                + "2\n00:00:04,000 --> 00:00:09,000\nTwo\n").getBytes(StandardCharsets.UTF_8));
        Host.bindService();
        screen = Robolectric.buildActivity(AudioBookBoxActivity.class).setup();
        AudioBookBoxActivity activity = screen.get();
        // the book's mode 3: subtitles on and shown, UTF-8
        PlaybackManager config = new PlaybackManager(activity);
        // The config is opened, filled and saved at position 0 before Host.play. That way the
        // playback started below finds subtitle mode 3 and encoding 1 for 01.mp3.
        config.openFile(book.getPath(), activity.getFilesDir().getPath(), false);
        config.getState().setFileEntry(book.getPath(), new PositionHolder("01.mp3"));
        config.getState().setSubMode(3);
        config.getState().setSubEnc(1);
        config.save(0, activity.getFilesDir().getPath());

        // Set before playing so the subtitle load is queued on the held executor. That is what
        // keeps the first row at "Loading subtitles…" for the assertion below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Host.play(activity, book);
        ListView cues = activity.findViewById(R.id.SubTitlesTextview);
        assertEquals(View.VISIBLE, cues.getVisibility());
        assertEquals("Loading subtitles…", ((TextView) cues.getAdapter().getView(0, null, cues)).getText().toString());
        return cues;
    }

    @Test
    public void cuesLoadInTheBackgroundAndFollowPlayback() throws Exception {
        ListView cues = playHeld();
        background.runAll();
        Host.advance(3);
        // Once released, the two cues replace the placeholder. Two, the current cue, gets
        // select_color while One keeps item_color.
        assertEquals(2, cues.getAdapter().getCount());
        assertEquals("Two", color(cues, 1, R.color.select_color));
        assertEquals("One", color(cues, 0, R.color.item_color));
        Host.advance(6);
        // After the further advance, Two's row switches to old_select_color; only its colour is
        // checked here.
        color(cues, 1, R.color.old_select_color);
    }

    @Test
    public void aLoadRestartedForTheSameFileShowsItsCues() throws Exception {
        ListView cues = playHeld();
        // the screen comes back while the load is held: the first poll's reply 7 asks for the file again
        Host.leave(screen);
        Host.rebind();
        screen.restart().resume();
        Host.advance(1);
        // the aborted load ends, then the restarted one runs (a loaded machine may take longer)
        for (int i = 0; i < 6 && cues.getAdapter().getCount() != 2; i++) {
            // Each round releases whatever is queued, then advances time, so a load queued by the
            // previous one also gets to run. The loop stops as soon as both cues show.
            background.runAll();
            Host.advance(1);
        }
        assertEquals(2, cues.getAdapter().getCount());
    }
}
