/*
 * Drives ServicePlayer through broadcasts: media-button key events sent to RemoteControlReceiver,
 * the notification's "PLAY", "PRED", "NEXT" and "STOP" actions, headset plugs and telephony call
 * states. Each broadcast is followed by a main-looper idle so that receivers have run before the
 * checks. The checks read the foreground notification's title and actions through JobKit, the
 * INTENT_MSG_SERVICE_KEY codes the service broadcasts, and the replies that a Client built on the
 * service's binder receives.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.obvatia.service.ServicePlayer;

import app.playback2.PlaybackState;
import obvatia.com.player.receivers.RemoteControlReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J10: media keys, notification actions, headset and calls drive the service; its notification follows. */
@RunWith(RobolectricTestRunner.class)
public class MediaKeysJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mediaKeysAndNotificationActionsPlayPauseStopAndSkip() throws Exception {
        // Slot 0 holds a two-track book of 100 seconds per track, saved as not playing, so the
        // first play/pause key starts track 01 with no screen command.
        JobKit.slot(JobKit.book(tmp, "book", 100000, 100000), false);
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Playing 01.mp3", JobKit.title(service));
        assertEquals("Previous|Pause|Stop|Next", JobKit.actions(service));
        // serviceKeys clears the broadcasts it reads, so each later check sees only the codes sent
        // since.
        assertEquals("16", JobKit.serviceKeys());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Paused 01.mp3", JobKit.title(service));
        assertEquals("Previous|Play|Stop|Next", JobKit.actions(service));
        assertEquals("-1", JobKit.serviceKeys());
        broadcast(new Intent("PLAY"));
        assertEquals("Playing 01.mp3", JobKit.title(service));
        // The next and previous keys and the NEXT and PRED actions step between tracks 01 and 02.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Playing 02.mp3", JobKit.title(service));
        broadcast(new Intent("PRED"));
        assertEquals("Playing 01.mp3", JobKit.title(service));
        broadcast(new Intent("NEXT"));
        assertEquals("Playing 02.mp3", JobKit.title(service));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Playing 01.mp3", JobKit.title(service));

        // Sub mode 3, sent with command 11 under BOOK_DATA, makes the next and previous keys seek
        // within the track: the position moves up 5000 and back, and the track stays 01.
        PlaybackState mode3 = new PlaybackState();
        mode3.setSubMode(3);
        Bundle data = new Bundle();
        data.putParcelable("BOOK_DATA", mode3);
        client.send(11, data);
        int at = position(client);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(at + 5000, position(client));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(at, position(client));
        assertEquals("Playing 01.mp3", JobKit.title(service));

        broadcast(new Intent("STOP"));
        // After STOP, the poll gets no reply of code 6, and the notification shows "Stopped" with
        // no actions.
        client.send(6, null);
        assertNull(client.last(6));
        assertEquals("Stopped", JobKit.title(service));
        assertEquals("", JobKit.actions(service));
        // A play/pause followed by a stop ends with the service stopped again.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("Stopped", JobKit.title(service));
    }

    @Test
    public void headsetAfterTheFirstAndCallsPauseAndIdleResumes() throws Exception {
        File book = JobKit.book(tmp, "book", 100000);
        // The headset is plugged in before binding, and since the broadcast is sticky, the
        // service's receiver gets it on registering; playback still starts.
        broadcast(headset(1));
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        client.send(1, JobKit.open(book));
        client.send(6, null);
        assertNull(client.last(5));
        assertEquals("Playing 01.mp3", JobKit.title(service));
        TelephonyManager phone = (TelephonyManager) JobKit.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook, at the even indices, pause playback, and each return to idle
        // resumes it.
        int[] calls = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        for (int i = 0; i < calls.length; i++) {
            shadowOf(phone).setCallState(calls[i]);
            Host.idle();
            assertEquals(i % 2 == 0 ? "Paused 01.mp3" : "Playing 01.mp3", JobKit.title(service));
        }
        // codes() drains the earlier replies, so the check below sees only replies that come after
        // the unplug.
        client.codes();
        broadcast(headset(0));
        client.send(6, null);
        // Unplugging the headset, state 0, makes "5" the first reply code that the next poll
        // collects.
        assertEquals("5", client.codes().substring(0, 1));
    }

    private static void key(int code) {
        // A key-down event for the given code, sent explicitly to the RemoteControlReceiver
        // component.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(JobKit.app(), RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    /** ACTION_HEADSET_PLUG is sticky, as the system sends it. */
    private static Intent headset(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private static void broadcast(Intent intent) {
        // Headset plugs go out as sticky broadcasts and all others as normal ones; the idle
        // delivers either kind before returning.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            JobKit.app().sendStickyBroadcast(intent);
        } else {
            JobKit.app().sendBroadcast(intent);
        }
        Host.idle();
    }

    /** The position the screen's poll gets; a poll right after a key may first get the play info. */
    private static int position(Client client) throws Exception {
        client.send(6, null);
        client.send(6, null);
        // The second poll's reply is the one read for "Pos", and codes() then drains what is left,
        // so later checks start empty.
        int pos = client.last(6).getData().getInt("Pos");
        client.codes();
        return pos;
    }

    @Test
    public void stopActionTellsTheScreenItStopped() throws Exception {
        File book = JobKit.book(tmp, "book", 100000);
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        client.send(1, JobKit.open(book));
        client.send(6, null);
        client.codes();
        broadcast(new Intent("STOP"));
        client.send(6, null);
        // After the STOP action, the reply with code 7 carries PlayMode 0.
        assertEquals(0, client.last(7).getData().getInt("PlayMode"));
    }

    @Test
    public void notificationChannelIsNotBlocked() {
        Host.bindService();
        NotificationManager manager = (NotificationManager) JobKit.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification channel "1" must not be created with IMPORTANCE_NONE, which
        // would hide its notification.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("1").getImportance());
    }
}
