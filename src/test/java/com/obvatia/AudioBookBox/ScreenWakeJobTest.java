/*
 * Checks SleepTimer's wake lock on its own, and the screen receiver that, together with the
 * manifest's power receiver, turns system broadcasts into the app's INTENT_MSG broadcasts.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.receivers.ScreenChangeVisibleBroadcastReceiver;

import app.playback.SleepTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** J12: the main screen's wake lock and the receivers that feed it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenWakeJobTest {

    @Test
    public void wakeLockFollowsTheScreenSettingsAndIsKeptAfterTheTimeoutOnlyWhileCharging() {
        // Under these screen settings the test expects a full wake lock on battery that is dropped
        // after about 30 s, and a dim lock while charging that outlasts that time.
        JobKit.prefs("battery_screen", "3", "power_screen2", "1", "battery_timer_key", "0");
        Host.battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        SleepTimer timer = new SleepTimer(Robolectric.buildActivity(AudioBookBoxActivity.class).get(),
                new AudioBookPreferences(JobKit.app()));
        timer.init();
        timer.setKeepAwake(false);
        timer.restartTimer();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // WakeLock has no public getter for its flags, so the field is read through reflection.
        assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        // Held at 29 s and gone at 31 s, so the battery timeout falls between the two.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(lock.isHeld());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(lock.isHeld());

        // Switching the battery to charging and restarting the timer must give a new, dimmer lock
        // that is still held after 31 s.
        Host.battery(BatteryManager.BATTERY_STATUS_CHARGING);
        timer.setKeepAwake(false);
        timer.restartTimer();
        lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(lock.isHeld());
    }

    @Test
    public void powerAndScreenBroadcastsBecomeTheAppsMessages() {
        // The manifest declares the power receiver; the main screen registers the screen receiver like this.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        JobKit.app().registerReceiver(new ScreenChangeVisibleBroadcastReceiver(), screen);
        // The expected string follows this order: power connected, disconnected, screen on, off.
        String[] system = {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF};
        StringBuilder messages = new StringBuilder();
        for (String action : system) {
            JobKit.app().sendBroadcast(new Intent(action));
            Host.idle();
        }
        // The recorded broadcasts include the four system ones sent here, so only INTENT_MSG
        // actions are collected.
        for (Intent intent : shadowOf(JobKit.app()).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith("INTENT_MSG")) {
                // Battery messages carry their value under "plugged", screen messages under their
                // own action name; -9 shows up for a missing extra.
                String key = action.equals("INTENT_MSG_BATTERY") ? "plugged" : action;
                messages.append(action).append('=').append(intent.getIntExtra(key, -9)).append(' ');
            }
        }
        // Power connected gives BATTERY=1 and disconnected 0; screen on gives SCREEN=1 and off 0.
        assertEquals("INTENT_MSG_BATTERY=1 INTENT_MSG_BATTERY=0 INTENT_MSG_SCREEN=1 INTENT_MSG_SCREEN=0 ", messages.toString());
    }
}
