/*
 * Drives the per-slot menu of the main activity's book list under Robolectric, checking how taps
 * and long presses on its buttons reorder, clear, add and delete slots. Setup stores folders a, b
 * and c in slots 1 to 3 through the preferences, each folder holding one audio file. The helpers
 * read rows by 1-based slot from the list's adapter. menu() opens a row's menu by long-pressing
 * its start button and returns one of its buttons. Each test's later assertions depend on the slot
 * order its earlier steps left.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.AudioBookPreferences;

import app.books.ui.SelectBookAdapter;
import app.playback2.PlaybackManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SlotMenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AudioBookBoxActivity activity;
    private AudioBookPreferences prefs;
    private ListView books;

    @Before
    public void start() throws Exception {
        Host.bindService();
        activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        prefs = new AudioBookPreferences(activity);
        for (String name : new String[]{"a", "b", "c"}) {
            File folder = tmp.newFolder(name);
            Host.audio(folder, "01.mp3", 1000);
            // Maps the folder name to its slot: 'a' gives 1, 'b' gives 2 and 'c' gives 3.
            prefs.saveCategory(name.charAt(0) - 'a' + 1, folder.getPath());
        }
        books = activity.findViewById(R.id.book_list);
    }

    private View row(int slot) {
        // Slots are 1-based and adapter positions 0-based. Passing no convertView builds a fresh
        // row, so it reflects the adapter's current state.
        return books.getAdapter().getView(slot - 1, null, books);
    }

    private String title(int slot) {
        return ((TextView) row(slot).findViewById(R.id.title_book)).getText().toString();
    }

    private View menu(int slot, int button) {
        row(slot).findViewById(R.id.buttonStartPlayer_).performLongClick();
        // The row is built again after the long press, because the clicked view was made before
        // the menu opened. The new row must show the menu buttons in place of the title.
        View row = row(slot);
        assertEquals(View.VISIBLE, row.findViewById(R.id.menu_buttons).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.title_book).getVisibility());
        return row.findViewById(button);
    }

    @Test
    public void tapsMoveOneAndClear() {
        // A tap moves a slot by one: up on slot 2 swaps a and b, then down on slot 2 swaps a with
        // c, leaving b, c, a.
        menu(2, R.id.folder_up_main_menu).performClick();
        assertEquals("b", title(1));
        assertEquals("a", title(2));
        menu(2, R.id.folder_down_main_menu).performClick();
        assertEquals("c", title(2));
        assertEquals("a", title(3));
        // Clearing leaves the slot's row showing "empty", and the list stays six rows long.
        menu(3, R.id.folder_remove_main_menu).performClick();
        assertEquals("empty", title(3));
        assertEquals(6, books.getAdapter().getCount());
    }

    @Test
    public void longPressesAddMoveAndDeleteWithFiles() {
        // A long press moves a slot to an end: up from slot 3 gives c, a, b, and down from slot 1
        // sends c to slot 6, the last of six rows, lifting a to slot 1.
        menu(3, R.id.folder_up_main_menu).performLongClick();
        assertEquals("c", title(1));
        assertEquals("a", title(2));
        menu(1, R.id.folder_down_main_menu).performLongClick();
        assertEquals("c", title(6));
        assertEquals("a", title(1));

        // Long-pressing plus adds a seventh row and starts a chooser with request code 8.
        // Answering it with result code 1016 and an empty intent leaves six rows again.
        menu(1, R.id.folder_plus_main_menu).performLongClick();
        assertEquals(7, books.getAdapter().getCount());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, 1016, new Intent());
        assertEquals(6, books.getAdapter().getCount());

        // Slot 2's folder path is read before removal so that its deletion can be checked
        // afterwards.
        File folder = new File(prefs.loadCategory(2, false).url);
        menu(2, R.id.folder_remove_main_menu).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The folder is checked only after Host.idle, once the confirmed removal has had its turn
        // to run.
        Host.idle();
        assertFalse(folder.exists());
        assertEquals("empty", title(2));
    }

    @Test
    public void selectAdapterShowsABookWithAMissingFileAndRemovesAnEmptySlotWithConfirm() {
        // configs beside the books: under the long files dir, ConfigStore's cut may leave slots one config name
        JobKit.prefs("save_audiobook_position", "1");
        // Saves a playback state under the preferences' config root for folder b, naming a file
        // gone.mp3 that does not exist. A fresh adapter is then installed so it reads that state.
        PlaybackManager stale = new PlaybackManager(activity);
        stale.state.setPaths(new File(tmp.getRoot(), "b").getPath(), "gone.mp3");
        stale.save(10, prefs.getConfigRoot());
        books.setAdapter(new SelectBookAdapter(activity, activity.getResources(), prefs,
                new PlaybackManager(activity), activity, null));
        // With that state saved, slot 2 reads "empty".
        assertEquals("empty", title(2));
        // Slot 5 was never filled, yet removing it still asks for confirmation. Afterwards it
        // stays "empty" and slot 1 keeps a.
        menu(5, R.id.folder_remove_main_menu).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("empty", title(5));
        assertEquals("a", title(1));
    }
}
