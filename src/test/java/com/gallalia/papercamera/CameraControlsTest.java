/*
 * Checks the menu's flash and camera-switch controls, zoom keys held within the camera's range,
 * and the back key closing the menu before it leaves the gallery. Each test starts from the
 * launcher and reads the results from the camera's parameters or from the activity state.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class CameraControlsTest extends AppTest {
   @Test
   public void menuControlsCycleFlashAndSwitchCameras() {
      // A front camera at index 1 gives the switch control a second camera to open.
      addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
      start(launcher());
      key(KeyEvent.KEYCODE_MENU);
      tap(FLASH);
      // From the state after launch, one flash tap gives on and a second gives off.
      assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
      tap(FLASH);
      assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
      tap(SWITCH_CAMERA);
      // Switching alternates between the two cameras: 0, then 1, then 0.
      assertEquals(1, ShadowCamera.getLastOpenedCameraId());
      tap(SWITCH_CAMERA);
      assertEquals(0, ShadowCamera.getLastOpenedCameraId());
   }

   @Test
   public void zoomStaysWithinTheCameraRange() {
      start(launcher());
      Camera.Parameters params = camera().getParameters();
      // The test relies on this being the parameters object the activity reads, so these keys give
      // the camera a zoom range of 0 to 2.
      params.set("zoom-supported", "true");
      params.set("max-zoom", "2");
      // Volume up and zoom in each step by one, so three steps from 0 stop at the maximum of 2.
      key(KeyEvent.KEYCODE_VOLUME_UP);
      key(KeyEvent.KEYCODE_ZOOM_IN);
      key(KeyEvent.KEYCODE_VOLUME_UP);
      assertEquals(2, camera().getParameters().getZoom());
      // Zoom out steps from 2 to 1, and the two volume-down presses below reach 0 and go no lower.
      key(KeyEvent.KEYCODE_ZOOM_OUT);
      assertEquals(1, camera().getParameters().getZoom());
      key(KeyEvent.KEYCODE_VOLUME_DOWN);
      key(KeyEvent.KEYCODE_VOLUME_DOWN);
      assertEquals(0, camera().getParameters().getZoom());
   }

   @Test
   public void backKeyClosesTheMenuThenLeavesTheGallery() {
      start(launcher());
      key(KeyEvent.KEYCODE_MENU);
      assertTrue(mActivity.mState.isMenuActive());
      key(KeyEvent.KEYCODE_BACK);
      assertFalse(mActivity.mState.isMenuActive());
      mActivity.activateGalleryMode();
      // In gallery mode the back key returns to camera mode instead of leaving the app.
      key(KeyEvent.KEYCODE_BACK);
      assertTrue(mActivity.mState.isInCameraMode());
   }
}
