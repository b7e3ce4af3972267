package com.gallalia.papercamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

// A device with mounted storage and a back camera, and the activity on it as Android starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
   protected PaperCameraActivityBase mActivity;

   @Before
   public void setUpDevice() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
   }

   protected static void addCamera(int index, int facing) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      ShadowCamera.addCameraInfo(index, info);
   }

   protected static Intent launcher() {
      return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gallalia.papercamera");
   }

   // starts the activity and runs its loop until loading has ended
   protected PaperCameraActivityBase start(Intent intent) {
      mActivity = Robolectric.buildActivity(PaperCameraActivityBase.class, intent).setup().get();
      tick(2);
      return mActivity;
   }

   // runs the activity's 50 ms loop that many times
   protected static void tick(int count) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * count));
   }

   protected Camera camera() {
      return ReflectionHelpers.getField(mActivity, "mCamera");
   }

   protected void key(int keyCode) {
      mActivity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
   }

   // a touch on the overlay, at fractions of its width and height
   protected void touch(int action, float x, float y) {
      View overlay = mActivity.findViewById(R.id.Overlay);
      long now = SystemClock.uptimeMillis();
      overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * overlay.getWidth(), y * overlay.getHeight(), 0));
   }

   protected void tap(float x, float y) {
      touch(MotionEvent.ACTION_DOWN, x, y);
      touch(MotionEvent.ACTION_UP, x, y);
   }

   // the media store entries the app has inserted
   protected static List<ShadowContentResolver.InsertStatement> inserts() {
      ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
      return shadowOf(resolver).getInsertStatements();
   }

   protected static byte[] savedFile(ShadowContentResolver.InsertStatement entry) throws Exception {
      return Files.readAllBytes(new File(entry.getContentValues().getAsString("_data")).toPath());
   }
}
