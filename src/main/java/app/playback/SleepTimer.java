/*
 * Keeps the device awake during playback with a wake lock whose kind comes from saved screen
 * settings, and lets it go when an idle countdown ends on battery. init must run first: it fetches
 * the PowerManager and builds the countdown that restartTimer needs. acquireWakeLock picks the
 * lock from the charging or battery screen preference, and restartTimer rearms the countdown,
 * rebuilding it when the timeout preference has changed.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.PowerManager;

import com.obvatia.AudioBookBox.R;
import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.preference.AudioBookPreferences;

import app.logging.Logger;

public class SleepTimer {
    private CountDownTimer timer;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private boolean disabled = false;
    private int durationSeconds = -1;
    private AudioBookBoxActivity activity;
    private AudioBookPreferences preferences;

    public SleepTimer(AudioBookBoxActivity activity, AudioBookPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Maps the stored timeout choice 0 to 4 onto seconds; an unset value (-1) or any other value
     * gives 60.
     */
    private int timeoutSeconds() {
        int timeOut = preferences.getIntPref(R.string.battery_timer_key, -1);
        switch (timeOut) {
            case 0: {// 30s
                return 30;
            }
            case 1: {// 45s
                return 45;
            }
            case 2: {// 60s
                return 60;
            }
            case 3: {// 3m
                return 180;
            }
            case 4: {// 5m
                return 300;
            }
        }

        return 60;
    }

    /**
     * Charger and battery have separate screen preferences; an unset one reads as -1, which
     * acquireWakeLock handles in its default branch.
     */
    private int readScreenSetting() {
        return isCharging() ? preferences.getIntPref(R.string.power_screen2, -1)
                            : preferences.getIntPref(R.string.battery_screen, -1);
    }

    private boolean isWakeLockHeld() {
        return (wakeLock != null && wakeLock.isHeld());
    }

    private void createTimer() {
        timer = null;
        durationSeconds = timeoutSeconds();
        // Duration is in milliseconds with a 10 s tick used only for logging; for example, choice
        // 3 gives 180 s, so 180000 ms with a tick about every 10 s.
        timer = new CountDownTimer(durationSeconds * 1000, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.getInstance().logInfo("CountDownTimer Tick");
            }

            @Override
            public void onFinish() {
                Logger.getInstance().logInfo("CountDownTimer finish");
                // On charger the lock stays held when the countdown runs out.
                if (!isCharging()) {
                    releaseWakeLock();
                }
            }
        };
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isCharging() {
        // read the sticky battery status broadcast
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Registering a null receiver only returns the last sticky battery broadcast, without
        // subscribing.
        Intent batteryStatus = activity.getApplicationContext().
                registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // check if charging
        return (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (status == BatteryManager.BATTERY_STATUS_FULL);
    }

    public void init() {
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        createTimer();
    }

    /**
     * Does nothing before init or after cancelTimer, since both leave timer null; the timeout
     * preference is read again so a changed setting applies on this start.
     */
    public void restartTimer() {
        if (timer != null) {
            timer.cancel();
            if (durationSeconds != timeoutSeconds())
                createTimer();

            timer.start();
        }
    }

    public void setKeepAwake(boolean keepAwake) {
        acquireWakeLock(keepAwake);
    }

    public void releaseWakeLock() {
        if (isWakeLockHeld()) {
            wakeLock.release();
        }
    }

    public void acquireWakeLock(boolean keep_screen_on) {
        if (disabled)
            return;

        // Any held lock is released first, so at most one lock from this class is held at a time.
        if (isWakeLockHeld()) {
            releaseWakeLock();
        }

        // Setting 0 means no lock, 1 forces a dimmed-screen lock and 3 gives a full lock; any
        // other value, including -1, picks dim or partial from keep_screen_on.
        switch (readScreenSetting()) {
            case 0: { // no wake lock at all
                return;
            }
            case 1: { // always keep the screen on, then falls through
                keep_screen_on = true;
            }
            default: {
                if (keep_screen_on) {
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AudioBookBox:Full Wake Lock");
                    Logger.getInstance().logInfo("SCREEN_DIM_WAKE_LOCK");
                }
                else {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioBookBox:Full Wake Lock");
                    Logger.getInstance().logInfo("PARTIAL_WAKE_LOCK");
                }

                break;
            }

            case 3: {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AudioBookBox:Full Wake Lock");
                break;
            }
        }

        // The lock is taken with a 10 minute timeout, so it lapses on its own even if never
        // released.
        wakeLock.acquire(10*60*1000L /*10 minutes*/);

    }
}
