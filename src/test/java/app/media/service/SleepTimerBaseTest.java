/*
 * Runs SleepTimerBase on Robolectric's main looper and moves fake time forward with
 * idleMainLooper. The Timer subclass only counts calls to cancel and isActive. The tests read from
 * those counts whether a countdown ran out and whether a grace period ended in a cancel.
 */
package app.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.obvatia.preference.AudioBookPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerBaseTest {
    static class Timer extends SleepTimerBase {
        int cancels, activeChecks;

        Timer(Application app) {
            super(app, new Handler(Looper.getMainLooper()), new AudioBookPreferences(app));
        }

        @Override public void cancel() { cancels++; }
        @Override public boolean isActive() { activeChecks++; return false; }
    }

    private final Timer timer = new Timer(RuntimeEnvironment.getApplication());

    @Test
    public void zeroSwitchesRunningCountdownOff() {
        // Zero during a running countdown switches it off: after 30 minutes there were no checks
        // and no cancels.
        timer.setSleepTimer(15, false);
        timer.setSleepTimer(0, false);
        idleMainLooper(30, TimeUnit.MINUTES);
        assertEquals(0, timer.activeChecks);
        assertEquals(0, timer.cancels);
    }

    @Test
    public void shortRequestsLastFiveMinutesThenGracePeriodCancels() {
        // A 1-minute request still runs five minutes. At 4 minutes isActive has not been called,
        // and by 6 minutes the grace period has ended in one cancel.
        timer.setSleepTimer(1, false);
        idleMainLooper(4, TimeUnit.MINUTES);
        assertEquals(0, timer.activeChecks);
        idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(1, timer.cancels);
    }

    @Test
    public void zeroDuringTheGracePeriodEndsItToo() {
        timer.setSleepTimer(5, false);
        idleMainLooper(5, TimeUnit.MINUTES);
        // Zero given during the grace period ends it, so no cancel follows.
        timer.setSleepTimer(0, false);
        idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(0, timer.cancels);
    }

    @Test
    public void zeroWhileWaitingForTheTrackEndStopsTheWait() {
        // With the wait-for-track-end flag set, zero after the countdown clears the wait, so the
        // timer does not count as finished.
        timer.setSleepTimer(5, true);
        idleMainLooper(5, TimeUnit.MINUTES);
        timer.setSleepTimer(0, true);
        assertFalse(timer.isTimerFinished());
    }
}
