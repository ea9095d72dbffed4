/*
 * Builds the player screen and keeps its time displays: the position in the track, the position in
 * the whole playlist, the total playlist duration and a percent. loadPlaylist fills
 * playlistManager. When the query allows measuring, a TrackLoaderThread waits for any running
 * PlaybackTask and posts a new one to the main thread. PlaybackTask measures each track with a
 * MediaPlayer in the background, writes each track's start offset into its PositionHolder and
 * stores the sum in totalDuration. It also sets trackStartOffset from the selected track, which
 * updateProgress adds to the position within that track.
 */
package com.obvatia.AudioBookBox.play_list_files.activity;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import app.playback.list.FileBrowser;
import app.playback.list.ItemList;
import app.playback2.FileListQuery;
import app.logging.Logger;
import app.player.api.PositionHolder;

import com.obvatia.AudioBookBox.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Player screen with the seek bar and the playback time views.
 */
public class PlayerActivity extends DrawerMenuActivity {

   protected SeekBar seekBar;

   protected FileBrowser playlistManager;
   private PlaybackTask playbackTask;

   private TextView seekTimeView;
   private TextView endTimeView;
   private TextView totalTimeView;
   private TextView seekEndTimeView;
   private TextView percentView;

   private SimpleDateFormat timeFormat;
   /**
    * A value of -1 means unknown, and 0 means measuring (set by loadPlaylist and onPreExecute). A
    * positive value is the measured playlist length in ms; only then are the total and percent
    * shown.
    */
   private int totalDuration = -1;
   /**
    * The last percent written to the view; -1 forces the next computed value to be shown.
    */
   private int lastPercent = -1;
   /**
    * Stays UNSET until a finished task finds a valid selected index.
    */
   private int trackStartOffset = PositionHolder.UNSET;

   private class TrackLoaderThread extends Thread {

      private final ItemList playlist;
      private final ItemList durationPlaylist;

      /**
       * sourceFile is wrapped as the single item of durationPlaylist. PlaybackTask reads its label
       * and uses it as the prefix of each track's file name.
       */
      public TrackLoaderThread(ItemList playlist, String sourceFile) {
         this.playlist = playlist;
         this.durationPlaylist = new ItemList();
         List<PositionHolder> ap = new ArrayList<PositionHolder>();
         ap.add(new PositionHolder(sourceFile));
         this.durationPlaylist.setItems(ap);
      }

      public void startPlaybackTask() {
         // AsyncTask must be started on the main thread, so the task is created and executed from
         // a runnable posted to the main looper.
         Handler handler = new Handler(Looper.getMainLooper());
         Runnable command = new Runnable() {
            @Override
            public void run() {
               playbackTask = new PlaybackTask();
               playbackTask.execute(playlist, durationPlaylist);
            }
         };
         handler.post(command);
      }

