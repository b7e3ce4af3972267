/*
 * Hands results from worker threads to the activity on the main thread. The handler is bound to
 * the main looper, so handleMessage always runs there, whatever thread sent the message, and codes
 * other than the two handled are dropped.
 */
package com.gallalia.papercamera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallalia.papercamera.image.Image;

public class MainThreadHandler extends Handler {
   private final PaperCameraActivityBase mActivity;

   public MainThreadHandler(PaperCameraActivityBase activity) {
      super(Looper.getMainLooper());
      mActivity = activity;
   }

   @Override
   public void handleMessage(Message msg) {
      if (msg.what == 1002) {
         // picture saved
         mActivity.onSavingPictureDone();
      } else if (msg.what == 1004) {
         // image decoded
         mActivity.setImageData((Image) msg.obj);
      }
   }
}
