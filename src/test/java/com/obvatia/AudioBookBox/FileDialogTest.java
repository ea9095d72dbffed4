/*
 * Opens the FileDialog activity over a temp folder. Folders are listed before .mp3 files, each
 * group sorted by name, while notes.txt is left out in mode 0. Picking a file returns 1015 with
 * its path, and cancel returns 1017 with the current folder. Mode 4 asks for a name and then a
 * second dialog for an existing file, and returns 1018 with the full path. The settings helper
 * builds FileDialogSettings through its Parcel CREATOR, so the write order below must match the
 * order it reads.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.mylib.filelib.FileDialog;
import com.obvatia.mylib.filelib.FileDialogSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    @Before
    public void files() throws Exception {
        root = tmp.newFolder("root");
        new File(root, "b").mkdir();
        new File(root, "a").mkdir();
        new File(root, "z.mp3").createNewFile();
        new File(root, "c.mp3").createNewFile();
        new File(root, "notes.txt").createNewFile();
    }

    private static FileDialogSettings settings(String start, int mode) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(start);
        parcel.writeInt(mode);
        parcel.writeInt(android.R.string.ok);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeStringArray(new String[0]);
        // The parcel is rewound so the CREATOR reads from the first value written.
        parcel.setDataPosition(0);
        return FileDialogSettings.CREATOR.createFromParcel(parcel);
    }

    private static FileDialog open(FileDialogSettings settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class).putExtra("Settings", settings);
        ActivityController<FileDialog> controller = Robolectric.buildActivity(FileDialog.class, intent);
        return controller.setup().get();
    }

    static String rows(FileDialog dialog) {
        ListView list = dialog.getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.file_dialog_name);
            names.append(i == 0 ? "" : " ").append(name.getText());
        }
        return names.toString();
    }

    static void tap(FileDialog dialog, int row) {
        ListView list = dialog.getListView();
        // Row index, position and id are all passed as the same number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void listsFoldersFirstAndReturnsAChoice() {
        FileDialog dialog = open(settings(root.getPath(), 0));
        // The two navigation rows come first, and a and b are listed in sorted order although b
        // was created first.
        assertEquals("/ ../ a b c.mp3 z.mp3", rows(dialog));
        // Row 4 is c.mp3 in that listing.
        tap(dialog, 4);
        dialog.findViewById(R.id.file_dialog_ok).performClick();
        assertEquals(1015, shadowOf(dialog).getResultCode());
        assertEquals(new File(root, "c.mp3").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));

        dialog = open(settings(root.getPath(), 0));
        // Row 2 is the empty folder a, so only the two navigation rows remain.
        tap(dialog, 2);
        assertEquals("/ ../", rows(dialog));
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("/ ../ a b c.mp3 z.mp3", rows(dialog));
        dialog.findViewById(R.id.file_dialog_cancel).performClick();
        assertEquals(1017, shadowOf(dialog).getResultCode());
        // Cancel reports the folder shown at that moment, which after going back is the root
        // again.
        assertEquals(root.getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void newFileModeAsksANameAndConfirmsOverwrite() throws Exception {
        new File(root, "old.kb4").createNewFile();
        FileDialog dialog = open(settings(root.getPath(), 4));
        dialog.findViewById(R.id.file_dialog_ok).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("old");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Because old.kb4 exists, a second confirmation dialog must replace the name prompt before
        // the result is set.
        assertTrue(confirm != ask);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1018, shadowOf(dialog).getResultCode());
        assertEquals(new File(root, "old.kb4").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }
}
