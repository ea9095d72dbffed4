package com.obvatia.AudioBookBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.service.PlaybackCallbacks;
import com.obvatia.service.PlaybackService;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Set-up shared by the service job tests: books, preferences, the screen's client, what the service shows. */
final class JobKit {
    private JobKit() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A book folder with tracks 01.mp3, 02.mp3, ... of the given lengths. Also keeps the configs beside the
     * books (save_audiobook_position 1), inside the temporary folder.
     */
    static File book(TemporaryFolder tmp, String name, int... durationsMs) throws IOException {
        File dir = tmp.newFolder(name);
        for (int i = 0; i < durationsMs.length; i++) {
            Host.audio(dir, String.format("%02d.mp3", i + 1), durationsMs[i]);
        }
        prefs("save_audiobook_position", "1");
        return dir;
    }

    /** Default preferences as key, value pairs (String or Boolean values). */
    static void prefs(Object... keyValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Boolean) {
                editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            } else {
                editor.putString((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        editor.commit();
    }

    /** Slot 0 holds the book and is the default one; PlayState is the saved play state. */
    static void slot(File book, boolean playing) {
        app().getSharedPreferences("AudioBooksBoxPrefsFile", Context.MODE_PRIVATE).edit().putString("CatName0", book.getPath())
                .putInt("DefaultNumCat", 0).putBoolean("PlayState", playing).commit();
    }

    /** Command 1's data for a book folder, its config beside it. */
    static Bundle open(File book) {
        Bundle data = new Bundle();
        data.putString("PathFileName", book.getPath() + "/");
        return data;
    }

    /** The screen's client, bound to the service; its replies land in replies. */
    static PlaybackService connect(List<Message> replies) {
        PlaybackService client = new PlaybackService(app(), new PlaybackCallbacks() {
            public boolean onPlayFile(String name, boolean resume) {
                return false;
            }

            public void notifySleepTimer() {
            }

            public void onPlaybackReady() {
            }
        }, new AudioBookPreferences(app()), msg -> replies.add(Message.obtain(msg)) && false);
        client.bind();
        Host.idle();
        return client;
    }

    /** The title of the service's foreground notification. */
    static String title(Service service) {
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The titles of the foreground notification's actions. */
    static String actions(Service service) {
        StringBuilder out = new StringBuilder();
        Notification.Action[] actions = shadowOf(service).getLastForegroundNotification().actions;
        for (int i = 0; actions != null && i < actions.length; i++) {
            out.append(i == 0 ? "" : "|").append(actions[i].title);
        }
        return out.toString();
    }

    /** The codes broadcast as INTENT_MSG_SERVICE_KEY since the last call. */
    static String serviceKeys() {
        StringBuilder out = new StringBuilder();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("INTENT_MSG_SERVICE_KEY".equals(intent.getAction())) {
                out.append(out.length() == 0 ? "" : ",").append(intent.getIntExtra("INTENT_MSG_SERVICE_KEY", 0));
            }
        }
        shadowOf(app()).clearBroadcastIntents();
        return out.toString();
    }
}
