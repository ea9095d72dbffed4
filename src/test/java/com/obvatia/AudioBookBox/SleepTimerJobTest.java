/*
 * Runs ServicePlayer's sleep timer from three sources: preferences sent when a PlaybackService
 * client connects, command 9 bundles from a raw Client, and the settings screen while a book
 * plays. The looper clock is pushed past the timer's points: the warning sound with a waking lock
 * near 300 s, then about 20 s of grace before the pause or stop. Replies are read by sending
 * position requests and collecting the reply codes, so a 5 or 7 appearing among the 6s marks the
 * timer acting.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.preference.SettingsActivity;
import com.obvatia.service.PlaybackService;
import com.obvatia.service.ServicePlayer;

import app.res.ResIdCount;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J9: the service's sleep timer, its grace period, the shake and the three ways it ends. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** ShakeDetector reads System.currentTimeMillis(); instrumented, that follows the looper clock. */
    @Test
    @Config(instrumentedPackages = "app.media.service")
    public void settingsSentOnConnectPauseAfterTheGraceAndAShakeRestartsTheTimer() throws Exception {
        // A shadow accelerometer is registered so the shake detector has a sensor to listen to.
        SensorManager sensors = (SensorManager) JobKit.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        File book = JobKit.book(tmp, "book", 1200000);
        JobKit.prefs("SleepTimerEnabled", true, "sleeptimer_interval", "0", "hard_shake_key", "2");
        ServicePlayer service = Host.bindService();
        List<Message> replies = new ArrayList<>();
        PlaybackService screen = JobKit.connect(replies);
        screen.playFile(book.getPath() + "/", null, false);
        Host.idle();
        // Clears the replies that came with connecting and starting, so later polls show only new
        // codes.
        poll(screen, replies);
        // The sound pool is reached by reflection through the service's controller field to see
        // which sounds played.
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "controller"), "soundPool");

        // By 301 s the timer sound has played and a full wake lock that also wakes the device is
        // held.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        assertFalse(shadowOf(sounds).getResourcePlaybacks(ResIdCount.TIMER_SOUND).isEmpty());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(lock.isHeld());
        // i % 2 * 20 alternates x between 0 and 20 over six readings 100 ms apart, which is the
        // shake.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {i % 2 * 20, 0, 0}).build());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The detector judges the shake on a java.util.Timer thread after 500 ms of real time and posts it to
        // the main looper; no looper clock drives that thread, so wait (bounded) for the post.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Stops waiting as soon as the detector's post lands on the main looper, or after 10 s of
        // real time.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end) {
            Thread.yield();
        }
        Host.idle();
        // The shake must drop the waking lock.
        assertFalse(lock.isHeld());
        // 30 s later only the position reply comes back, so the shake restarted the timer instead
        // of letting the grace run out.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("6", poll(screen, replies));
        // A further 300 s runs the restarted timer out: reply 5 arrives, the notification shows
        // Paused and offers Play.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertEquals("5", poll(screen, replies));
        assertEquals("Paused 01.mp3", JobKit.title(service));
        assertEquals("Previous|Play|Stop|Next", JobKit.actions(service));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // A minute later even the position request gets no reply.
        assertEquals("", poll(screen, replies));
    }

    @Test
    public void fullOffStopsTheServiceAfterTheGraceAndSays15() throws Exception {
        File book = JobKit.book(tmp, "book", 1200000);
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        // Five minutes with full-off and no track-end wait, sent before the book is opened.
        client.send(9, sleep(5, false, true));
        client.send(1, JobKit.open(book));
        JobKit.serviceKeys();
        // Not stopped at 319 s but stopped by 321 s, so the service stops itself about 20 s after
        // the five minutes.
        ShadowLooper.idleMainLooper(319, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("15", JobKit.serviceKeys());
    }

    /** Fails if MediaPlayerWrapper's own completion listener is set before configureListeners() again. */
    @Test
    public void waitForTrackEndStopsAtTheEndOfThatTrack() throws Exception {
        // Two 400 s tracks, so the timer's five minutes run out partway through the first track.
        File book = JobKit.book(tmp, "book", 400000, 400000);
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        client.send(9, sleep(5, true, false));
        client.send(1, JobKit.open(book));
        client.send(6, null);
        // Discards the codes so far, leaving the next call to show only replies from later on.
        client.codes();
        // At 399 s the first track has not ended, so only the position reply comes.
        ShadowLooper.idleMainLooper(399, TimeUnit.SECONDS);
        client.send(6, null);
        assertEquals("6", client.codes());
        // Once the first track ends at 400 s the reply codes are 5 then 7; reply 7 shows PlayMode
        // 2 with 02.mp3 loaded and paused rather than playing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        client.send(6, null);
        Bundle info = client.last(7).getData();
        assertEquals("5,7", client.codes());
        assertEquals(2, info.getInt("PlayMode"));
        assertEquals("02.mp3", info.getString("OnlyFileName"));
        assertEquals("Paused 02.mp3", JobKit.title(service));
        // After stopping at the track end nothing more is sent, not even a reply to the position
        // request.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        client.send(6, null);
        assertEquals("", client.codes());
    }

    /** Fails if the screen binds only once: the settings then reach the service only at the first connection. */
    @Test
    public void timerSwitchedOnInSettingsPausesTheBookThatPlays() throws Exception {
        File book = JobKit.book(tmp, "book", 1200000);
        Host.bindService();
        ActivityController<AudioBookBoxActivity> screen = Robolectric.buildActivity(AudioBookBoxActivity.class).setup();
        Host.play(screen.get(), book);
        // The settings menu item starts SettingsActivity; that intent is used to build the
        // settings screen while the main screen is left.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        Host.leave(screen);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        ((CheckBoxPreference) settings.get().findPreference("SleepTimerEnabled")).setChecked(true);
        ((ListPreference) settings.get().findPreference("sleeptimer_interval")).setValue("0");
        // Back from settings, the host is rebound and the main screen restarted, so the new timer
        // settings have a connection on which to reach the service.
        settings.get().onBackPressed();
        Host.rebind();
        screen.restart().resume();
        Host.advance(2);
        assertTrue(new AudioBookPreferences(screen.get()).getPlayState());
        // 325 s covers the five minutes plus the grace, so the stored play state must then be
        // false.
        ShadowLooper.idleMainLooper(325, TimeUnit.SECONDS);
        Host.advance(1);
        assertFalse(new AudioBookPreferences(screen.get()).getPlayState());
    }

    /**
     * Builds the bundle command 9 is sent with: minutes, whether to wait for the track's end, and
     * whether to stop the whole service.
     */
    private static Bundle sleep(int minutes, boolean trackEnd, boolean fullOff) {
        Bundle data = new Bundle();
        data.putInt("SleepTimerConst", minutes);
        data.putBoolean("SleepTrack", trackEnd);
        data.putBoolean("Sleep_full_off", fullOff);
        return data;
    }

    /** Sends the screen's position request (6) and gives the reply codes since the last call. */
    private static String poll(PlaybackService screen, List<Message> replies) {
        // Codes are joined with commas in the order they arrived, e.g. "5" or "5,7", and the list
        // is cleared so each poll sees only its own replies.
        screen.sendCommand(6, null);
        Host.idle();
        StringBuilder out = new StringBuilder();
        for (Message msg : replies) {
            out.append(out.length() == 0 ? "" : ",").append(msg.what);
        }
        replies.clear();
        return out.toString();
    }
}
