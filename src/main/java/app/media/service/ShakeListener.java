/*
 * Callback that ShakeDetector posts through its handler after a detected shake.
 */
package app.media.service;

public interface ShakeListener {
    public void onShake();
}
