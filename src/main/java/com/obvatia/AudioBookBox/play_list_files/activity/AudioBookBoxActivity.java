/*
 * Main player screen. onCreate builds the playback state, file browser, subtitle file, sleep timer
 * and playback service, then wires the buttons and seek bar to service commands and registers
 * receivers for power, screen and app messages. While the screen is started, it binds to the
 * service and sends command 6 every second. Replies arrive in handleMessage: 7 carries playback
 * info that opens and lists the book, and 6 carries the position that moves the progress and the
 * subtitle cue. Receivers live from onCreate to onDestroy, and binding lives from onStart to
 * onStop.
 */
package com.obvatia.AudioBookBox.play_list_files.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import app.books.ui.BookButtonAdapter;
import app.playback.SleepTimer;
import app.playback.list.FileBrowser;
import app.playback.list.ItemAdapter;
import app.playback2.PlaybackManager;
import app.playback2.PlaybackState;
import app.player.api.PositionHolder;
import app.subtitles.SubtitleFile;

import com.obvatia.AudioBookBox.R;
import com.obvatia.preference.BookSetupActivity;
import com.obvatia.preference.SettingsActivity;
import com.obvatia.receivers.PowerConnectionReceiver;
import com.obvatia.receivers.ScreenChangeVisibleBroadcastReceiver;
import com.obvatia.service.PlaybackCallbacks;
import com.obvatia.service.PlaybackService;

import java.io.File;
import java.util.List;

/**
 * The main screen: book slots, the playlist of the open book, subtitles and the play controls.
 * It creates the player's parts and joins them to the playback service.
 */
public class AudioBookBoxActivity extends ControlActivity implements PlaybackCallbacks, Handler.Callback {

