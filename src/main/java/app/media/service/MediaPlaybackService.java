/*
 * Runs as an Android service that keeps a Player going in the background and maps outside events
 * onto it: media-key broadcasts, notification button broadcasts, headset plug changes and phone
 * call state. onCreate() puts the service in the foreground with a stopped notification and
 * registers every receiver and listener; onDestroy() unregisters them, cancels the sleep timer and
 * closes the player. Subclasses supply play(), assign player and call initController() before any
 * receiver fires, because only the call listener checks for null. showNotification() redraws the
 * one foreground notification, and requestPlaybackInfo() only marks resumeState so
 * getPlaybackInfo() reads the player afresh.
 */
package app.media.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import app.player.api.MediaItem;
import app.player.api.Player;
import app.logging.Logger;
import resources.media.app.values.Colors;
import resources.media.app.values.Drawables;
import resources.media.app.values.Strings;

import obvatia.com.player.activity.StartMainActivity;
import obvatia.com.player.receivers.RemoteControlReceiver;

/**
 * Provides "background" audio playback capabilities, allowing the
 * user to switch between activities without stopping playback.
 */
public abstract class MediaPlaybackService extends Service {
    /**
     * Never assigned in this class; the receivers, showNotification() states 101 and 102, and
     * onDestroy() dereference it directly.
     */
    protected Player player;
    /**
     * Kept from onCreate() so onDestroy() can detach the call listener from the same manager.
     */
    private TelephonyManager telephonyManager;
    /**
     * 1 is set by requestPlaybackInfo(). 2 makes getPlaybackInfo() report PlayMode 2 whatever the
     * player says.
     */
    protected int resumeState = 0;
    /**
     * Set to true when the sleep timer pauses playback or the headset receiver toggles pause.
     */
    protected boolean paused = false;
    /**
     * Decides what the sleep timer's cancel() does: stop playback and end the service when true,
     * or pause when false.
     */
    protected boolean stopRequested = false;
    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state at
     * once; this flag lets the receiver skip that first delivery.
     */
    private boolean headsetReady = false;
    private NotificationManager notificationManager;
    /**
     * The same component is registered with AudioManager in onCreate() and unregistered in
     * onDestroy().
     */
    private ComponentName mediaButtonComponent;
    private HeadsetPlugReceiver headsetReceiver = null;
    private MediaButtonReceiver mediaButtonReceiver = null;
    private BroadcastReceiver remoteKeyReceiver = null;
    private AudioManager audioManager;
    private CallStateListener phoneStateListener;
    /**
     * Every use is guarded by a null check.
     */
    private ShakeDetector shakeDetector = null;
    /**
     * The "Shake" value of command 9; 0 means off. The shake detector listens only while this is
     * non-zero.
     */
    private int shakeMode = 0;
    /**
     * Created by initController(); the media-key receiver and onDestroy() call it without a null
     * check.
     */
    protected SleepTimerBase controller;

