/*
 * Checks how BookButtonAdapter and SelectBookAdapter handle file dialog results, with a fake
 * PlayerController that records each playFile call as "xmlpath|filename". In the first test,
 * result 1015 for request 2 and result 1017 for request 3 store the chosen path as categories 1
 * and 2 and start playback. Other codes and requests start nothing, and category 3 stays empty.
 * The second test gives SelectBookAdapter a system document-tree Uri and expects a folder path
 * under external storage.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.service.PlayerController;

import app.books.ui.BookAdapterBase;
import app.books.ui.BookButtonAdapter;
import app.books.ui.SelectBookAdapter;
import app.playback2.PlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterResultTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> played = new ArrayList<>();
    /**
     * bind and start report false and the other commands do nothing, so only playFile calls leave
     * a trace.
     */
    private final PlayerController service = new PlayerController() {
        public boolean bind() { return false; }
        public void playFile(String xmlpath, String filename, boolean b) { played.add(xmlpath + "|" + filename); }
        public void stop() { }
        public boolean start() { return false; }
        public void release() { }
        public void sendCommand(int what, Bundle bundle) { }
    };

    @Test
    public void bothAdaptersStoreOnlyChosenPathsInRange() throws Exception {
        File folder = tmp.newFolder("book");
        File file = Host.audio(folder, "one.mp3", 1000);
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("old_file_manager_key", true).commit();
        AudioBookPreferences prefs = new AudioBookPreferences(activity);
        PlaybackManager loader = new PlaybackManager(activity);
        // Both adapters share one preferences object and write the same slots, so played is
        // cleared before each adapter's checks.
        for (BookAdapterBase adapter : new BookAdapterBase[]{
                new BookButtonAdapter(activity, activity.getResources(), prefs, loader, activity, service),
                new SelectBookAdapter(activity, activity.getResources(), prefs, loader, activity, service)}) {
            played.clear();
            adapter.onActivityResult(2, 1015, new Intent().putExtra("RESULT_PATH", file.getPath()));
            assertEquals(file.getPath(), prefs.loadCategory(1, false).url);
            adapter.onActivityResult(3, 1017, new Intent().putExtra("RESULT_PATH", folder.getPath()));
            assertEquals(folder.getPath() + "/", prefs.loadCategory(2, false).url);
            // A file result plays with a null xmlpath and the file name, while a folder result
            // plays with the folder path plus a trailing slash and a null file name.
            assertEquals("null|" + file.getPath() + ", " + folder.getPath() + "/|null", String.join(", ", played));

            played.clear();
            adapter.onActivityResult(4, 1016, new Intent().putExtra("RESULT_PATH", folder.getPath()));
            // Neither 1016 nor 0 for request 4 may store a path or start playback.
            adapter.onActivityResult(4, 0, new Intent().putExtra("RESULT_PATH", folder.getPath()));
            adapter.onActivityResult(1, 1017, new Intent().putExtra("RESULT_PATH", folder.getPath()));
            // Requests 1 and 8 fall outside the handled ones, so even 1017 must start nothing.
            adapter.onActivityResult(8, 1017, new Intent().putExtra("RESULT_PATH", folder.getPath()));
            assertNull(prefs.loadCategory(3, false));
            assertEquals(0, played.size());
        }
    }

    @Test
    public void selectAdapterStoresAFolderFromTheSystemPicker() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "Books/Tale");
        Host.audio(shared, "a.mp3", 1000);
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        AudioBookPreferences prefs = new AudioBookPreferences(activity);
        new SelectBookAdapter(activity, activity.getResources(), prefs, new PlaybackManager(activity), activity, service)
                .onActivityResult(2, Activity.RESULT_OK, new Intent().setData(
                        Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABooks%2FTale")));
        // The Uri resolves to the shared folder under external storage, stored with a trailing
        // slash like a dialog-chosen folder.
        assertEquals(shared.getPath() + "/", prefs.loadCategory(1, false).url);
        assertEquals(shared.getPath() + "/|null", String.join(", ", played));
    }
}
