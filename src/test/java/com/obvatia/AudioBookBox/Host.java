package com.obvatia.AudioBookBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import com.obvatia.preference.AudioBookPreferences;

import com.obvatia.service.ServicePlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/**
 * The host's part under Robolectric: the service's binder for the bind call, and MediaPlayer's
 * media info for each audio file.
 */
public final class Host {
    private static ServicePlayer bound;
    private static boolean rebind;

    /**
     * Also gives the device's sticky battery state, which the system always holds.
     */
    public static ServicePlayer bindService() {
        Application app = RuntimeEnvironment.getApplication();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // background work of AsyncTasks runs at once, in order
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServicePlayer service = bound = Robolectric.setupService(ServicePlayer.class);
        rebind = false;
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicePlayer.class),
                service.onBind(new Intent(app, ServicePlayer.class)));
        return service;
    }

    /**
     * The screen stops. Once it has unbound, the system calls onUnbind, whose true asks for onRebind on the
     * next bind; unbinding doesn't call onServiceDisconnected.
     */
    public static void leave(ActivityController<?> screen) {
        screen.pause().stop();
        if (!shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty()) {
            rebind = bound.onUnbind(new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class));
        }
    }

    /** What the system does before a screen binds again. */
    public static void rebind() {
        if (rebind) {
            bound.onRebind(new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class));
        }
    }

    public static void battery(int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    public static File audio(File dir, String name, int durationMs) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** Stores the book in slot 1 and taps it, as the user does. */
    public static void play(Activity screen, File book) {
        new AudioBookPreferences(screen).saveCategory(1, book.getPath());
        ListView books = screen.findViewById(R.id.book_list);
        books.getAdapter().getView(0, null, books).findViewById(R.id.buttonStartPlayer_).performClick();
        advance(2);
    }

    /** An intent as another activity gets it: parcelled, so its extras are copies. */
    public static Intent parcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run, a second at a time, so the screen's poll and playback go on; the screen's
     * own worker threads get a moment to post their results.
     */
    public static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            LockSupport.parkNanos(20_000_000L);
            idle();
        }
    }
}
