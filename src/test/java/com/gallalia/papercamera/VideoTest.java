/*
 * Checks video mode: the shutter starts and stops a recording whose file gets the preview frames
 * the shadow camera delivers, and the file is scanned and shared as video/mp4. The back key stops
 * a recording, and the shutter then waits for the save.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends AppTest {
   private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

   @Test
   public void recordsPreviewFramesIntoASavedVideo() throws Exception {
      start(launcher());
      tap(MODE);
      assertTrue(mActivity.mState.isInVideoMode());
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Frames of 3 and 2 bytes; the saved file must hold exactly these bytes, joined in order.
      shadowOf(camera()).invokePreviewCallback(new byte[] { 1, 2, 3 });
      shadowOf(camera()).invokePreviewCallback(new byte[] { 4, 5 });
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // One tick lets the save finish before the media store is read.
      tick(1);

      Uri entry = newest(VIDEOS);
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, mediaFile(entry));
      // Exactly one path must have been handed to the media scanner.
      assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
      tap(SHARE);
      Intent send = chosen(nextStarted());
      assertEquals("video/mp4", send.getType());
      assertEquals(entry, send.getParcelableExtra(Intent.EXTRA_STREAM));
   }

   @Test
   public void backKeyStopsRecordingAndShutterWaitsForTheSave() throws Exception {
      start(launcher());
      // Switches to video mode without tapping MODE.
      mActivity.switchMode();
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Back during a recording stops it instead of leaving.
      key(KeyEvent.KEYCODE_BACK);
      // a shutter press while saving starts no new recording
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertFalse(ReflectionHelpers.<Boolean>getField(mActivity, "mRecording"));
      tick(1);
      // No frames came in, so the saved file is empty.
      assertArrayEquals(new byte[0], mediaFile(newest(VIDEOS)));
      // the gallery control opens the video in a player
      tap(GALLERY);
      // The video opens with a plain ACTION_VIEW rather than a chooser, and nothing else is
      // started.
      assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
      assertNull(nextStarted());
   }
}
