/*
 * Tests the file browser and the file sorter on real temporary folders. A query for a book folder
 * lists its audio files, nested ones included, labelled relative to the book. The browser lists
 * again only when the folder differs from the last one or after clear; otherwise hasList stays
 * false. The sorter is checked for no sort, name order and order by the digits in the path.
 */
package app.playback.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.playback2.FileListQuery;
import app.playback2.PlaybackState;
import app.player.api.PositionHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final PlaybackState state = new PlaybackState();
    private final FileBrowser browser = new FileBrowser(state);

    private FileListQuery load(File path) {
        FileListQuery query = new FileListQuery(path.getPath());
        browser.load(query);
        return query;
    }

    private static String labels(FileListQuery query) {
        String text = "";
        for (PositionHolder item : query.list.getItems()) text += item.label + " ";
        return text.trim();
    }

    private File book() throws Exception {
        File book = tmp.newFolder("book");
        // Files are created out of order and include cover.jpg, which is left out of the list, so
        // the labels show both the sorting and the filtering.
        for (String name : new String[] {"intro.mp3", "cd2/01.mp3", "cd1/02.mp3", "cd1/01.mp3", "cover.jpg"}) {
            new File(book, name).getParentFile().mkdirs();
            new File(book, name).createNewFile();
        }
        return book;
    }

    @Test
    public void listsNestedFilesRelativeToTheBookInSortedOrder() throws Exception {
        FileListQuery query = load(book());
        assertTrue(query.hasList);
        assertEquals("cd1/01.mp3 cd1/02.mp3 cd2/01.mp3 intro.mp3", labels(query));
    }

    @Test
    public void relistsOnlyWhenTheFolderChangedOrAfterClear() throws Exception {
        File book = book();
        load(book);
        // The same folder twice in a row gives no new list.
        assertFalse(load(book).hasList);
        File single = tmp.newFile("single.mp3");
        FileListQuery query = load(single);
        assertTrue(query.hasList);
        assertEquals("single.mp3", labels(query));
        // A single file lists its own folder, whose path ends with a separator.
        assertEquals(tmp.getRoot().getPath() + "/", query.getPath());
        query = load(book);
        assertTrue(query.hasList);
        // Going back to the book lists it again, with all four audio files.
        assertEquals(4, query.list.getItems().size());
        browser.clear();
        assertTrue(load(book).hasList);
    }

    private String sorted(int type, String... paths) {
        state.setSortType(type);
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) files[i] = new File(paths[i]);
        new FileSorter(state).sortFiles(files);
        String text = "";
        for (File file : files) text += file.getName() + " ";
        return text.trim();
    }

    @Test
    public void sortsByNothingByNameOrByDigitsInThePath() {
        String[] paths = {"/b/part10.mp3", "/b/part9.mp3", "/b/a.mp3"};
        // Type 0 keeps the given order. Type 1 compares names as text, so part10 comes before
        // part9. Type 2 compares the digits, so 9 comes before 10.
        assertEquals("part10.mp3 part9.mp3 a.mp3", sorted(0, paths));
        assertEquals("a.mp3 part10.mp3 part9.mp3", sorted(1, paths));
        assertEquals("a.mp3 part9.mp3 part10.mp3", sorted(2, paths));
        // An ISBN folder makes the digit key longer than an int holds.
        String isbn = "/books/9785170878123/";
        // All three files share the 13-digit folder number, so the order depends on the file
        // digits, and intro, which has none, comes first.
        assertEquals("intro.mp3 part9.mp3 part10.mp3",
                sorted(2, isbn + "part10.mp3", isbn + "part9.mp3", isbn + "intro.mp3"));
    }
}
