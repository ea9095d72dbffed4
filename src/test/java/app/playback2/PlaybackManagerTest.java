/*
 * Saves a book's playback state through one PlaybackManager and reads it back through a fresh one.
 * The tests check the restored values and where the config file lands: config.xml inside a book
 * folder, the file name plus .config.xml beside a single-file book, or a flattened name under a
 * config root. The last two tests call ConfigStore.openConfig directly to pin its name mapping and
 * shortening.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The same folder seen under the /mnt storage prefix, which the config root maps. */
    static String onStorage(File file) {
        // Since /mnt/.. is the filesystem root, the result still names the same folder; for
        // example /tmp/j1/book becomes /mnt/../tmp/j1/book.
        return "/mnt/.." + file.getAbsolutePath();
    }

    private static PlaybackManager manager() {
        return new PlaybackManager(RuntimeEnvironment.getApplication());
    }

    private static PlaybackState saved(String folder, String file, int pos, String root) {
        PlaybackManager pm = manager();
        pm.state.setPaths(folder, file);
        pm.state.setVolume(7);
        pm.state.setSortType(2);
        pm.state.setDirectionText(true);
        pm.save(pos, root);
        // A second manager makes the returned state come from the config on disk, not from fields
        // pm was given.
        PlaybackManager reopened = manager();
        // openFile is given the folder when one is set, else the file path.
        assertTrue(reopened.openFile(folder != null ? folder : file, root, false));
        return reopened.getState();
    }

    private File book() throws Exception {
        File book = tmp.newFolder("book");
        new File(book, "02.mp3").createNewFile();
        return book;
    }

    @Test
    public void folderAndSingleFileBooksComeBackAsSaved() throws Exception {
        File book = book();
        PlaybackState state = saved(book.getPath(), "02.mp3", 4321, null);
        assertTrue(new File(book, "config.xml").exists());
        assertEquals(new File(book, "02.mp3").getPath(), state.getPath());
        assertEquals(4321, state.getResumePosition());
        assertEquals(7, state.getVolume());
        assertEquals(2, state.getSortType());
        assertTrue(state.isDirectionText());
        String file = new File(book, "02.mp3").getAbsolutePath();
        // A null folder makes this a single-file book opened by its absolute path, so its config
        // is expected beside the file.
        assertEquals(99, saved(null, file, 99, null).getResumePosition());
        assertTrue(new File(file + ".config.xml").exists());
    }

    @Test
    public void configRootHoldsTheConfigOutsideTheBook() throws Exception {
        File book = book();
        File root = tmp.newFolder("root");
        assertEquals(55, saved(onStorage(book), "02.mp3", 55, root.getPath()).getResumePosition());
        assertFalse(new File(book, "config.xml").exists());
        // Exactly one entry, the mapped config, is created under the root.
        assertEquals(1, root.list().length);
    }

    @Test
    public void missingFileOrCorruptConfigIsNotRestored() throws Exception {
        File book = book();
        PlaybackManager pm = manager();
        pm.state.setPaths(book.getPath(), "gone.mp3");
        // The save still writes config.xml, but openFile refuses it because gone.mp3 does not
        // exist, so the state path stays null.
        pm.save(10, null);
        assertFalse(pm.openFile(book.getPath(), null, false));
        assertNull(pm.getState().getPath());
        // The element is left unterminated so parsing fails, and a fresh manager must reject the
        // config even though 02.mp3 exists.
        Files.write(new File(book, "config.xml").toPath(), "<Config FileName=\"02.mp3\" TimePos=\"5\"".getBytes());
        assertFalse(manager().openFile(book.getPath(), null, false));
    }

    @Test
    public void configStoreMapsStoragePathsIntoTheRootAndShortensLongNames() throws Exception {
        String root = tmp.newFolder("root").getPath();
        ConfigStore store = new ConfigStore(null, RuntimeEnvironment.getApplication());
        assertEquals(root + "/emulated.0.Books.Tolkien.config.xml",
                store.openConfig("/storage/emulated/0/Books/Tolkien/", root));
        String x200 = new String(new char[200]).replace('\0', 'x');
        String name = root + "/emulated.0." + x200 + ".config.xml";
        String cut = store.openConfig("/storage/emulated/0/" + x200 + "/", root);
        // The full path is cut to 196 characters by keeping the tail of the file name: with a root
        // of length R the kept name has 195 - R characters, and R + 1 + (195 - R) = 196.
        assertEquals(root + "/" + name.substring(root.length() + 1 + name.length() - 196), cut);
        assertTrue(new File(cut).exists());
    }

    @Test
    public void longBookFolderKeepsItsConfigName() throws Exception {
        String x90 = new String(new char[90]).replace('\0', 'x');
        File book = tmp.newFolder(x90, x90 + "y");
        String config = new ConfigStore(null, RuntimeEnvironment.getApplication()).openConfig(book.getPath() + "/", null);
        // With no root the name stays config.xml, though the two nested folders add 182 characters
        // (90, a slash, 91) to the path.
        assertEquals(new File(book, "config.xml").getPath(), config);
        assertTrue(new File(config).exists());
    }
}
