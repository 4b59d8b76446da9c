/*
 * Shows an indeterminate progress dialog and runs a worker task on a new background thread, then
 * returns to the UI thread to dismiss the dialog and run a finishing task.
 */
package com.zentanex.krypticnotes.helper;

import android.app.Activity;
import android.app.ProgressDialog;

// This class helps building quick GUIs.
public class UIHelper {

  public static void progressDialog(Activity activity, String msg, Runnable workerTask, Runnable finishTask) {
    ProgressDialog pd = ProgressDialog.show(activity, null, msg, true);
    new Thread(() -> {
      workerTask.run();
      // Views may only be touched on the UI thread, so dismissing the dialog and running the
      // finish task are posted there.
      activity.runOnUiThread(() -> {
        pd.dismiss();
        finishTask.run();
      });
    }).start();
  }

  public static void progressDialog(Activity activity, String msg, WorkerTaskInterface workerTask, FinishTaskInterface finishTask) {
    ProgressDialog pd = ProgressDialog.show(activity, null, msg, true);
    new Thread(() -> {
      // The worker's boolean result is captured here and passed on to the finish task.
      boolean success = workerTask.run();
      activity.runOnUiThread(() -> {
        pd.dismiss();
        finishTask.run(success);
      });
    }).start();
  }

  public interface WorkerTaskInterface {
    boolean run();
  }

  public interface FinishTaskInterface {
    void run(boolean success);
  }
}
