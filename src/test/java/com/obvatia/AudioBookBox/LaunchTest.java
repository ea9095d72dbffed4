/*
 * Launch tests under Robolectric. The main screen is built after Host binds the player service,
 * and it lists six book slots; with nothing saved, the first slot reads "empty". The
 * notification's target activity hands its action on to the main screen and then finishes.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;

import obvatia.com.player.activity.StartMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainScreenShowsSixEmptySlots() {
        // The service is bound before the screen is created, so the screen's bind call gets the
        // binder Host registered for ServicePlayer; idling the main looper then runs what the
        // screen posted during setup.
        Host.bindService();
        AudioBookBoxActivity activity = Robolectric.setupActivity(AudioBookBoxActivity.class);
        Host.idle();
        ListView books = activity.findViewById(R.id.book_list);
        assertEquals(6, books.getAdapter().getCount());
        TextView title = books.getAdapter().getView(0, null, books).findViewById(R.id.title_book);
        assertEquals("empty", title.getText().toString());
    }

    @Test
    public void notificationTargetForwardsToTheMainScreen() {
        // The activity is built with the action "OPEN", which the forwarded intent must carry
        // unchanged.
        StartMainActivity start = Robolectric.buildActivity(StartMainActivity.class, new Intent("OPEN")).setup().get();
        Intent forward = shadowOf(start).getNextStartedActivity();
        assertEquals(AudioBookBoxActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("OPEN", forward.getAction());
        assertTrue(start.isFinishing());
    }
}
