package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.mylib.filelib.FileDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayBookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chosenFolderPlays() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 60000);
        Host.audio(book, "02.mp3", 90000);
        Host.audio(book, "03.mp3", 30000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("old_file_manager_key", true).commit();
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        Host.idle();
        ListView books = activity.findViewById(R.id.book_list);
        android.view.View row = books.getAdapter().getView(0, null, books);
        row.findViewById(R.id.buttonStartPlayer_).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(2, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, 1017, new Intent().putExtra("RESULT_PATH", book.getPath()));
        for (int i = 0; i < 5; i++) {
            Host.idle();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        ListView list = activity.findViewById(R.id.play_list);
        System.out.println("LIST " + (list.getAdapter() == null ? null : list.getAdapter().getCount()));
        System.out.println("END " + ((TextView) activity.findViewById(R.id.play_end_time)).getText());
        System.out.println("SEEK " + ((TextView) activity.findViewById(R.id.play_seek_time)).getText());
        System.out.println("ALL " + ((TextView) activity.findViewById(R.id.play_all_time)).getText());
        System.out.println("PCT " + ((TextView) activity.findViewById(R.id.play_percent_time)).getText());
    }
}
