/*
 * Sleep-timer contract with cancel, activity check and fixed minute choices from 5 to 120.
 */
package app.media.service;

public interface SleepTimerControl {
    final static int[] MINUTE_OPTIONS = { 5, 15, 30, 45, 60, 90, 120 };
    public void cancel();
    public boolean isActive();
}
