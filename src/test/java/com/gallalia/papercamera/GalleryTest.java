/*
 * Checks browsing of media store pictures: picking one through a chooser, stepping next and
 * previous with wraparound, opening a shared picture the app saved, starting in the gallery
 * without a camera, and where browsing starts from an unknown uri. Each picture is a file of one
 * byte. The shown picture is identified by saving it with the shutter and reading back the newest
 * media store file. Every change of picture is followed by decoded(), because decoding runs on a
 * background thread.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.gallalia.papercamera.image.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;

public class GalleryTest extends AppTest {
   private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

   // a picture in the device's media store, in the given folder
   private static Uri addPicture(String folder, byte[] data) throws Exception {
      ContentValues values = new ContentValues();
      // RELATIVE_PATH places the entry in that folder, e.g. the app's own Pictures/PaperCamera
      // folder in the shared-picture test.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      Uri uri = resolver().insert(IMAGES, values);
      // The bytes written after the insert become the entry's file, and they are what marks the
      // picture.
      try (OutputStream out = resolver().openOutputStream(uri)) {
         out.write(data);
      }
      return uri;
   }

   // waits for the background decode the activity started, then runs its loop
   private void decoded() throws Exception {
      // Read after the activity has begun a decode; null means there is nothing to wait for, and
      // join returns at once on a thread that has finished.
      Thread thread = ReflectionHelpers.getField(mActivity, "mImageDecodeThread");
      if (thread != null) {
         thread.join();
      }
      // The ticks then run whatever the decode thread posted back to the main looper.
      tick(2);
   }

   // the shutter saves the picture that is shown
   private byte[] shoot() throws Exception {
      // The center key is the shutter; here it saves a new media store entry with the shown
      // picture's bytes, which newest then finds.
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      tick(1);
      return mediaFile(newest(IMAGES));
   }

   @Test
   public void pickedPictureIsShownAndBrowsed() throws Exception {
      Uri first = addPicture("DCIM", new byte[] { 1 });
      addPicture("DCIM", new byte[] { 2 });
      addPicture("DCIM", new byte[] { 3 });
      start(launcher());
      tap(GALLERY);
      // The gallery control starts a chooser, for a result, that wraps ACTION_GET_CONTENT.
      Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, chosen(chooser).getAction());
      // Pausing before the result and resuming after it matches the order in which Android returns
      // from a picker.
      mController.pause();
      shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));
      mController.resume();
      // One tick lets the activity begin decoding the picked uri before decoded waits on it.
      tick(1);
      decoded();
      assertTrue(mActivity.mState.isInGalleryMode());
      assertArrayEquals(new byte[] { 1 }, shoot());
      // the oldest picture's next is the newest, and back
      mActivity.nextImage();
      decoded();
      assertArrayEquals(new byte[] { 3 }, shoot());
      mActivity.previousImage();
      decoded();
      assertArrayEquals(new byte[] { 1 }, shoot());
   }

   @Test
   public void sharedPictureTheAppSavedShowsPlainAndCanBeShared() throws Exception {
      Uri saved = addPicture("Pictures/PaperCamera", new byte[] { 7 });
      // A send intent with the picture as its stream, as another app's share would be.
      start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, saved));
      decoded();
      assertTrue(mActivity.mState.isInGalleryMode());
      // Right doesn't change the effect here; the saved picture stays plain at effect 0.
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(0, mActivity.getCurrentEffect());
      tap(SHARE);
      // Sharing passes on the same uri that was received.
      assertEquals(saved, chosen(nextStarted()).getParcelableExtra(Intent.EXTRA_STREAM));
   }

   @Test
   public void withoutCameraStartsOnTheNewestPicture() throws Exception {
      addPicture("DCIM", new byte[] { 1 });
      addPicture("DCIM", new byte[] { 2 });
      // With both the camera info and the feature cleared, the device has no camera, so the app
      // opens in the gallery on picture 2.
      ShadowCamera.clearCameraInfo();
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
      start(launcher());
      decoded();
      assertTrue(mActivity.mState.isInGalleryMode());
      assertArrayEquals(new byte[] { 2 }, shoot());
   }

   @Test
   public void browsingFromAnUnknownPictureStartsAtTheNewest() throws Exception {
      // A loader used directly, without the activity.
      ImageLoader loader = new ImageLoader();
      loader.scanImages(RuntimeEnvironment.getApplication());
      // With no pictures scanned, there is no next image for a null uri.
      assertNull(loader.getNextImage(null));
      addPicture("DCIM", new byte[] { 1 });
      Uri newest = addPicture("DCIM", new byte[] { 2 });
      loader.scanImages(RuntimeEnvironment.getApplication());
      // Id 99 isn't in the table, so previous starts from the newest picture.
      assertEquals(newest, loader.getPreviousImage(Uri.parse("content://media/external/images/media/99")));
   }
}