      /**
       * Waits for a previous playback task to finish, if there is one, before launching a new playback task.
       */
      @Override
      public void run() {
         if (playbackTask == null) {
            startPlaybackTask();
            return;
         }
         // Wait until the previous playback task is finished
         while (!playbackTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException x) {
               return;
            }
         }
         startPlaybackTask();
      }
   }

   private void updateTotalTime() {
      // Both 0 (measuring) and -1 (unknown) show the no_time text.
      if (totalDuration > 0) {
         totalTimeView.setText(timeFormat.format(totalDuration));
      } else {
         totalTimeView.setText(resources.getString(R.string.no_time));
      }
   }

   private void setupLayout() {
      requestWindowFeature(Window.FEATURE_NO_TITLE); // before setContentView

      WindowManager wm = getWindowManager();
      Display display = wm.getDefaultDisplay();
      // Example: a 1920x1080 display gives 1920 / 1080 = 1.7778, and 1.7778 - 1.777 = 0.0008,
      // which falls inside (0, 0.001) and selects the main_16_9 layouts. Most other ratios fall
      // outside and use the main layouts.
      float coof = (((float) display.getHeight() / (float) display.getWidth()) - 1.777f);
      if (coof > 0 && coof < 0.001) {
         // A volume_key preference of 0 picks the plain layouts. Any other value, including the
         // default 1, picks the down_menu variants.
         if (settings.getIntPref(R.string.volume_key, 1) == 0) {
            setContentView(R.layout.main_16_9);
         } else {
            setContentView(R.layout.main_16_9_down_menu);
         }
      } else {
         if (settings.getIntPref(R.string.volume_key, 1) == 0) {
            setContentView(R.layout.main);
         } else {
            setContentView(R.layout.main_down_menu);
         }
      }

      // setupDrawer looks up drawer_layout, so it must run after setContentView.
      setupDrawer();
   }

   protected ItemList loadPlaylist(String filePart) {
      FileListQuery query = new FileListQuery(filePart);
      playlistManager.load(query);
      // canUse gets the current total. When it allows measuring, the total is marked as 0
      // (measuring); otherwise the existing total is shown again.
      if (query.canUse(totalDuration)) {
         totalDuration = 0;
         new TrackLoaderThread(query.list, query.getPath()).start();
      } else {
         updateTotalTime();
      }
      // The list is returned at once. A finished task later writes the track offsets into these
      // same items, because the list was handed to the loader thread.
      return query.list;
   }

   protected int getTrackStartOffset() {
      return trackStartOffset;
   }

   protected void cancelPlaybackTask() {
      if (playbackTask != null) {
         // This only sets a flag. The task stops before its next track, and onPostExecute then
         // skips applying the results.
         playbackTask.cancel();
      }
   }

   /**
    * position is in ms within the current track. Adding trackStartOffset gives the place in the
    * whole playlist.
    */
   protected void updateProgress(int position) {
      seekBar.setProgress(position);
      // timeFormat turns a millisecond count into HH:mm:ss in UTC; for example, 3,725,000 ms shows
      // as 01:02:05.
      seekTimeView.setText(timeFormat.format(position));
      if (getTrackStartOffset() != PositionHolder.UNSET) {
         seekEndTimeView.setText(timeFormat.format(getTrackStartOffset() + position));
      } else {
         seekEndTimeView.setText(resources.getString(R.string.no_time));
      }

      if (totalDuration > 0) {
         // The long cast keeps the multiplication by 100 from overflowing int. Example: an offset
         // of 1,800,000 plus a position of 600,000 gives 2,400,000 ms; with a total of 4,800,000,
         // the result is 50 %.
         int curPercent = (int) ((long)(getTrackStartOffset() + position) * 100 / totalDuration);
         // The view is written only when the whole-number percent changes.
         if (curPercent != lastPercent) {
            percentView.setText(Integer.toString(curPercent) + " %");
            lastPercent = curPercent;
         }
      }
   }

   protected void setDurationTime(int duration) {
      // The seek bar's range is the track length, so progress values are the same milliseconds
      // that updateProgress receives.
      seekBar.setMax(duration);
      endTimeView.setText(timeFormat.format(duration));
   }

   protected void setTrackStartOffset(int trackStartOffset) {
      this.trackStartOffset = trackStartOffset;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setupLayout();

      timeFormat = new SimpleDateFormat("HH:mm:ss");
      // UTC is used so a millisecond count is formatted as elapsed time, with no local time zone
      // offset added.
      timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      seekTimeView = (TextView) findViewById(R.id.play_seek_time);
      endTimeView = (TextView) findViewById(R.id.play_end_time);
      totalTimeView = (TextView) findViewById(R.id.play_all_time);
      seekEndTimeView = (TextView) findViewById(R.id.play_seek_end_time);
      percentView = (TextView) findViewById(R.id.play_percent_time);

      seekBar = (SeekBar) findViewById(R.id.playseekBar);
   }

   private class PlaybackTask extends AsyncTask<ItemList, Void, Boolean> {

      /**
       * Running sum of the measured durations in ms; onPostExecute copies it into totalDuration.
       */
      int totalOffset;
      /**
       * trackOffsets[i] is the start of track i within the playlist. Example: durations of 60,000
       * and 90,000 ms give offsets 0 and 60,000, and a totalOffset of 150,000.
       */
      int[] trackOffsets;
      // Set to stop measuring the track durations.
      boolean cancelled = false;
      // Playlist whose track durations are measured
      private ItemList playlist;

      protected Boolean doInBackground(ItemList... flists) {
         try {
            playlist = flists[0];
            // This prefix is joined to each track label with no separator added.
            String sourceFolder = flists[1].getItems().get(0).label;

            trackOffsets = new int[playlist.getItems().size()];
            int idx = 0;

            // One player is reused for every track; reset returns it to the idle state so
            // setDataSource can be called again.
            MediaPlayer player = new MediaPlayer();
            for (PositionHolder file : playlist.getItems()) {
               try {
                  // Cancellation is checked only between tracks; the player is released and false
                  // is returned.
                  if (cancelled) {
                     player.release();
                     return false;
                  }
                  player.setDataSource(sourceFolder + file.label);
                  player.prepare();
                  trackOffsets[idx++] = totalOffset;
                  totalOffset += player.getDuration();
                  player.reset();
               } catch (IllegalArgumentException | IllegalStateException | IOException x) {
                  Logger.getInstance().logException(x);
                  // A track that fails adds no time but keeps its place; reset leaves the error state.
                  trackOffsets[idx++] = totalOffset;
                  player.reset();
               }
            }
            player.release();
         } catch (Exception x) {
            // An exception outside the per-track catch ends measuring; true is still returned,
            // with the offsets measured so far.
            Logger.getInstance().logException(x);
         }
         return true;
      }

      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // A false result or a cancel leaves the totals marked unknown in the else branch.
         if (result && !cancelled) {
            boolean positionFailed = false;
            int i = 0;
            for (PositionHolder file : playlist.getItems()) {
               // After the first failed setPosition, the remaining items are set to 0; a failure
               // during that stops the loop.
               if (!positionFailed) {
                  try {
                     file.setPosition(trackOffsets[i]);
                  } catch (Exception x) {
                     positionFailed = true;
                  }
               } else {
                  try {
                     file.setPosition(0);
                  } catch (Exception x) {
                     break;
                  }
               }
               i++;
            }
            // This runs on the main thread, so totalOffset, written in the background, is read
            // only after measuring has ended.
            totalDuration = totalOffset;
            updateTotalTime();

            // The selected track's stored offset becomes trackStartOffset. An index of -1, or one
            // past the end, leaves it UNSET, and the overflow case is also logged.
            int selectedIndex = playlistManager.getSelectedIndex();
            if (selectedIndex != -1) {
               if (selectedIndex < playlist.getItems().size()) {
                  setTrackStartOffset(playlist.getItems().get(selectedIndex).getPosition());
                  return;
               } else {
                  Logger.getInstance().logWarning(
                          String.format(
                                  "Index overflow, currentIndex=%d, size=%d",
                                  selectedIndex,
                                  playlist.getItems().size()));
               }
            }
            setTrackStartOffset(PositionHolder.UNSET);
         } else {
            totalDuration = -1;
            lastPercent = -1;
         }
      }

      public void cancel() {
         cancelled = true;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // Runs on the main thread before doInBackground. It marks the total as being measured and
         // clears the total and percent views until onPostExecute fills them.
         cancelled = false;
         totalOffset = 0;
         totalDuration = 0;
         lastPercent = -1;
         setTrackStartOffset(PositionHolder.UNSET);
         totalTimeView.setText(resources.getString(R.string.no_time));
         percentView.setText(resources.getString(R.string.no_percent));
      }
   }
}
