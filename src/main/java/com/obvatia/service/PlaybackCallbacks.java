/*
 * Events PlaybackService reports: file started, sleep settings sent, service ready.
 */
package com.obvatia.service;

public interface PlaybackCallbacks {

	boolean onPlayFile(String name, boolean resume);

	void notifySleepTimer();

	void onPlaybackReady();

}
