/*
 * Starts whatever activity the manifest marks as launcher and dumps its visible views as indented
 * text on standard output. The launcher class comes from the package manager's launch intent, so
 * no activity is named in the code. When the book property is set, each audio file in that folder
 * is registered with the shadow MediaPlayer before Host.play starts the book. print walks the tree
 * depth-first and expands each adapter view through its adapter rows rather than its child views.
 */
package com.obvatia.AudioBookBox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvatia.mylib.filelib.AudioFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The start example (README): runs the launcher activity of the manifest under Robolectric and
 * prints what the screen shows. The host's part only: the service's binder for the bind call and,
 * with -Dbook, MediaPlayer's media info of the book's files (60 s each).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.bindService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(main, launch).setup().get();
        Host.advance(1);
        // -Dbook=<folder> plays that folder from slot 1; MediaPlayer gets each audio file's media info
        String book = System.getProperty("book");
        if (book != null) {
            // The book property must name a directory, because listFiles returns null otherwise.
            for (File file : new File(book).listFiles()) {
                if (AudioFiles.isAudioFile(file.getName())) {
                    // 60000 is the duration in milliseconds and 0 the preparation delay, so each
                    // file acts as a one-minute track that prepares at once.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
                }
            }
            Host.play(screen, new File(book));
            Host.advance(3);
        }
        System.out.println("== " + screen.getTitle() + " (" + main.getSimpleName() + ")");
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Hidden views and their subtrees are skipped. Direct children of a DrawerLayout are the
        // exception, so a closed drawer's content is still printed.
        if (view.getVisibility() != View.VISIBLE && !(view.getParent() instanceof androidx.drawerlayout.widget.DrawerLayout)) {
            return;
        }
        // Views without a positive id get no name. The rest use their resource entry name, which
        // carries no package or type.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // AdapterView is tested before ViewGroup because it is itself a ViewGroup. Its rows are
        // printed from the adapter, two spaces deeper.
        if (view instanceof AdapterView) {
            Adapter rows = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + name + ": " + (rows == null ? 0 : rows.getCount()) + " rows");
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                print(rows.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups pass the same indent on, so only adapter rows add depth to the
            // printout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + (name.isEmpty() ? "" : name + ": ") + ((TextView) view).getText());
        } else if (!name.isEmpty() && !name.startsWith("action")) {
            System.out.println(indent + "[" + name + "]");
        }
    }
}