   /**
    * Adapter of the book slot list. It also receives activity results, so slots chosen in other
    * screens reach it.
    */
   private BookButtonAdapter bookAdapter;
   /**
    * Playlist of the open book. showBook gives it a new adapter on each playback info.
    */
   private ListView playList;
   /**
    * The book folder, or the file of a single-file book, named by the last playback info.
    */
   private String currentBook;
   /**
    * The playing file's path, named by the last playback info.
    */
   private String currentFile;
   private final Handler pollHandler = new Handler();
   /**
    * Reposts itself after each run, so the removeCallbacks call in onStop is what ends the
    * polling.
    */
   private final Runnable poll = new Runnable() {
      @Override
      public void run() {
         sendCommand(6, null);
         pollHandler.postDelayed(this, 1000);
      }
   };
   private final BroadcastReceiver powerReceiver = new PowerConnectionReceiver();
   private final BroadcastReceiver screenReceiver = new ScreenChangeVisibleBroadcastReceiver();
   /**
    * Each message carries an int extra keyed by its own action name. A service key of 15 closes
    * the screen. A battery message restarts the sleep timer with keep-awake, but only while
    * playing. A screen message of 1 restarts the timer.
    */
   private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("INTENT_MSG_SERVICE_KEY".equals(action) && intent.getIntExtra(action, -1) == 15) {
            finish();
         } else if ("INTENT_MSG_BATTERY".equals(action) && settings.getPlayState()) {
            sleepTimer.setKeepAwake(true);
            sleepTimer.restartTimer();
         } else if ("INTENT_MSG_SCREEN".equals(action) && intent.getIntExtra(action, -1) == 1) {
            sleepTimer.restartTimer();
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The file browser is built on the state that playState holds, so playState must be created
      // first.
      playState = new PlaybackManager(this);
      playlistManager = new FileBrowser(playState.getState());
      subtitleManager = new SubtitleFile();
      sleepTimer = new SleepTimer(this, settings);
      sleepTimer.init();
      playbackService = new PlaybackService(this, this, settings, this);
      // The service is started before the book adapter, which is given the running service.
      playbackService.start();

      // The adapter gets its own PlaybackManager, separate from playState.
      bookAdapter = new BookButtonAdapter(this, resources, settings, new PlaybackManager(this), this, playbackService);
      ((ListView) findViewById(R.id.book_list)).setAdapter(bookAdapter);
      playList = (ListView) findViewById(R.id.play_list);

      // Each button sends the command that its name says.
      View.OnClickListener controls = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (v.getId() == R.id.play_button) {
               sendPlayPause();
            } else if (v.getId() == R.id.forward_button) {
               sendForward();
            } else if (v.getId() == R.id.back_button) {
               sendBack();
            } else {
               // Only the stop button reaches this branch, because only the four ids in the loop
               // below get this listener.
               sendStop(false);
            }
         }
      };
      for (int id : new int[]{R.id.play_button, R.id.forward_button, R.id.back_button, R.id.stop_button}) {
         findViewById(id).setOnClickListener(controls);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar bar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar bar) {
            // Seeks only when the drag ends, so one drag sends one command rather than one per
            // progress step.
            sendSeek(bar.getProgress());
         }
      });

      IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
      power.addAction(Intent.ACTION_POWER_DISCONNECTED);
      registerReceiver(powerReceiver, power);
      IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screen.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(screenReceiver, screen);
      IntentFilter messages = new IntentFilter("INTENT_MSG_SERVICE_KEY");
      messages.addAction("INTENT_MSG_BATTERY");
      messages.addAction("INTENT_MSG_SCREEN");
      registerReceiver(messageReceiver, messages);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Every return to the screen binds anew, so the service sends its playback info and gets the
      // sleep settings again.
      bindPlaybackService();
      // Polls at once on start, then once a second.
      pollHandler.post(poll);
   }

   @Override
   protected void onStop() {
      // The poll is removed before unbinding, so no further poll is posted once the service is
      // unbound.
      pollHandler.removeCallbacks(poll);
      unbindPlaybackService();
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      // Unregisters the three receivers registered in onCreate. The wake lock is released after
      // the timer is cancelled.
      unregisterReceiver(powerReceiver);
      unregisterReceiver(screenReceiver);
      unregisterReceiver(messageReceiver);
      sleepTimer.cancelTimer();
      sleepTimer.releaseWakeLock();
      super.onDestroy();
   }

   /**
    * Closes the open menu and the drawer so the player shows.
    */
   public void closeHost() {
      closeMenu();
      ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
   }

   @Override
   protected boolean seeksWithinTrack() {
      // Seeking stays inside the track only in sub mode 3, the same mode in which showBook shows
      // the subtitle list.
      return playState.getState().getSubMode() == 3;
   }

   @Override
   protected void setControlsState(boolean subtitleVButtonEnabled, boolean useCompactLayout) {
      // Only the first flag is used here; it shows or hides the subtitle list.
      subtitleList.setVisibility(subtitleVButtonEnabled ? View.VISIBLE : View.GONE);
   }

   /**
    * Reply 7 names the folder (PathFileName, null for a single-file book) and the file.
    */
   private void showPlaybackInfo(Bundle data) {
      String folder = data.getString("PathFileName");
      String file = data.getString("OnlyFileName");
      boolean playing = data.getInt("PlayMode") == 1;
      settings.setPlayState(playing);
      if (playing) {
         sleepTimer.setKeepAwake(true);
      }
      // For a single-file book the folder is null, so the file path itself names the book.
      currentBook = folder != null ? folder : file;
      // With no file there is nothing to list; only the play state and the book are updated.
      if (file == null) {
         return;
      }
      // Folder and name are joined with no separator added, so the folder is expected to end in
      // one; for example, "/books/a/" and "01.mp3" give "/books/a/01.mp3".
      currentFile = folder != null ? folder + file : file;
      // Opens the book in playState before showBook, which reads its sub mode from there.
      playState.openFile(currentBook, settings.getConfigRoot(), false);
      setDurationTime(data.getInt("MaxPos"));
      showBook();
      refreshMenu();
   }

   /**
    * Lists the open book, marks the playing file and applies the book's subtitle mode.
    */
   private void showBook() {
      // Builds the list again on each call instead of reusing the earlier adapter's items.
      List<PositionHolder> items = loadPlaylist(currentBook).getItems();
      playList.setAdapter(new ItemAdapter(this, R.layout.play_list_item, resources, items, playlistManager));
      // In a single-file book the book equals the file, so the bare name is matched. Otherwise the
      // book prefix is cut off; for example, "/books/a/cd1/01.mp3" under "/books/a/" gives
      // "cd1/01.mp3". A result of -1 means no match.
      int index = playlistManager.select(currentFile.equals(currentBook) ? new File(currentFile).getName()
              : currentFile.substring(currentBook.length()));
      // The time in the whole book counts from the playing file's start offset.
      setTrackStartOffset(index != -1 ? items.get(index).getPosition() : PositionHolder.UNSET);
      setControlsState(playState.getState().getSubMode() == 3, false);
      // Subtitles are loaded for the full path of the playing file.
      loadSubtitles(currentFile);
   }

   @Override
   public boolean handleMessage(Message msg) {
      // Service replies: 7 is playback info and 6 is the position. 5, 2 and 102 all mark playback
      // as stopped in the settings. Other codes return false, so they stay unhandled here.
      switch (msg.what) {
         case 7:
            showPlaybackInfo(msg.getData());
            break;
         case 6:
            updateProgress(msg.getData().getInt("Pos"));
            // One position moves both the progress display and the subtitle cue, and the list is
            // then redrawn so the new cue shows.
            subtitleManager.locateCue(msg.getData().getInt("Pos"));
            if (subtitleList.getAdapter() instanceof BaseAdapter) {
               ((BaseAdapter) subtitleList.getAdapter()).notifyDataSetChanged();
            }
            break;
         case 5:
         case 2:
         case 102:
            settings.setPlayState(false);
            break;
         default:
            return false;
      }
      return true;
   }

   @Override
   public boolean onPlayFile(String name, boolean b) {
      // Cancels any pending playback task and reports the request as handled.
      cancelPlaybackTask();
      return true;
   }

   @Override
   public void notifySleepTimer() {
      sleepTimer.restartTimer();
   }

   @Override
   public void onPlaybackReady() {
      // Asks for the position as soon as playback is ready, instead of waiting for the next poll.
      sendCommand(6, null);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      bookAdapter.onActivityResult(requestCode, resultCode, data);
      // Result 1233 carries the edited book under BOOK_DATA, and all of its extras are passed on
      // to the service as command 7.
      if (resultCode == 1233) {
         PlaybackState book = data.getParcelableExtra("BOOK_DATA");
         sendCommand(7, data.getExtras());
         // A new sort type lists the open book again.
         if (playState.mergeFrom(book)) {
            // Clearing the browser makes its next load list the folder again, even though the
            // folder has not changed.
            playlistManager.clear();
         }
         // showBook needs currentFile, which is set only after a playback info has named a file.
         if (currentFile != null) {
            showBook();
         }
         refreshMenu();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.menu_book_setup) {
         // Passes the current state as BOOK_DATA; the edited state comes back through
         // onActivityResult.
         startActivityForResult(new Intent(this, BookSetupActivity.class).putExtra("BOOK_DATA", playState.getState()), 1233);
         return true;
      }
      if (item.getItemId() == R.id.menu_settings) {
         startActivity(new Intent(this, SettingsActivity.class));
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
