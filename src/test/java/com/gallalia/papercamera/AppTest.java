/*
 * The base for the app's Robolectric tests. Before each test it mounts external storage, declares
 * the camera feature and registers back camera 0. Its helpers start the activity, drive the main
 * looper in 50 ms steps, send keys and touches, and read results back from started intents and the
 * media store. Subclasses call start, act through key, tap or touch, then tick so that posted work
 * runs before they assert. Touch points are fractions of the overlay, so they don't depend on its
 * pixel size.
 */
package com.gallalia.papercamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

// A device with mounted storage and a back camera, and the activity on it as Android starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
   // where the overlay's controls are, in fractions of its width and height
   protected static final float[] MODE = { 0.925f, 0.125f }, GALLERY = { 0.775f, 0.375f }, SHARE = { 0.775f, 0.875f },
      RESUME = { 0.925f, 0.875f }, EXTRA = { 0.05f, 0.1f }, RESET = { 0.15f, 0.1f }, FLASH = { 0.25f, 0.1f },
      SWITCH_CAMERA = { 0.35f, 0.1f }, SETTINGS = { 0.45f, 0.1f }, INFO = { 0.55f, 0.1f }, CONTACT = { 0.65f, 0.1f };

   /**
    * Set by start and null until then; every helper that reads the activity needs start first, and
    * mController lets tests pause and resume it.
    */
   protected ActivityController<PaperCameraActivityBase> mController;
   protected PaperCameraActivityBase mActivity;

   @Before
   public void setUpDevice() {
      // Storage must read as mounted, or startup ends in the storage error dialog that StartTest
      // checks.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      // Tests that want no camera clear this info, and tests that want two cameras add index 1.
      addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
   }

   protected static void addCamera(int index, int facing) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      // Registers the info with Robolectric's camera shadow, which is what the shadowed Camera API
      // then reports for that index.
      ShadowCamera.addCameraInfo(index, info);
   }

   protected static Intent launcher() {
      // The intent a home screen would send to open the app package.
      return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gallalia.papercamera");
   }

   // starts the activity and runs its loop until loading has ended
   protected PaperCameraActivityBase start(Intent intent) {
      // setup() runs the activity through create, start and resume and makes it visible; the two
      // ticks after it let the loading steps posted to the main looper finish.
      mController = Robolectric.buildActivity(PaperCameraActivityBase.class, intent).setup();
      mActivity = mController.get();
      tick(2);
      return mActivity;
   }

   // runs the activity's 50 ms loop that many times
   protected static void tick(int count) {
      // idleFor advances the fake clock and runs everything that falls due, so tick(2) covers 100
      // ms and tick(190) covers 9.5 s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * count));
   }

   protected Camera camera() {
      // Reads the private field by reflection, so renaming mCamera breaks every test that uses
      // this.
      return ReflectionHelpers.getField(mActivity, "mCamera");
   }

   protected void key(int keyCode) {
      // Calls onKeyDown directly, skipping key dispatch, and never sends a key up.
      mActivity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
   }

   // a touch on the overlay, at fractions of its width and height
   protected void touch(int action, float x, float y) {
      View overlay = mActivity.findViewById(R.id.Overlay);
      long now = SystemClock.uptimeMillis();
      // Down time and event time are both now and metaState is 0; e.g. x 0.5 on a 1000 px overlay
      // is 500 px. An overlay that isn't laid out has width and height 0, and every touch then
      // lands at its corner.
      overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * overlay.getWidth(), y * overlay.getHeight(), 0));
   }

   protected void tap(float[] control) {
      // A down and then an up at one point, with no move in between.
      touch(MotionEvent.ACTION_DOWN, control[0], control[1]);
      touch(MotionEvent.ACTION_UP, control[0], control[1]);
   }

   protected Intent nextStarted() {
      // Each call takes one intent off the shadow's queue, so a second call returns the next one,
      // or null.
      return shadowOf(mActivity).getNextStartedActivity();
   }

   // the intent that a chooser offers
   protected static Intent chosen(Intent chooser) {
      // Expects a chooser wrapper; an intent without EXTRA_INTENT gives null.
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
   }

   protected static ContentResolver resolver() {
      return RuntimeEnvironment.getApplication().getContentResolver();
   }

   // the newest entry of a media store table
   protected static Uri newest(Uri table) {
      // Sorting ids in descending order makes the first row the one with the highest id; an empty
      // table gives null.
      try (Cursor cursor = resolver().query(table, new String[] { "_id" }, null, null, "_id DESC")) {
         return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
      }
   }

   // the file that a media store entry names
   protected static byte[] mediaFile(Uri entry) throws IOException {
      // Resolves the entry to a file path through MediaUtil and reads all of its bytes; it throws
      // if the file is missing.
      return Files.readAllBytes(new File(MediaUtil.getMediaPath(RuntimeEnvironment.getApplication(), entry)).toPath());
   }
}
