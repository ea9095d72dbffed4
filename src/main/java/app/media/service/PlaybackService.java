/*
 * Runs a bound service that takes client commands as Messages. onCreate wraps a Handler in the
 * Messenger that onBind returns, and the Handler sends each message to handleCommand by its what
 * code. Commands drive the player and the sleep timer controller, send reply codes to msg.replyTo,
 * and choose notifications 101, 102 or 103. endListener reacts to the end of each file and can set
 * paused and resumeState. The next command consumes those values: command 6 reads paused, and any
 * command that reaches the end of handleCommand sends the code 7 info message while resumeState is
 * positive.
 */
package app.media.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import app.logging.Logger;
import app.player.api.MediaPlayerWrapper;
import app.player.api.Player;
import app.player.api.PlayerHost;
import app.player.impl.BasePlayer;
import app.player.impl.PlaybackListener;
import app.player.impl.StubPlayer;

public class PlaybackService extends MediaPlaybackService {
    private Messenger messenger;
    private Handler handler;
    /**
     * Command 9 overwrites this and passes it to player.setMode.
     */
    private int rollbackValue = 2;
    /**
     * initEngine builds a StubPlayer only while this is true, and otherwise a MediaPlayerWrapper.
     */
    private boolean useLegacyEngine = false;
    /**
     * Passed to whichever engine initEngine builds, and used by the commands to open books, reset
     * paths, update settings and set volume.
     */
    protected PlayerHost bookLibrary;

    /**
     * Supplies the default book and config root for play(), and is handed to initController.
     */
    protected HostInfo stateStore;

    /**
     * initEngine attaches this listener to the new engine.
     */
    private PlaybackListener endListener = new PlaybackListener() {
        @Override
        public void onPlaybackEnded() {
            if (!controller.isTimerFinished()) {
                // While the timer has not finished, the next file plays. Without one, the position
                // is saved and notification 103 is shown.
                if (player.playNextFile(true, true)) {
                    showNotification(101);
                } else {
                    player.isCompleted();
                    player.savePosition();
                    showNotification(103);
                }
                // Runs in both branches, so clients learn of the next file or of the stop.
                requestPlaybackInfo();
            } else {
                // The timer finished while waiting for the track end. playback stops here rather
                // than continuing, and paused makes the next command 6 answer with code 5.
                player.playNextFile(false, false);
                paused = true;
                // A positive resumeState makes the next handled command send the code 7 info
                // message and reset it to 0. It also keeps command 6 from sending its position
                // reply.
                resumeState = 2;
                showNotification(102);
            }
        }
    };

    /**
     * Set by command 15 and consumed once by command 6, which then seeks the active player to the
     * item's resume position.
     */
    private boolean needsReset = false;

    @Override
    protected boolean play() {
        // Stays false on the toggle branch, so only a successful reload reports true.
        boolean res = false;

        // If the player is active or paused, this only toggles playback and updates the
        // notification. Otherwise the book is reloaded from the stored server URL, and nothing
        // loads when no server is stored.
        if (player.isActive() || (player.isPaused())) {
            // A true result from togglePause picks 102, the same notification that command 5 shows
            // on true.
            showNotification(togglePause(false) ? 102 : 101);
            requestPlaybackInfo();
        } else {
            ServerAddress server = stateStore.getDefaultBook();
            if (server != null) {
                // The stored URL is passed as the file name with a null shared directory.
                res = loadBook(server.url, null, stateStore.getConfigRoot());
            }
        }

        return res;
    }

    private boolean loadBook(String fileName, String sharedDir, String configRoot) {
        // The host has to open the book before prepareSource, which prepares whatever source the
        // host last received.
        bookLibrary.openBook(sharedDir, fileName, configRoot);
        // The result of prepareSource is what play() and command 1 see as load success.
        return player.prepareSource();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.getInstance().logInfo("Received bind  " + intent);
        // Sent on every first bind, so a new client gets current state.
        requestPlaybackInfo();
        // messenger is set in onCreate, which has to run before any bind.
        return messenger.getBinder();
    }