    /**
     * Listens for "INTENT_MSG_MEDIA_KEY", whose extra of the same name carries a KeyEvent code,
     * and maps it onto the player. Every delivery answers with a service-key broadcast carrying
     * respCode, which stays -1 unless play() returns true (then 16), and then resumes the sleep
     * timer.
     */
    private void registerMediaKeyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_MSG_MEDIA_KEY");
        remoteKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1, which matches no case, so only the -1 reply and the
                // sleep-timer resume happen.
                int keyCode = intent.getIntExtra("INTENT_MSG_MEDIA_KEY", -1);
                int respCode = -1;
                switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // When the current item's sub-mode is 3, PREVIOUS seeks backwards instead of
                    // changing track; NEXT below does the same with fastForward().
                    if (player.getItem().getSubMode() == 3)
                    {
                        rewind();
                    }
                    else {
                        // True means the previous file started, so the playing notification is
                        // shown; false shows the stopped one.
                        if (player.playPreviousFile()) {
                            showNotification(101);
                        }
                        else {
                            showNotification(103);
                        }
                    }
                    requestPlaybackInfo();
                    break;
                // All four play and pause style keys go to play(); the subclass decides whether
                // that starts, pauses or resumes.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (play()) {
                        respCode = 16;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    player.stop();
                    showNotification(103);
                    requestPlaybackInfo();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (player.getItem().getSubMode() == 3)
                    {
                        fastForward();
                    }
                    else {
                        playNextTrack();
                    }
                    requestPlaybackInfo();
                    break;
                }
                // Sent even for keys no case handles, in which case the code is -1.
                sendServiceKey(getApplicationContext(), respCode);
                controller.resumeSleepTimer();
            }
        };
        registerReceiver(remoteKeyReceiver, filter);
    }

    /**
     * The action strings match those of the notification's PendingIntents. "OPEN" is sent through
     * getActivity(), so it starts StartMainActivity and does not reach this receiver.
     */
    private void registerActionReceiver() {
        mediaButtonReceiver = new MediaButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("PLAY");
        filter.addAction("PRED");
        filter.addAction("OPEN");
        filter.addAction("STOP");
        filter.addAction("NEXT");
        registerReceiver(mediaButtonReceiver, filter);
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * Static so any component with a Context can use it; the code travels in an extra named like
     * the action. This class sends -1, 15 and 16.
     */
    public static void sendServiceKey(Context context, int code) {
        Intent intent = new Intent("INTENT_MSG_SERVICE_KEY");
        intent.putExtra("INTENT_MSG_SERVICE_KEY", code);
        context.sendBroadcast(intent);
    }

    /**
     * 1125 is also the id passed to startForeground(), so this removes the service's own
     * notification.
     */
    protected void cancelNotification() {
        notificationManager.cancel(1125);
    }

    /**
     * Shows the playing notification when playNextFile() reports success, otherwise the stopped
     * one.
     */
    protected void playNextTrack() {
        showNotification(player.playNextFile(true, false) ? 101 :
                103);
    }

    /**
     * A true result makes the media-key receiver reply with code 16.
     */
    protected abstract boolean play();

    /**
     * Builds the status Bundle: file name, base path with slash, duration as "MaxPos" and a
     * "PlayMode" of 0, 1 or 2. Example: with resumeState 1, a player that is neither active nor
     * paused but prepared yields PlayMode 1; with resumeState 2 the mode is 2 even if the player
     * is stopped.
     */
    protected Bundle getPlaybackInfo() {
        Bundle bundle = new Bundle();
        MediaItem item = player.getItem();
        bundle.putString("OnlyFileName", item.getFileName());
        bundle.putString("PathFileName", item.getBasePathWithSlash());
        bundle.putInt("MaxPos", player.getDuration());
        if (resumeState != 2) {
            // isActive() is checked before isPaused(), so a player that is both reports 1.
            if (player.isActive()) {
                bundle.putInt("PlayMode", 1);
            }
            else if (player.isPaused()) {
                bundle.putInt("PlayMode", 2);
            }
            else if (player.isPrepared()) {
                bundle.putInt("PlayMode", 1);
            }
            else {
                bundle.putInt("PlayMode", 0);
                // Returning here gives the same Bundle the final return would.
                return bundle;
            }
        }
        else {
            bundle.putInt("PlayMode", 2);
        }
        return bundle;
    }

    /**
     * Installs an anonymous SleepTimerBase whose isActive() follows the player. On cancel() it
     * either stops the player, stops the service and broadcasts code 15 when stopRequested is set,
     * or pauses via togglePause(true) and shows the paused notification.
     */
    protected void initController(HostInfo host) {
        controller = new SleepTimerBase(this, new Handler(), host) {
            @Override
            public void cancel() {
                if (stopRequested) {
                    player.stop();
                    requestPlaybackInfo();
                    stopSelf();
                    sendServiceKey(getApplicationContext(), 15);
                }
                else {
                    paused = true;
                    togglePause(true);
                    showNotification(102);
                }
            }

            @Override
            public boolean isActive() {
                return player.isActive();
            }
        };
    }

    protected boolean togglePause(boolean skipSeek) {
        return player.togglePause(skipSeek);
    }

    /**
     * Seeks back by 5000 player units and, if the player was paused, tries to resume it with
     * togglePause(false). Whatever togglePause returns, resumeState ends at 1.
     */
    protected void rewind() {
        player.seekRelative(-5000);
        if (player.isPaused() && !togglePause(false)) {
            requestPlaybackInfo();
        }
        requestPlaybackInfo();
    }

    /**
     * Mirror of rewind() with a forward seek of 5000.
     */
    protected void fastForward() {
        player.seekRelative(5000);
        if (player.isPaused() && !togglePause(false)) {
            requestPlaybackInfo();
        }
        requestPlaybackInfo();
    }

    /**
     * Only sets resumeState to 1, clearing a forced 2 so the next getPlaybackInfo() derives
     * PlayMode from the player again.
     */
    protected void requestPlaybackInfo() {
        resumeState = 1;
    }

    /**
     * showNotification(103) calls startForeground() and reads no player state, so it runs before
     * player is set. Registration order: call listener, media button component, then the headset,
     * media-key and action receivers.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification(103);
        telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallStateListener();
        // The listener may be told the current call state right away, which is why it returns
        // early while player is null.
        telephonyManager.listen(phoneStateListener,
                                PhoneStateListener.LISTEN_CALL_STATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonComponent = new ComponentName(getPackageName(),
                                                 RemoteControlReceiver.class.
                                                         getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        registerHeadsetReceiver();
        registerMediaKeyReceiver();
        registerActionReceiver();
    }

    /**
     * Undoes what onCreate() registered, then closes the player; controller and player must both
     * be set by then.
     */
    @Override
    public void onDestroy() {
        // Mirrors setShakeMode(): the detector was only started after leaving mode 0.
        if (shakeMode != 0) {
            if (shakeDetector != null) {
                shakeDetector.stopListening();
            }
        }
        controller.cancelSleepTimer();
        unregisterReceiver(remoteKeyReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(mediaButtonReceiver);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        telephonyManager.listen(phoneStateListener,
                                PhoneStateListener.LISTEN_NONE);
        cancelNotification();
        player.close();
        super.onDestroy();
    }

    /**
     * Listening starts only on a 0 to non-zero change and stops only on a non-zero to 0 change.
     * Other changes just record the mode, so register and unregister calls stay paired.
     */
    protected void setShakeMode(int mode) {
        // Example: 0 to 3 starts listening, 3 to 5 only records 5, and 5 to 0 stops listening.
        if (shakeMode != mode) {
            if (mode != 0 && shakeMode == 0)
            {
                if (shakeDetector != null) {
                    shakeDetector.startListening();
                }
            }
            if (mode == 0 && shakeMode != 0)
            {
                if (shakeDetector != null) {
                    shakeDetector.stopListening();
                }
            }
            shakeMode = mode;
        }
    }

    /**
     * State 101 means playing, 102 paused and 103 stopped; each picks a title and large icon. The
     * method cancels the old notification, builds five PendingIntents with their own request codes
     * 1010 to 1014, ensures channel "1" exists, adds buttons for the playing or paused state, and
     * reposts with startForeground().
     */
    protected void showNotification(int state) {
        cancelNotification();
        // Unknown states keep this empty title.
        CharSequence message = "";
        // unknown states keep the state value as the icon id
        int icon = state;
        switch (state) {
        case 101:
            // States 101 and 102 read the current item, so they need player set; 103 does not.
            message = getText(Strings.PLAYING_PREFIX) + " " +
                    player.getItem().getFileName();
            icon = Drawables.PLAYING_ICON;
            break;
        case 102:
            message = getText(Strings.PAUSED_PREFIX) + " " + player.
                    getItem().
                    getFileName();
            icon = Drawables.PAUSED_ICON;
            break;
        case 103:
            message = getText(Strings.STOPPED_TEXT);
            icon = Drawables.STOPPED_ICON;
            break;
        }
        Intent playIntent = new Intent();
        playIntent.setAction("PLAY");
        playIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.
                        FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent playPendingIntent = PendingIntent.
                getBroadcast(this, 1010,
                             playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent predIntent = new Intent();
        predIntent.setAction("PRED");
        predIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.
                        FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent predPendingIntent = PendingIntent.getBroadcast(this, 1011,
                                                                     predIntent,
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
        Intent openIntent = new Intent(this, StartMainActivity.class);
        openIntent.setAction("OPEN");
        openIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.
                        FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent openPendingIntent = PendingIntent.
                getActivity(this, 1012, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent();
        stopIntent.setAction("STOP");
        stopIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.
                        FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 1013,
                                                                     stopIntent,
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
        Intent nextIntent = new Intent();
        nextIntent.setAction("NEXT");
        nextIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.
                        FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 1014,
                                                                     nextIntent,
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
        // Channels exist from API 26; creating channel "1" again on later calls leaves the
        // existing one in place.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel("1",
                                                                   getApplicationContext().
                                                                           getString(Strings.CHANNEL_NAME),
                                                                   NotificationManager.IMPORTANCE_LOW);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setShowBadge(true);
            // No sound, so the frequent redraws stay silent.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        // setOngoing keeps the user from swiping it away; tapping it fires openPendingIntent to
        // open StartMainActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1")
                .setOngoing(true)
                .setContentIntent(
                        openPendingIntent
                )
                .setContentTitle(message)
                .setContentText(
                        getApplicationContext().getString(Strings.CONTENT_TEXT)
                )
                .setColor(getApplicationContext().getResources().
                        getColor(Colors.ACCENT_COLOR))
                .setSmallIcon(Drawables.SMALL_ICON)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon));
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            NotificationCompat.Action prevAction = new NotificationCompat.
                    Action.Builder(
                    icon,
                    getApplicationContext().getString(Strings.PREV_LABEL),
                    predPendingIntent
            ).build();
            NotificationCompat.Action pauseAction = new NotificationCompat.
                    Action.Builder(
                    icon,
                    getApplicationContext().getString(Strings.PAUSE_LABEL),
                    playPendingIntent
            ).build();
            NotificationCompat.Action stopAction = new NotificationCompat.
                    Action.Builder(
                    icon,
                    getApplicationContext().getString(Strings.STOP_LABEL),
                    stopPendingIntent
            ).build();
            NotificationCompat.Action playAction = new NotificationCompat.
                    Action.Builder(
                    icon,
                    getApplicationContext().getString(Strings.PLAY_LABEL),
                    playPendingIntent
            ).build();
            NotificationCompat.Action nextAction = new NotificationCompat.
                    Action.Builder(
                    icon,
                    getApplicationContext().getString(Strings.NEXT_LABEL),
                    nextPendingIntent
            ).build();
            // Playing shows previous, pause, stop and next. The pause and play buttons share
            // playPendingIntent, so either one broadcasts "PLAY" and reaches play().
            if (icon == Drawables.PLAYING_ICON) {
                builder.addAction(prevAction);
                builder.addAction(pauseAction);
                builder.addAction(stopAction);
                builder.addAction(nextAction);
            }
            else if (icon != Drawables.STOPPED_ICON && icon == Drawables.PAUSED_ICON) {
                builder.addAction(prevAction);
                builder.addAction(playAction);
                builder.addAction(stopAction);
                builder.addAction(nextAction);
            }
        }
        else {
            // Before API 23 the same buttons are added through the icon, title and intent
            // overload.
            if (icon == Drawables.PLAYING_ICON) {
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.PREV_LABEL), predPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.PAUSE_LABEL), playPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.STOP_LABEL), stopPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.NEXT_LABEL), nextPendingIntent);
            }
            else if (icon != Drawables.STOPPED_ICON && icon == Drawables.PAUSED_ICON) {
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.PREV_LABEL), predPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.PLAY_LABEL), playPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.STOP_LABEL), stopPendingIntent);
                builder.addAction(icon, getApplicationContext().
                        getString(Strings.NEXT_LABEL), nextPendingIntent);
            }
        }
        // Posting under id 1125 replaces the previous notification and keeps the service in the
        // foreground.
        startForeground(1125, builder.build());
    }

    /**
     * Ringing and off-hook pause playback; idle resumes only if playback was paused. The
     * notification changes only when the player call returns true.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int callState,
                                       String incomingNumber)
        {
            // The host may report the current state during listen(), before the player exists.
            if (player == null) return;
            switch (callState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (player.pausePlayback()) {
                    showNotification(102);
                }
                Logger.getInstance().logInfo("CALL_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (player.pausePlayback()) {
                    showNotification(102);
                }
                Logger.getInstance().logInfo("CALL_STATE_RINGING");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (player.resumeIfPaused()) {
                    showNotification(101);
                }
                Logger.getInstance().logInfo("CALL_STATE_IDLE");
                break;
            }
        }
    }

    /**
     * Skips the sticky first delivery. Each later plug or unplug event calls togglePause(true) and
     * sets paused.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (!headsetReady) {
                    headsetReady = true;
                    return ;
                }
                Logger.getInstance().logInfo("ACTION_HEADSET_PLUG");
                togglePause(true);
                paused = true;
            }
        }
    }

    /**
     * Handles the notification buttons. Unlike the media-key path it sends no reply broadcast and
     * does not touch the sleep timer; "PRED" also leaves the notification unchanged.
     */
    public class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action != null) {
                if (action.equals("PLAY")) {
                    play();
                }
                else if (action.equals("PRED")) {
                    player.playPreviousFile();
                }
                else if (action.equals("OPEN")) {

                }
                else if (action.equals("STOP")) {
                    player.stop();
                    showNotification(103);
                    requestPlaybackInfo();
                }
                else if (action.equals("NEXT")) {
                    playNextTrack();
                }
            }
        }
    }
}
