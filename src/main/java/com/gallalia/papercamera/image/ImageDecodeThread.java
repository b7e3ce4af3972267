/*
 * Loads one picture off the UI thread. run has the activity load the uri, then passes the result
 * to onImageLoaded on this same worker thread.
 */
package com.gallalia.papercamera.image;

import android.net.Uri;

import com.gallalia.papercamera.PaperCameraActivityBase;

public class ImageDecodeThread extends Thread {
   private final PaperCameraActivityBase mActivity;
   private final Uri mUri;

   public ImageDecodeThread(PaperCameraActivityBase activity, Uri uri) {
      mActivity = activity;
      mUri = uri;
   }

   @Override
   public void run() {
      mActivity.onImageLoaded(mActivity.loadImage(mUri));
   }
}
