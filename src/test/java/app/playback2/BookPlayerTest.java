/*
 * Tests the book player on temporary folders of empty files. It covers resuming a single-file book
 * at a stored position, stepping next and previous to the ends of the list, random play never
 * picking the same file twice in a row, which setting changes updateSettings reports, and random
 * play with no listable file. selectNextFile returns 0 when it moved and -1 at an end, where it
 * also empties the file name.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obvatia.preference.AudioBookPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AudioBookPreferences host = new AudioBookPreferences(RuntimeEnvironment.getApplication());
    private final BookPlayer player = new BookPlayer(host);

    private String book(String... names) throws Exception {
        File book = tmp.newFolder();
        for (String name : names) new File(book, name).createNewFile();
        return book.getPath();
    }

    @Test
    public void singleFileBookResumesSavedPosition() throws Exception {
        // The file path goes through PlaybackManagerTest.onStorage, and the book is then opened
        // with a null folder, as a single-file book.
        String file = PlaybackManagerTest.onStorage(new File(book("a.mp3"), "a.mp3"));
        player.openBook(null, file, host.getConfigRoot());
        player.storePosition(4321);
        // Opening the same file again reads back the position stored after the first open.
        player.openBook(null, file, host.getConfigRoot());
        assertEquals(4321, player.getState().getResumePosition());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        String book = book("01.mp3", "02.mp3", "03.mp3");
        player.resetToPaths(book, "02.mp3");
        assertEquals(0, player.selectNextFile(true));
        assertEquals("03.mp3", player.state.getFileName());
        // Past the last file the step returns -1 and empties the name instead of wrapping to the
        // first file.
        assertEquals(-1, player.selectNextFile(true));
        assertEquals("", player.state.getFileName());
        player.resetToPaths(book, "02.mp3");
        assertEquals(0, player.selectNextFile(false));
        assertEquals("01.mp3", player.state.getFileName());
        assertEquals(-1, player.selectNextFile(false));
        assertEquals("", player.state.getFileName());
    }

    @Test
    public void randomNeverRepeatsTheLastPick() throws Exception {
        player.resetToPaths(book("01.mp3", "02.mp3"), "01.mp3");
        PlaybackState settings = new PlaybackState();
        settings.setBookRandom(1);
        // Turning random on by itself is not reported; updateSettings returns true only for a sort
        // type change.
        assertFalse(player.updateSettings(settings));
        String last = null;
        for (int i = 0; i < 20; i++) {
            assertEquals(0, player.selectNextFile(true));
            // Two files and twenty steps: each pick differs from the one before, so random play
            // alternates between the two files.
            assertNotEquals(last, player.state.getFileName());
            last = player.state.getFileName();
        }
    }

    @Test
    public void settingsChangeReportsOnlySortTypeAndEventResetsThem() throws Exception {
        PlaybackState settings = new PlaybackState();
        settings.setBookRandom(1);
        settings.setVolume(9);
        assertFalse(player.updateSettings(settings));
        assertEquals(9, player.state.getVolume());
        settings.setSortType(2);
        assertTrue(player.updateSettings(settings));
        // resetToPaths joins folder and file with a separator and sets random back to 0 and sort
        // back to 1, whatever updateSettings set before.
        player.resetToPaths("/b", "x.mp3");
        assertEquals("/b/x.mp3", player.state.getPath());
        assertEquals(0, player.state.getBookRandom());
        assertEquals(1, player.state.getSortType());
    }

    @Test
    public void randomWithNoListedFileEndsTheBook() throws Exception {
        // A file with an upper-case extension is not listed, so random play finds no file and ends
        // the book.
        player.resetToPaths(book("01.MP3"), "01.MP3");
        PlaybackState settings = new PlaybackState();
        settings.setBookRandom(1);
        player.updateSettings(settings);
        assertEquals(-1, player.selectNextFile(true));
        assertEquals("", player.state.getFileName());
    }
}
