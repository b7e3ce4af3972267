/*
 * Opens a camera by index. An index past the last camera, or a failed open, becomes null after the
 * failure is logged.
 */
package com.proxectos.shared.util;

import android.hardware.Camera;

public class CameraUtil {
   // the opened camera, or null when there is none at that index or it fails to open
   public static Camera initializeCamera(int index) {
      // An index at or beyond the count returns null before Camera.open is tried, e.g. index 1 on
      // a one-camera device.
      if (index >= Camera.getNumberOfCameras()) {
         return null;
      }
      try {
         return Camera.open(index);
      } catch (RuntimeException e) {
         Log.logr("Could not open camera " + index + ": " + e);
         return null;
      }
   }
}
