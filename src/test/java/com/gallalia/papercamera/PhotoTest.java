/*
 * Checks still pictures: a taken JPEG is saved to the media store and can be shared while the
 * still view lasts. Image capture requests write to a file or a content uri and return OK, and an
 * output inside the app's data folder isn't used. The largest wanted picture size the camera lists
 * is chosen. Real JPEG bytes are made with Bitmap.compress and passed to onPictureTaken directly.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class PhotoTest extends AppTest {
   private static Intent captureRequest(File output) {
      return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
   }

   private static byte[] jpeg() {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      // An 8x8 bitmap compressed at quality 90, which gives non-empty JPEG bytes.
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      return jpeg.toByteArray();
   }

   @Test
   public void pictureIsSavedShownStillAndShared() throws Exception {
      start(launcher());
      byte[] jpeg = jpeg();
      // the JPEG callback as a device's camera answers the shutter (Robolectric's camera hands an empty array)
      mActivity.onPictureTaken(jpeg, camera());
      // One tick runs the posted save before the media store is read.
      tick(1);
      Uri entry = newest(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      // Keeps the comparison below from passing on two empty arrays.
      assertTrue(jpeg.length > 0);
      assertArrayEquals(jpeg, mediaFile(entry));

      tap(SHARE);
      Intent send = chosen(nextStarted());
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("image/jpeg", send.getType());
      // The share text must name Sketch, the effect in use after launch.
      assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sketch"));
      assertEquals(entry, send.getParcelableExtra(Intent.EXTRA_STREAM));

      // the still view lasts 10 s, then its controls go
      tick(190);
      tap(SHARE);
      assertEquals(Intent.ACTION_SEND, chosen(nextStarted()).getAction());
      tick(12);
      tap(SHARE);
      assertNull(nextStarted());
   }

   @Test
   public void captureRequestWritesItsFileAndReturnsOk() {
      File output = new File(Environment.getExternalStorageDirectory(), "capture.jpg");
      start(captureRequest(output));
      // MODE is tapped, yet a capture request stays in photo mode.
      tap(MODE);
      assertFalse(mActivity.mState.isInVideoMode());
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // With no tick, the file must exist, the result must be OK and the activity must be
      // finishing right after the shutter, with nothing added to the media store.
      assertTrue(output.exists());
      assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
      assertTrue(mActivity.isFinishing());
      assertNull(newest(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
   }

   @Test
   public void captureRequestToContentUriWritesThere() throws Exception {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, "capture.jpg");
      // The output is a media store entry, so the JPEG must go into that entry's file rather than
      // into a new one.
      Uri output = resolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
      byte[] jpeg = jpeg();
      mActivity.onPictureTaken(jpeg, camera());
      tick(1);
      assertArrayEquals(jpeg, mediaFile(output));
      assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
   }

   @Test
   public void captureOutputInsideAppDataIsNotUsed() {
      String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
      // The path leaves cache through .. but still resolves inside the data folder, so the picture
      // path must fall back to the picture folder.
      start(captureRequest(new File(dataDir, "cache/../capture.jpg")));
      assertTrue(mActivity.getPicturePath().startsWith(MediaUtil.getPictureFolder()));
   }

   @Test
   public void largestWantedPictureSizeThatTheCameraListsIsChosen() {
      start(launcher());
      // The sizes are listed after launch and onGlInited runs again, so the choice is made among
      // widths 800, 1600 and 1024; 1600 is the largest.
      camera().getParameters().set("picture-size-values", "800x600,1600x1200,1024x768");
      mActivity.onGlInited();
      assertEquals(1600, camera().getParameters().getPictureSize().width);
   }
}
