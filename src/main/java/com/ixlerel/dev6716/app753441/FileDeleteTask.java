/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread.
 */
package com.ixlerel.dev6716.app753441;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onDeleted(boolean result);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // The &= operator does not short-circuit, so every path is tried even after one fails. With
      // no paths at all, the result stays true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override protected void onPostExecute(Boolean result) {
    listener.onDeleted(result);
  }
}
