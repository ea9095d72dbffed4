package com.obvatia.AudioBookBox.play_list_files.activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import app.playback.SleepTimer;
import app.logging.Logger;

import com.obvatia.AudioBookBox.R;
import com.obvatia.service.PlayerController;

import java.util.HashMap;

/**
 * This class allows sending playback commands to the service and contains the sound click related logic.
 */
public abstract class ControlActivity extends BasePlayerActivity {

   /**
    * Click sound player. Key 1 in soundIds holds the loaded click.
    */
   private SoundPool soundPool;
   private HashMap<Integer, Integer> soundIds;

   protected PlayerController playbackService;
   protected SleepTimer sleepTimer;

   protected abstract boolean seeksWithinTrack();

   /**
    * Commands are dropped silently while playbackService is null.
    */
   protected void sendCommand(int cmd, Bundle data) {
      if (playbackService != null) {
         playbackService.sendCommand(cmd, data);
      }
   }

   /**
    * Saves subtitle state and stops duration measurement before sending stop command 2.
    */
   protected void sendStop(boolean logDelta) {
      playClickSound();
      subtitleManager.save();
      cancelPlaybackTask();
      sendCommand(2, null);

   }

   /**
    * Every control click restarts the sleep timer, even when the click sound is turned off.
    */
   public void playClickSound() {
      sleepTimer.restartTimer();
      if (settings.getBooleanPref(R.string.SoundClickBottom)) {
         soundPool.play(soundIds.get(1), 0.99f, 0.99f, 1, 0, 1f);
      }
   }

   protected void sendSeek(int seekValue) {
      Bundle data = new Bundle();
      data.putInt("SeekValue", seekValue);
      sendCommand(8, data);
   }

   /**
    * Sends 13 when the buttons seek within the track, otherwise 3 when a book is open. With
    * neither, the click still plays but nothing is sent.
    */
   protected void sendForward() {
      playClickSound();
      int cmd;
      if (seeksWithinTrack()) {
         cmd = 13;
      } else if (settings.isBookOpened()) {
         cmd = 3;
      } else {
         return;
      }
      sendCommand(cmd, null);
   }

   /**
    * Binds to the playback service through ServiceClient's bind.
    */
   protected void bindPlaybackService() {
      if (playbackService != null) {
         try {
            playbackService.bind();
         } catch (Exception x) {
            Logger.getInstance().logException(x);
         }
      }
   }

   protected void unbindPlaybackService() {
      if (playbackService != null) {
         playbackService.release();
         playbackService.stop();
      }
   }

   /**
    * Same pattern as sendForward, with 12 for seeking and 4 otherwise.
    */
   protected void sendBack() {
      playClickSound();
      int cmd;
      if (seeksWithinTrack()) {
         cmd = 12;
      } else if (settings.isBookOpened()) {
         cmd = 4;
      } else {
         return;
      }
      sendCommand(cmd, null);
   }

   protected void sendPlayPause() {
      playClickSound();
      if (settings.isBookOpened()) {
         sendCommand(5, null);
      }
   }

   protected void sendTrackChange(boolean next) {
      playClickSound();
      if (settings.isBookOpened()) {
         // true sends 3 and false sends 4, the track codes of sendForward and sendBack.
         sendCommand(next ? 3 : 4, null);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Up to 4 clicks can play at once on the music stream.
      soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
      soundIds = new HashMap<>();
      soundIds.put(1, soundPool.load(this, R.raw.click, 1));
   }

   @Override
   protected void onDestroy() {
      soundPool.release();
      super.onDestroy();
   }
}
