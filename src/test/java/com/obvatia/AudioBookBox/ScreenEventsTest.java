/*
 * Plays a ten-minute book on the main screen and checks that the screen's wake lock follows
 * screen-on, power and service broadcasts, and that it is released once the screen is destroyed
 * while charging.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenEventsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wakeLockFollowsScreenAndPowerEventsAndTheServiceCloses() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 600000);
        Host.bindService();
        ActivityController<AudioBookBoxActivity> screen = Robolectric.buildActivity(AudioBookBoxActivity.class).setup();
        AudioBookBoxActivity activity = screen.get();
        Host.play(activity, book);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // the screen coming on restarts the 60 s battery timeout
        Host.advance(50);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // 30 s after screen-on the 60 s timeout has not run out though 80 s have passed since play
        // began; 40 s more makes 70 s and the lock must be gone.
        Host.advance(30);
        assertTrue(lock.isHeld());
        Host.advance(40);
        assertFalse(lock.isHeld());

        // Connecting power must acquire a new lock rather than reuse the released one, and it must
        // be held.
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idle();
        assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The app's service-message broadcast carrying 15 must make the main screen finish.
        activity.sendBroadcast(new Intent("INTENT_MSG_SERVICE_KEY").putExtra("INTENT_MSG_SERVICE_KEY", 15));
        Host.idle();
        assertTrue(activity.isFinishing());

        // destroyed while charging: the countdown ends and the lock goes
        Host.battery(BatteryManager.BATTERY_STATUS_CHARGING);
        screen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
