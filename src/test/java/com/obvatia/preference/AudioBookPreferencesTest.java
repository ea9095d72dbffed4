/*
 * Exercises AudioBookPreferences against the Robolectric application: moving and swapping slots,
 * the lower bound on the book count, and when a book counts as opened. slots() bypasses the class
 * and reads the raw preferences file, joining keys CatName1 to CatName3 into one string. fill()'s
 * starting order therefore reads "u1u2u3".
 */
package com.obvatia.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioBookPreferencesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioBookPreferences prefs = new AudioBookPreferences(context);

    private String slots() {
        SharedPreferences store = context.getSharedPreferences("AudioBooksBoxPrefsFile", Context.MODE_PRIVATE);
        // A missing key joins as the text "null", so an empty slot still shows in the result.
        return store.getString("CatName1", null) + store.getString("CatName2", null) + store.getString("CatName3", null);
    }

    private void fill() {
        // Refilled before each move so that every step starts from u1, u2, u3.
        for (int i = 1; i <= 3; i++) prefs.saveCategory(i, "u" + i);
    }

    @Test
    public void slotsMoveDownUpAndSwap() {
        fill();
        // Moving down from 1 to 3 puts u1 last and shifts the others up. Moving up from 3 to 1
        // does the reverse, while a swap only exchanges the two ends.
        prefs.moveCategoryDown(1, 3);
        assertEquals("u2u3u1", slots());
        fill();
        prefs.moveCategoryUp(3, 1);
        assertEquals("u3u1u2", slots());
        fill();
        prefs.swapCategories(1, 3);
        assertEquals("u3u2u1", slots());
    }

    @Test
    public void amountOfBooksIsNeverBelowSix() {
        assertEquals(6, prefs.getAmountBooks());
        // A value below six reads back as six, while nine is kept as set.
        prefs.setAmountBooks(3);
        assertEquals(6, prefs.getAmountBooks());
        prefs.setAmountBooks(9);
        assertEquals(9, prefs.getAmountBooks());
    }

    @Test
    public void bookIsOpenWhenDefaultSlotPathExists() throws Exception {
        assertFalse(prefs.isBookOpened());
        File book = tmp.newFolder("book");
        File file = new File(book, "a.mp3");
        file.createNewFile();
        // A file path in slot 2 makes the default book that file's folder. Pointing slot 2 at a
        // missing path leaves the book closed. Slot 4 holding the existing folder opens it again.
        prefs.saveCategory(2, file.getPath());
        assertEquals(book.getPath(), prefs.getDefaultBook().url);
        prefs.saveCategory(2, new File(book, "gone").getPath());
        assertFalse(prefs.isBookOpened());
        prefs.saveCategory(4, book.getPath());
        assertTrue(prefs.isBookOpened());
    }
}
