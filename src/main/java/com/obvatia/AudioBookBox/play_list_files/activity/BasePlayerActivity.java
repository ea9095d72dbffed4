/*
 * Adds subtitle loading to the player screen. loadSubtitles derives an .srt path next to the
 * played file and, when subtitleManager reports the same file and encoding, reads it at once;
 * otherwise it loads it through a background SubtitleTask. While running, that task shows a
 * loading adapter and locks subtitleManager, then installs a SubtitleAdapter on success. If a task
 * is still running, a SubtitleLoaderThread raises the abort flag, waits for that task to finish
 * and posts a fresh one to the main thread. subtitleManager must be non-null before loadSubtitles
 * is called.
 */
package com.obvatia.AudioBookBox.play_list_files.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import app.core.playback.LoadingAdapter;
import app.subtitles.SubtitleAdapter;
import app.subtitles.SubtitleFile;

import com.obvatia.AudioBookBox.R;

import java.io.File;

/**
 * Extends the basic player activity with subtitle functions.
 *
 */
public abstract class BasePlayerActivity extends PlayerActivity {


   protected SubtitleFile subtitleManager;

   protected boolean subtitleVisible = false;

   /**
    * Holds the path of the latest subtitle request. The runnable posted by SubtitleLoaderThread
    * reads this field, not the thread's own copy, so a request made while the thread waits is the
    * one that gets loaded.
    */
   private String subtitlePath = null;
   private SubtitleTask subtitleTask = null;
   private SubtitleLoaderThread subtitleThread = null;

   protected ListView subtitleList;

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      subtitleList = (ListView) findViewById(R.id.SubTitlesTextview);
      subtitleList.setSmoothScrollbarEnabled(false);
   }

   protected abstract void setControlsState(boolean subtitleVButtonEnabled, boolean useCompactLayout);

   private class SubtitleTask extends AsyncTask<String, Void, Boolean> {
      protected Boolean doInBackground(String... fnames) {
         // Runs off the main thread, using the subtitle encoding from the current playback state.
         return subtitleManager.loadFile(fnames[0], playState.getState().getSubEnc());
      }

      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // Only a successful load replaces the loading adapter; on failure the list keeps showing
         // LoadingAdapter.
         if (result) {
            subtitleList.setAdapter(new SubtitleAdapter(BasePlayerActivity.this.getBaseContext(), subtitleManager,
                    resources, playState.getState()));
         }
         // Both flags are cleared whatever the result, so the next task starts unlocked and not
         // aborted.
         subtitleManager.setLocked(false);
         subtitleManager.setLoadAborted(false);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         subtitleList.setAdapter(new LoadingAdapter(getBaseContext(), resources));
         // Runs on the main thread before doInBackground, so the lock is set before loading
         // begins.
         subtitleManager.setLocked(true);
      }
   }

   private class SubtitleLoaderThread extends Thread {
      private String subtitlePath;

      public SubtitleLoaderThread(String path) {
         subtitlePath = path;
      }

      public void run() {
         // Raises the abort flag for the running task, then polls every 10 ms until that task is
         // FINISHED. An interrupt ends the thread without starting a new load.
         subtitleManager.setLoadAborted(true);
         while (!subtitleTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               return;
            }
         }
         // AsyncTask must be created and executed on the main thread, so the new task is posted to
         // the main looper.
         Handler handler = new Handler(Looper.getMainLooper());
         Runnable command = new Runnable() {
            @Override public void run() {
               subtitleTask = new SubtitleTask();
               if (BasePlayerActivity.this.subtitlePath != null) {
                  // The old task has ended, maybe before the flag was set: the abort meant for it
                  // must not stop this one.
                  subtitleManager.setLoadAborted(false);
                  subtitleTask.execute(BasePlayerActivity.this.subtitlePath);
               }
            }
         };
         handler.post(command);
      }
   }

   protected boolean loadSubtitles(String fileName) {
      // Only sub mode 3 loads subtitles; every other mode returns false.
      if (playState.getState().getSubMode() == 3) {
         int point = fileName.lastIndexOf('.');
         if (point != -1) {
            // For example, "/books/a/track01.mp3" becomes "/books/a/track01.srt": the dot is kept
            // because the substring ends at point + 1. A name with no dot is skipped.
            subtitlePath = fileName.substring(0, point + 1) + "srt";
            if ((new File(subtitlePath)).exists()) {
               // Only this synchronous path can return true. Asynchronous loads return false, and
               // their result shows up later through the adapter.
               if (subtitleManager.isSameFile(subtitlePath, playState.getState().getSubEnc())) {
                  return subtitleManager.loadFile(subtitlePath, playState.getState().getSubEnc());
               } else {
                  // With no task, or a FINISHED one, a new task starts at once. A running task is
                  // handed to a waiting thread instead.
                  if (subtitleTask == null) {
                     subtitleTask = new SubtitleTask();
                     subtitleTask.execute(subtitlePath);
                  } else {
                     if (subtitleTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        subtitleTask = new SubtitleTask();
                        subtitleTask.execute(subtitlePath);
                     } else {
                        subtitleThread = new SubtitleLoaderThread(subtitlePath);
                        subtitleThread.start();
                     }
                  }
               }
            } else {
               // With no .srt file beside the track, the controls are refreshed with the compact
               // layout off.
               setControlsState(subtitleVisible, false);
            }
         }

      }
      return false;
   }

}
