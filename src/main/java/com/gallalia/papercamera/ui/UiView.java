/*
 * Draws every control as a coloured rectangle with its word and turns touches into calls on the
 * activity. Each control is an index: getRect places it by its index range, and isShown and
 * isEnabled decide from the state fields whether it is drawn and can be pressed. onTouch finds the
 * control under a finger and passes it to press. The setters change fields only; nothing redraws
 * until setRenderingEnabled calls invalidate.
 */
package com.gallalia.papercamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallalia.papercamera.PaperCameraActivityBase;
import com.gallalia.papercamera.effect.Effect;

// The overlay: draws the controls as plain shapes with a word each and turns touches into the activity's calls.
// Controls lie outside the swipe area of the activity (10%-70% of the width, 20%-80% of the height).
public class UiView extends View {
   // the main screen's controls (right side), the menu's (top), the gallery's (left), the sliders (bottom)
   private static final int SHUTTER = 0, MODE = 1, GALLERY = 2, MENU = 3, ZOOM_IN = 4, ZOOM_OUT = 5, SHARE = 6, RESUME = 7,
                            EXTRA = 8, RESET = 9, FLASH = 10, SWITCH_CAMERA = 11, SETTINGS = 12, INFO = 13, CONTACT = 14,
                            NEXT = 15, PREVIOUS = 16, CAMERA = 17, SLIDER = 18, COUNT = 21;
   /**
    * WORDS and COLORS are indexed by control number, so both need COUNT entries in control order.
    * The last three belong to SLIDER, SLIDER + 1 and SLIDER + 2, which is why COUNT is SLIDER + 3.
    */
   private static final String[] WORDS = { "Shoot", "Mode", "Gallery", "Menu", "Zoom +", "Zoom -", "Share", "Resume",
                                           "Extra", "Reset", "Flash", "Front/Back", "Settings", "Info", "Contact",
                                           "Next", "Previous", "Camera", "Value 1", "Value 2", "Value 3" };
   private static final int[] COLORS = { 0xFFFFFFFF, 0xFF80C0FF, 0xFFFFE080, 0xFFC0C0FF, 0xFF80FF80, 0xFF80FF80, 0xFF80FFFF, 0xFFFFA0FF,
                                         0xFFFFD0A0, 0xFFFF8080, 0xFFFFFF00, 0xFFA0FFC0, 0xFFD0D0D0, 0xFFA0D0FF, 0xFFFFD0FF,
                                         0xFFC0FFC0, 0xFFC0FFC0, 0xFF80C0FF, 0xFF80B0FF, 0xFF80B0FF, 0xFF80B0FF };
   /**
    * Drawn for EXTRA, RESET and the sliders while effect controls are disabled.
    */
   private static final int DISABLED = 0xFF909090;

   private final PaperCameraActivityBase mActivity;
   private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   // 0 camera, 1 gallery, 2 video
   private int mMode = 0;
   private boolean mMenuActive = false;
   /**
    * While false, nothing is drawn and touches are ignored.
    */
   private boolean mRenderingEnabled = false;
   private boolean mVideoSupported, mFlashSupported, mZoomSupported, mFrontCameraSupported;
   private boolean mShareEnabled, mResumeEnabled, mSwitchModeVisible, mRecordOn, mSavingVideo;
   private boolean mEffectControlsEnabled = true;
   private boolean mExtraAvailable = true;
   private boolean mExtraActive = false;
   private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
   /**
    * Must be set through updateEffectSliders before rendering is enabled, since onDraw reads its
    * name and values.
    */
   private Effect mEffect = null;