    /**
     * true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.getInstance().logInfo("Received rebind  " + intent);
        // A returning client gets the same info request as a first bind.
        requestPlaybackInfo();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler uses the Looper of the thread that runs onCreate.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!handleCommand(msg)) {
                    // Only unhandled codes, from the default case, reach Handler's own
                    // handleMessage.
                    super.handleMessage(msg);
                }
            }
        };
        messenger = new Messenger(handler);
    }

    /* Handles incoming messenger commands */
    private boolean handleCommand(Message msg) {
        Logger.getInstance().logInfo("msg.what: " + msg.what);
        // Both flags are acted on after the switch, so a command that throws shows neither
        // notification.
        boolean needPlayingNotification = false;
        boolean needErrorNotification = false;
        boolean handled = true;
        try {
            switch (msg.what) {
                case 1: {
                    // The three keys carry the file name, the shared directory and the config
                    // root.
                    String fileName = msg.getData().getString("OnlyFileName");
                    String sharedDir = msg.getData().getString("PathFileName");
                    String configRoot = msg.getData().getString("xmlstorage");
                    // stop() saves the old book's position, so the new book is set after it.
                    player.stop();
                    bookLibrary.resetToPaths(sharedDir, fileName);
                    // On failure the client gets code 102. On success it gets an info request if
                    // playback started, or else a code 6 reply with position 0.
                    if (!loadBook(fileName, sharedDir, configRoot)) {
                        Message replyMsg = Message.obtain(null, 102);
                        msg.replyTo.send(replyMsg);
                        showNotification(102);
                    } else {
                        if (player.isActive()) {
                            requestPlaybackInfo();
                        } else {
                            Bundle data = new Bundle();
                            data.putInt("Pos", 0);
                            Message replyMsg = Message.obtain(null, 6);
                            replyMsg.setData(data);
                            msg.replyTo.send(replyMsg);
                        }
                        needPlayingNotification = true;
                    }
                    // Runs after both outcomes of the load.
                    controller.resumeSleepTimer();
                }
                break;
                case 3:
                    // Restarting before the move counts the file change as user activity.
                    controller.restartSleepTimer();
                    if (player.playNextFile(true, false)) {
                        requestPlaybackInfo();
                        controller.resumeSleepTimer();
                        needPlayingNotification = true;
                    } else {
                        // A failed move answers code 2 and shows error notification 103.
                        Message replyMsg = Message.obtain(null, 2);
                        msg.replyTo.send(replyMsg);
                        needErrorNotification = true;
                    }
                    break;
                case 4:
                    controller.restartSleepTimer();
                    if (player.playPreviousFile()) {
                        requestPlaybackInfo();
                        controller.resumeSleepTimer();
                        needPlayingNotification = true;
                    } else {
                        Message replyMsg = Message.obtain(null, 2);
                        msg.replyTo.send(replyMsg);
                        needErrorNotification = true;
                    }
                    break;
                case 2:
                    // A stop is reported with the same code 2 and notification 103 as a failed
                    // move.
                    player.stop();
                    Message replyMsg = Message.obtain(null, 2);
                    msg.replyTo.send(replyMsg);
                    controller.resumeSleepTimer();
                    needErrorNotification = true;
                    break;
                case 5:
                    // A stopped book, or one played to its end, loads again through play(), as the
                    // media key's Play does; only a playing or paused one toggles.
                    if (!player.isActive() && !player.isPaused()) {
                        needPlayingNotification = play();
                        requestPlaybackInfo();
                    } else if (togglePause(false)) {
                        Bundle data = new Bundle();
                        data.putInt("Pos", player.getPosition());
                        Message replyMsg1 = Message.obtain(null, 5);
                        replyMsg1.setData(data);
                        msg.replyTo.send(replyMsg1);
                        showNotification(102);
                    } else {
                        requestPlaybackInfo();
                        needPlayingNotification = true;
                    }

                    controller.resumeSleepTimer();
                    break;
                case 6: {
                    Bundle data;
                    Message replyMsg1;
                    // Three exclusive cases. A prepared player replies code 6 at position 0. A
                    // pending paused flag is cleared and replies code 5 without data. An active
                    // player may apply the one-off reset seek and then reports its position.
                    if (player.isPrepared()) {
                        data = new Bundle();
                        data.putInt("Pos", 0);
                        replyMsg1 = Message.obtain(null, 6);
                        replyMsg1.setData(data);
                        msg.replyTo.send(replyMsg1);
                    } else if (paused) {
                        paused = false;
                        replyMsg1 = Message.obtain(null, 5);
                        msg.replyTo.send(replyMsg1);
                    } else {
                        if (player.isActive()) {
                            if (needsReset) {
                                player.seekWithOffset(player.getItem().getResumePosition());
                                needsReset = false;
                            }
                            // While endListener's resumeState is pending, the position reply is
                            // skipped, because the info message follows at the end of the method.
                            if (resumeState == 0) {
                                data = new Bundle();
                                data.putInt("Pos", player.getPosition());
                                replyMsg1 = Message.obtain(null, 6);
                                replyMsg1.setData(data);
                                msg.replyTo.send(replyMsg1);
                            }
                        }
                    }
                    break;
                }

                case 12:
                    controller.restartSleepTimer();
                    rewind();
                    break;
                case 13:
                    controller.restartSleepTimer();
                    fastForward();
                    break;
                // There is no break, so 11 requests info and then runs all of 7's work.
                case 11:
                    requestPlaybackInfo();
                case 7:
                    // The file list is cleared only when the settings update reports true. The
                    // position is saved either way.
                    if (bookLibrary.updateSettings(msg.getData().getParcelable("BOOK_DATA"))) {
                        bookLibrary.clearFileList();
                    }
                    player.savePosition();
                    break;
                case 8: {
                    controller.restartSleepTimer();
                    int progress = msg.getData().getInt("SeekValue");
                    player.seekTo(progress);
                    requestPlaybackInfo();
                }
                break;
                case 9:
                    // One settings message sets the timer, shake mode, full-stop flag and rollback
                    // mode together.
                    controller.setSleepTimer(msg.getData().getInt("SleepTimerConst"), msg.getData().getBoolean("SleepTrack"));
                    setShakeMode(msg.getData().getInt("Shake"));
                    stopRequested = msg.getData().getBoolean("Sleep_full_off");
                    rollbackValue = msg.getData().getInt("Rollback");
                    player.setMode(rollbackValue);
                    break;
                case 10:
                    controller.restartSleepTimer();
                    int delta = msg.getData().getInt("Volume");
                    // The Volume value is passed on as a delta.
                    bookLibrary.setVolume(delta);
                    player.savePosition();
                    break;
                case 15:
                    // Falls through into 14. The early return skips the notification flags and the
                    // resumeState info message.
                    needsReset = true;
                case 14:
                    showNotification(101);
                    requestPlaybackInfo();
                    return true;
                default: {
                    // A false handled sends the message on to Handler's default handling.
                    Logger.getInstance().logWarning("unknown command: " + msg.what);
                    handled = false;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            return handled;
        }

        try {
            if (needPlayingNotification) {
                showNotification(101);
            }

            if (needErrorNotification) {
                showNotification(103);
            }

            // Sends getPlaybackInfo to the current sender as code 7 and clears resumeState, so
            // each pending state goes out once.
            if (resumeState > 0) {
                Bundle b = getPlaybackInfo();
                Logger.getInstance().logInfo("Send File Info");
                Message answerMsg = Message.obtain(null, 7);
                answerMsg.setData(b);
                msg.replyTo.send(answerMsg);
                resumeState = 0;
            }
        } catch (Exception e) {
            // Failures here are logged, and handled is still returned.
            Logger.getInstance().logException(e);
        }

        return handled;
    }

    protected void initEngine() {
        BasePlayer newPlayer;
        Player newEngine;
        if (useLegacyEngine) {
            StubPlayer stubPlayer = new StubPlayer(bookLibrary);
            newPlayer = stubPlayer;
            newEngine = stubPlayer;
        } else {
            // Gets the current messenger, so it is null if this runs before onCreate.
            MediaPlayerWrapper wrapper = new MediaPlayerWrapper(messenger, bookLibrary);
            newPlayer = wrapper;
            newEngine = wrapper;
        }
        // The one new object is the BasePlayer that gets the end listener and also the Player
        // stored in player.
        newPlayer.setListener(endListener);
        player = newEngine;
        initController(stateStore);
    }
}
