/*
 * Client side of the ServicePlayer service: it forwards playback requests and settings as numbered
 * commands carrying Bundles. When message 1111 arrives, the first one may autoplay the saved
 * default book. Every 1111 message then reports readiness and sends sleep settings as command 9.
 * Any other message goes to the Handler.Callback passed in. The started flag is shared between
 * start() and handleMessage and decides whether autoplay may still run.
 */
package com.obvatia.service;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obvatia.AudioBookBox.R;

import app.logging.Logger;
import app.media.service.HostInfo;
import app.media.service.ServerAddress;
import app.media.service.SleepTimerControl;
import app.service.ServiceClient;

import java.io.File;

public class PlaybackService extends ServiceClient implements
		PlayerController {
	
		private HostInfo settings;
		private PlaybackCallbacks playbackCallbacks;
		private Handler.Callback handlerCallback;

	/**
	 * Becomes true from start() when the service was already running, or on the first 1111
	 * message; once true, autoplay is skipped.
	 */
	private boolean started;

	public PlaybackService(Context parent,
			PlaybackCallbacks callbacks, HostInfo settings, Handler.Callback callback) {
		super(parent, ServicePlayer.class);
		this.playbackCallbacks = callbacks;
		this.settings = settings;
		this.handlerCallback = callback;
		
	}

	/**
	 * The delay stays 0 unless the timer is enabled and the stored index fits MINUTE_OPTIONS. A
	 * missing preference reads as -1, which also gives 0.
	 */
	private void sendSleepSettings() {
		Bundle data = new Bundle();
		boolean sleepForEnd = false;
		int sleepDelay = 0;
		if (settings.getBooleanPref(R.string.SleepTimerEnabled)) {
			int prefDelay = settings.getIntPref(
					R.string.sleeptimer_interval, -1);
			sleepForEnd = settings
					.getBooleanPref(R.string.sleep_play_for_end);
			if (prefDelay >= 0 && prefDelay < SleepTimerControl.MINUTE_OPTIONS.length) {
				sleepDelay = SleepTimerControl.MINUTE_OPTIONS[prefDelay];
			} 
		}
		data.putInt("SleepTimerConst", sleepDelay);
		data.putBoolean("SleepTrack", sleepForEnd );
		data.putInt("Shake", settings.getIntPref(R.string.hard_shake_key, 0));
		data.putBoolean("Sleep_full_off", settings.getBooleanPref(R.string.sleep_full_off_key));
		data.putInt("Rollback", settings.getIntPref( R.string.pause_back_key, 2));
		playbackCallbacks.notifySleepTimer();
		sendCommand(9, data);
	}
		

	@Override
	public void playFile(String xmlpath, String filename, boolean resume) {
		// Both given: plain concatenation, so xmlpath needs its own trailing separator ("/books/"
		// + "a.mp3"). Only xmlpath: used alone. Only filename: used alone.
		String path = filename;
		if (filename != null && xmlpath != null) {
			path = xmlpath + filename;
		} else if (filename == null) {
			path = xmlpath;
		}
		// A missing path returns with no callback and no command.
		if( !new File(path).exists()) {
			Logger.getInstance().logWarning(String.format("File or folder not exists : %s", path));
			return;
		}
		Bundle bundle = new Bundle();
		if (filename != null) {
			bundle.putString("OnlyFileName", filename);
		}
		if (xmlpath != null) {
			bundle.putString("PathFileName", xmlpath);
		}
		bundle.putString("xmlstorage", settings.getConfigRoot());
		// The callback gets xmlpath when present, otherwise filename.
		playbackCallbacks.onPlayFile(xmlpath != null? xmlpath : filename, resume);
		sendCommand(1,
				bundle);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// everything except the start message goes to the caller's callback
		if( msg.what != 1111 )
			return handlerCallback.handleMessage(msg);
		if( ! started ) {
			started = true;
			if( settings.getBooleanPref(R.string.AutoStartPlayFile) ) {
				ServerAddress server = settings.getDefaultBook();
				// Autoplay needs a default book and a saved play state, and always resumes.
				if( server != null && settings.getPlayState() ) {
					playFile(server.url, null, true );
				}
			}
		}
		playbackCallbacks.onPlaybackReady();
		sendSleepSettings();
		// The start message returns false, while forwarded messages return the callback's own
		// result.
		return false;
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		serviceMessenger = null;
		super.onServiceDisconnected(className);
	}
	
	@Override
	public boolean start() {
		// super.start() is true only when the service was already running; that sets started, which
		// skips autostart playback on the next 1111 message.
		return started = super.start();
	}
	
}