   public UiView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // The view must be inflated in a PaperCameraActivityBase, or this cast throws.
      mActivity = (PaperCameraActivityBase) context;
   }

   /**
    * Coordinates are fractions of the view size. Controls below EXTRA fill two columns at 70% and
    * 85% of the width in quarter-height rows, so ZOOM_OUT (5) sits at 85% across and 50% down.
    * EXTRA to CONTACT are tenth-wide boxes in the top fifth, NEXT to CAMERA stack down the left
    * tenth from 20%, and the three sliders share the bottom fifth across the first 70%. No two
    * boxes overlap.
    */
   private RectF getRect(int control) {
      if (control < EXTRA) {
         return box(0.7f + 0.15f * (control % 2), 0.25f * (control / 2), 0.15f, 0.25f);
      } else if (control < NEXT) {
         return box(0.1f * (control - EXTRA), 0, 0.1f, 0.2f);
      } else if (control < SLIDER) {
         return box(0, 0.2f + 0.2f * (control - NEXT), 0.1f, 0.2f);
      }
      return box(0.7f / 3 * (control - SLIDER), 0.8f, 0.7f / 3, 0.2f);
   }

   private RectF box(float left, float top, float width, float height) {
      // Rebuilt from the current size on every call, so the layout follows size changes.
      return new RectF(left * getWidth(), top * getHeight(), (left + width) * getWidth(), (top + height) * getHeight());
   }

   /**
    * Reset and the sliders show while the menu is open or in the gallery. Flash needs camera mode
    * 0, so it stays hidden in video mode even with the menu open.
    */
   private boolean isShown(int control) {
      boolean gallery = mMode == 1;
      boolean effectControls = mMenuActive || gallery;
      switch (control) {
         case SHUTTER: case GALLERY: return true;
         case MODE: return mSwitchModeVisible && mVideoSupported;
         case MENU: return !gallery;
         case ZOOM_IN: case ZOOM_OUT: return mZoomSupported && !gallery;
         case SHARE: return mShareEnabled;
         case RESUME: return mResumeEnabled;
         case EXTRA: return mExtraAvailable && effectControls;
         case FLASH: return mMenuActive && mFlashSupported && mMode == 0;
         case SWITCH_CAMERA: return mMenuActive && mFrontCameraSupported;
         case SETTINGS: case INFO: case CONTACT: return mMenuActive;
         case NEXT: case PREVIOUS: case CAMERA: return gallery;
         default: return effectControls; // reset and the sliders
      }
   }

   private boolean isEnabled(int control) {
      // Only EXTRA, RESET and the sliders can be disabled; every other control is always enabled.
      return mEffectControlsEnabled || !(control == EXTRA || control == RESET || control >= SLIDER);
   }

   /**
    * The checks run in order, so a disabled control is grey whatever else holds. In video mode the
    * shutter's colour shows saving, recording or idle; flash is dimmed unless it is on, and EXTRA
    * is highlighted while extra values are shown.
    */
   private int getColor(int control) {
      if (!isEnabled(control)) {
         return DISABLED;
      } else if (control == SHUTTER && mMode == 2) {
         return mSavingVideo ? 0xFFFF9000 : (mRecordOn ? 0xFFFF3030 : 0xFFFFB0B0);
      } else if (control == FLASH && !Camera.Parameters.FLASH_MODE_ON.equals(mFlashMode)) {
         return 0xFF909000;
      } else if (control == EXTRA && mExtraActive) {
         return 0xFFFF8000;
      }
      return COLORS[control];
   }

   /**
    * control runs from 0 to 2; while extra settings are active, the extra values are shown instead
    * of the main ones.
    */
   private float getSliderValue(int control) {
      return mExtraActive ? mEffect.getExtraValue(control) : mEffect.getValue(control);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (!mRenderingEnabled) {
         return;
      }
      // Text height is 4% of the view height, so it scales with the screen.
      mPaint.setTextSize(getHeight() * 0.04f);
      mPaint.setTextAlign(Paint.Align.CENTER);
      for (int control = 0; control < COUNT; ++control) {
         if (isShown(control)) {
            RectF rect = getRect(control);
            // Shrinking each box by 4 pixels on every side leaves a gap between neighbours.
            rect.inset(4, 4);
            mPaint.setColor(getColor(control));
            canvas.drawRect(rect, mPaint);
            if (control >= SLIDER) {
               // the slider's value is the darker part
               mPaint.setColor(0x60000000);
               // The dark bar covers the slider's value as a fraction of its width; a value of
               // 0.25 darkens the left quarter.
               canvas.drawRect(rect.left, rect.top, rect.left + rect.width() * getSliderValue(control - SLIDER), rect.bottom, mPaint);
            }
            // In video mode the shutter reads Saving or Record instead of its word.
            String word = (control == SHUTTER && mMode == 2) ? (mSavingVideo ? "Saving" : "Record") : WORDS[control];
            mPaint.setColor(Color.BLACK);
            canvas.drawText(word, rect.centerX(), rect.centerY(), mPaint);
         }
      }
      mPaint.setColor(Color.WHITE);
      // The effect's name is drawn in white, 40% across and a quarter of the way down.
      canvas.drawText(mEffect.getName(), getWidth() * 0.4f, getHeight() * 0.25f, mPaint);
   }

   // a press on a shown, enabled control; sliders also follow a moving touch
   public void onTouch(float rawX, float rawY, int action) {
      if (!mRenderingEnabled || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
         return;
      }
      // rawX and rawY are screen coordinates; subtracting the view's origin on screen gives
      // coordinates in the view, which the rectangles use.
      int[] origin = new int[2];
      getLocationOnScreen(origin);
      float x = rawX - origin[0];
      float y = rawY - origin[1];
      for (int control = 0; control < COUNT; ++control) {
         RectF rect = getRect(control);
         // A move counts only on sliders, so dragging across a button never presses it; the first
         // match ends the search.
         if (isShown(control) && isEnabled(control) && rect.contains(x, y) && (action == MotionEvent.ACTION_DOWN || control >= SLIDER)) {
            // position is where the touch lies across the box, from 0 at the left edge to 1 at the
            // right: 30 pixels into a 120-pixel box gives 0.25. This box is not inset, so it is 4
            // pixels wider on each side than the drawn bar.
            press(control, (x - rect.left) / rect.width());
            return;
         }
      }
   }

   /**
    * position matters only for sliders, where control - SLIDER gives the slider index 0 to 2.
    */
   private void press(int control, float position) {
      switch (control) {
         case SHUTTER: mActivity.action(); break;
         case MODE: mActivity.switchMode(); break;
         case GALLERY: mActivity.launchGallery(); break;
         case MENU: mActivity.onMenuKey(); break;
         case ZOOM_IN: mActivity.modifyZoomLevel(1); break;
         case ZOOM_OUT: mActivity.modifyZoomLevel(-1); break;
         case SHARE: mActivity.shareLatestMedia(); break;
         case RESUME: mActivity.resumePreview(); break;
         case EXTRA: mActivity.switchSettings(); break;
         case RESET: mActivity.resetEffectValues(); break;
         case FLASH: mActivity.cycleFlashMode(); break;
         case SWITCH_CAMERA: mActivity.switchCamera(); break;
         case SETTINGS: mActivity.showSettings(); break;
         case INFO: mActivity.showInfo(); break;
         case CONTACT: mActivity.contactUs(); break;
         case NEXT: mActivity.nextImage(); break;
         case PREVIOUS: mActivity.previousImage(); break;
         case CAMERA: mActivity.activateCameraMode(); break;
         default: mActivity.updateEffectValue(control - SLIDER, position);
      }
   }

   /**
    * Every activate call sets both fields, so the calls without a menu also close it.
    */
   private void setMode(int mode, boolean menuActive) {
      mMode = mode;
      mMenuActive = menuActive;
   }

   public void activateCameraMode() {
      setMode(0, false);
   }

   public void activateGalleryMode() {
      setMode(1, false);
   }

   public void activateVideoMode() {
      setMode(2, false);
   }

   public void activateCameraMenu() {
      setMode(0, true);
   }

   public void activateVideoMenu() {
      setMode(2, true);
   }

   public void refreshCameraMenu(String flashMode) {
      // The flash mode is stored before the camera menu opens, so flash shows its current colour
      // at the next draw.
      mFlashMode = flashMode;
      activateCameraMenu();
   }

   public void refreshVideoMenu() {
      activateVideoMenu();
   }

   // the activity's loop calls this every tick, so the overlay is redrawn with the latest state
   public void setRenderingEnabled(boolean enabled) {
      mRenderingEnabled = enabled;
      invalidate();
   }

   public void setVideoSupported(boolean supported) {
      mVideoSupported = supported;
   }

   public void setFlashSupported(boolean supported) {
      mFlashSupported = supported;
   }

   public void setZoomSupported(boolean supported) {
      mZoomSupported = supported;
   }

   public void setFrontCameraSupported(boolean supported) {
      mFrontCameraSupported = supported;
   }

   public void setFlashMode(String flashMode) {
      mFlashMode = flashMode;
   }

   public void setShareMediaEnabled(boolean enabled) {
      mShareEnabled = enabled;
   }

   public void setResumeButtonEnabled(boolean enabled) {
      mResumeEnabled = enabled;
   }

   public void setSwitchModeButtonVisible(boolean visible) {
      mSwitchModeVisible = visible;
   }

   public void setEffectControlsEnabled(boolean enabled) {
      mEffectControlsEnabled = enabled;
   }

   public void setExtraEffectValuesAvailable(boolean available) {
      mExtraAvailable = available;
   }

   public void setRecordButtonState(boolean on, boolean saving) {
      mRecordOn = on;
      mSavingVideo = saving;
   }

   /**
    * Returns the record flag set through setRecordButtonState.
    */
   public boolean isRecordButtonFlashing() {
      return mRecordOn;
   }

   /**
    * Sets the saving flag, which the shutter's colour and word use in video mode, along with the
    * menu state.
    */
   public void setSavingVideo(boolean saving, boolean menuActive, boolean videoMode) {
      mSavingVideo = saving;
      mMenuActive = menuActive;
   }

   /**
    * Keeps a reference to the effect, not a copy, so later changes to its values appear at the
    * next redraw.
    */
   public void updateEffectSliders(Effect effect, boolean extraActive) {
      mEffect = effect;
      mExtraActive = extraActive;
   }

   /**
    * This method and setExtraSettingsActive only forward to updateEffectSliders.
    */
   public void updateEffectValues(Effect effect, boolean extraActive) {
      updateEffectSliders(effect, extraActive);
   }

   public void setExtraSettingsActive(Effect effect, boolean extraActive) {
      updateEffectSliders(effect, extraActive);
   }
}
