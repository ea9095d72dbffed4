/*
 * Counts a sleep timer of timerMinutes minutes. When the timer ends it either sets timerFinished,
 * when waitForTrackEnd is set, for the playback side to poll, or starts a 20-second grace period.
 * During the grace period, while isActive() is true, a beep plays each second, a wake lock chosen
 * by the shake mode preference is held, and shakes are listened for. A shake restarts the full
 * countdown through restartSleepTimer. If the grace period runs out, the lock is released, the
 * class's cancel() is called and shake listening stops. setSleepTimer configures the timer;
 * restartSleepTimer and resumeSleepTimer are called on user activity.
 */
package app.media.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;

import java.util.HashMap;

import app.logging.Logger;
import app.res.ResIdCount;
import app.res.StringRes;

public abstract class SleepTimerBase implements SleepTimerControl {
    /**
     * Any nonzero request below the first entry of MINUTE_OPTIONS is raised to it.
     */
    private static final int minTimerValue = MINUTE_OPTIONS[0];
    /**
     * 0 means no timer.
     */
    private int timerMinutes = 0;
    private CountDownTimer sleepTimer;
    /**
     * Set only when the countdown ends with waitForTrackEnd. Cleared by starting, resuming or
     * disabling the timer.
     */
    private boolean timerFinished = false;
    private boolean waitForTrackEnd = false;
    private Context context;
    private HostInfo prefs;
    /**
     * 20000 ms with 1000 ms ticks, about 20 beeps.
     */
    private CountDownTimer idleTimer = new CountDownTimer(20000, 1000) {
        @Override
        public void onFinish() {
            releaseWakeLock();
            // The qualifier calls this class's cancel(), not the CountDownTimer's own cancel().
            SleepTimerBase.this.cancel();
            shakeDetector.stopListening();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isActive()) {
                // Plays the sound loaded under key 1 at near-full volume, with no loop and normal
                // rate.
                soundPool.play(soundIds.get(1), 0.99f, 0.99f, 1, 0, 1f);
            }
        }
    };
    private android.os.PowerManager.WakeLock wakeLock = null;
    // Invalid mode so the first check always recreates the wake lock
    private int wakeLockMode = -1;
    private ShakeDetector shakeDetector;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;

    public SleepTimerBase(Context context, Handler handler, HostInfo pref) {
        this.context = context;
        this.prefs = pref;
        // A pool of four streams on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<>();
        soundIds.put(1, soundPool.load(context, ResIdCount.TIMER_SOUND, 1));
        // Any shake during the grace period restarts the full countdown.
        shakeDetector = new ShakeDetector(context, handler) {
            @Override
            public void onShake() {
                Logger.getInstance().logInfo("Shake detect");
                restartSleepTimer();
            }
        };
    }

    private int readShakeMode() {
        // Defaults to 1, which selects the dim-screen lock in updateWakeLock.
        return prefs.getIntPref(StringRes.shakeMode, 1);
    }

    private void updateWakeLock(Context con) {
        // Builds a lock only while isActive() is true. Mode 0 means no lock, 2 means a full wake
        // lock, and any other value means a dim-screen lock. Both locks also wake the screen.
        if (isActive()) {
            switch (wakeLockMode) {
                case 0:
                    wakeLock = null;
                    break;
                case 2:
                    wakeLock = ((android.os.PowerManager) con.getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "Full Wake Lock");
                    break;
                default:
                    wakeLock = ((android.os.PowerManager) con.getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(android.os.PowerManager.SCREEN_DIM_WAKE_LOCK | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "Full Wake Lock");
                    break;
            }
        }
    }

    private void clearSleepTimer() {
        // Drops the reference without cancelling, unlike cancelSleepTimer.
        sleepTimer = null;
    }

    private void startIdleTimer() {
        // Releases first so that at most one acquire is outstanding when a grace period starts
        // again.
        releaseWakeLock();
        int newMode = readShakeMode();
        // The lock is rebuilt only when the preference has changed since the last grace period.
        if (newMode != wakeLockMode) {
            wakeLockMode = newMode;
            updateWakeLock(context);
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        idleTimer.start();
        shakeDetector.startListening();
    }

    private void releaseWakeLock() {
        // isHeld guards the release, since releasing an unheld reference-counted wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
    }

    public void setSleepTimer(int timerMinutes, boolean waitForTrackEnd) {
        if (timerMinutes != 0) {
            if ((timerMinutes < minTimerValue)) {
                timerMinutes = minTimerValue;
            }
            // The same minutes leave a running countdown untouched. Only waitForTrackEnd is
            // updated.
            if (this.timerMinutes != timerMinutes) {
                this.timerMinutes = timerMinutes;
                if (timerMinutes != 0) {
                    startSleepTimer();
                } else {
                    clearSleepTimer();
                }
            }
            this.waitForTrackEnd = waitForTrackEnd;
        } else {
            // A zero request disables everything.
            this.timerMinutes = 0;
            cancelSleepTimer();
            // A running grace period ends too, with its shake listening and wake lock, and so
            // does a wait for the track end.
            timerFinished = false;
            idleTimer.cancel();
            shakeDetector.stopListening();
            releaseWakeLock();
        }
    }

    public boolean isTimerFinished() {
        return timerFinished;
    }

    public void startSleepTimer() {
        cancelSleepTimer();
        // The duration is minutes × 60000 ms, for example 30 → 1,800,000. int arithmetic overflows
        // above 35791 minutes. The ticks every 10 s only log.
        sleepTimer = new CountDownTimer(timerMinutes * 60 * 1000, 10000) {
            @Override
            public void onFinish() {
                if (waitForTrackEnd) {
                    timerFinished = true;
                } else {
                    startIdleTimer();
                }
                Logger.getInstance().logInfo("CountDownTimer finish");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.getInstance().logVerbose("");
            }
        };
        timerFinished = false;
        // The timer object exists even for 0 minutes but is only started when minutes are nonzero.
        if (timerMinutes != 0) {
            sleepTimer.start();
        }
    }

    public void restartSleepTimer() {
        // Only a configured timer is restarted. Any grace period, shake listening and wake lock
        // end with it.
        if (sleepTimer != null) {
            idleTimer.cancel();
            shakeDetector.stopListening();
            startSleepTimer();
            releaseWakeLock();
        } else {
            clearSleepTimer();
        }
    }

    public void resumeSleepTimer() {
        if (sleepTimer != null) {
            // start() on a CountDownTimer counts its full duration again from now, so this
            // restarts the countdown without touching the grace period.
            sleepTimer.cancel();
            timerFinished = false;
            if (timerMinutes != 0) {
                sleepTimer.start();
            }
        }
    }
}
