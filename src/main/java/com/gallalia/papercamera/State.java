/*
 * Holds the activity's UI and camera state in plain fields: mode, menu and extra-settings flags,
 * the chosen camera, flash mode, zoom level and audio. Only modifyZoomLevel touches the camera,
 * and only to read its maximum zoom.
 */
package com.gallalia.papercamera;

import android.hardware.Camera;

public class State {
   // 0 camera, 1 gallery, 2 video
   private int mMode = 0;
   private boolean mMenuActive = false;
   private boolean mExtraSettingsActive = false;
   // 0 back, 1 front
   private int mCurrentCamera = 0;
   private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
   private int mZoomLevel = 0;
   private boolean mAudioEnabled = true;

   public int getMode() {
      return mMode;
   }

   public void setMode(int mode) {
      mMode = mode;
   }

   public boolean isInCameraMode() {
      return mMode == 0;
   }

   public boolean isInGalleryMode() {
      return mMode == 1;
   }

   public boolean isInVideoMode() {
      return mMode == 2;
   }

   public boolean isMenuActive() {
      return mMenuActive;
   }

   public void setMenuActive(boolean active) {
      mMenuActive = active;
   }

   public boolean getExtraSettingsActive() {
      return mExtraSettingsActive;
   }

   public void switchExtraSettings() {
      mExtraSettingsActive = !mExtraSettingsActive;
   }

   public int getCurrentCamera() {
      return mCurrentCamera;
   }

   public void switchCamera() {
      // Flips 0 to 1 and 1 to 0.
      mCurrentCamera = 1 - mCurrentCamera;
   }

   public String getFlashMode() {
      return mFlashMode;
   }

   // flash is offered only with both on and off, so it cycles between those two
   public void cycleFlashMode() {
      // Any value other than off, not just on, turns into off.
      mFlashMode = Camera.Parameters.FLASH_MODE_OFF.equals(mFlashMode) ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
   }

   public int getZoomLevel() {
      return mZoomLevel;
   }

   public void modifyZoomLevel(Camera camera, int delta) {
      // The result is clamped to 0 to getMaxZoom(); for example, level 3 with maximum 5 and delta
      // +4 gives 5, and delta -10 gives 0. The camera must be open, since its parameters are read.
      mZoomLevel = Math.max(0, Math.min(camera.getParameters().getMaxZoom(), mZoomLevel + delta));
   }

   // what a newly opened camera has
   public void resetCameraState() {
      // Mode, menu and the camera choice stay untouched.
      mZoomLevel = 0;
      mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
   }

   public boolean isAudioEnabled() {
      return mAudioEnabled;
   }
}
