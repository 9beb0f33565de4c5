/*
 * An AsyncTask that deletes the given paths on a worker thread and reports one combined result on
 * the main thread.
 */
package com.valvotia.seventeentopsongskpop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and then tells its callback, on the main thread, whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onComplete(boolean success);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      // Using &= instead of && still tries every file after a failure; a file that is already
      // missing also counts as a failure, since delete returns false.
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // With no paths at all, success stays true.
    callback.onComplete(success);
  }
}
