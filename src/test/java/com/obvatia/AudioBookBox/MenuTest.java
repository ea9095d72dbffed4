/*
 * Checks the main screen's navigation drawer. drawer opens it, reads each item's title from the
 * adapter and closes it again, idling the looper after both steps. With no book playing, only
 * Settings is listed. Once Host has played a book, "Book setup" comes first, and tapping each item
 * starts its matching activity.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.BookSetupActivity;
import com.obvatia.preference.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String drawer(AudioBookBoxActivity activity) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START);
        Host.idle();
        ListView list = activity.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each drawer item's view is a TextView, and its text is the item's title.
            titles.append(i == 0 ? "" : "|").append(((TextView) adapter.getView(i, null, list)).getText());
        }
        layout.closeDrawers();
        Host.idle();
        return titles.toString();
    }

    @Test
    public void menusFollowTheBookAndReachTheirScreens() throws Exception {
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        assertEquals("Settings", drawer(activity));
        ListView list = activity.findViewById(R.id.left_drawer);
        // The item at position 0 is Settings here, so tapping it starts SettingsActivity.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 60000);
        // Host.play saves the folder in slot 1, taps it and lets 2 seconds run, so the drawer is
        // read while the book plays.
        Host.play(activity, book);
        assertEquals("Book setup|Settings", drawer(activity));
        // The same list now has "Book setup" at position 0, so the same tap starts
        // BookSetupActivity.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(BookSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
