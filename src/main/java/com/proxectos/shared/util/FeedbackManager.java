/*
 * Shows dialogs for the one activity given at construction, so that a fatal error ends that
 * activity.
 */
package com.proxectos.shared.util;

import android.app.Activity;
import android.app.AlertDialog;

public class FeedbackManager {
   private final Activity mActivity;

   public FeedbackManager(Activity activity) {
      mActivity = activity;
   }

   // the dialog's only button closes the activity
   public AlertDialog showFatalErrorDialog(int titleId, int detailsId) {
      // Not cancelable, so the back key can't close it without finishing the activity; the dialog
      // that is shown is returned.
      return new AlertDialog.Builder(mActivity)
         .setTitle(titleId)
         .setMessage(detailsId)
         .setCancelable(false)
         .setPositiveButton(android.R.string.ok, (dialog, which) -> mActivity.finish())
         .show();
   }
}
