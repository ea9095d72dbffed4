/*
 * A playback service whose onCreate builds the preference store and then a BookPlayer over it,
 * calling initEngine only after both are assigned.
 */
package com.obvatia.service;

import app.media.service.PlaybackService;
import app.playback2.BookPlayer;
import com.obvatia.preference.AudioBookPreferences;

public class ServicePlayer extends PlaybackService
{

    @Override
    public void onCreate() {
        super.onCreate();
        this.stateStore = new AudioBookPreferences(this);
        this.bookLibrary = new BookPlayer(stateStore);
        initEngine();
    }
}
