/*
 * Checks that the effect index wraps with the d-pad and follows horizontal swipes. It also checks
 * that the three bottom sliders set an effect's main or extra values, and that reset brings them
 * back to 0.5.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class EffectTest extends AppTest {
   private void swipe(float fromX, float toX) {
      // A down at one x and an up at another, both at half height, with no move events; only the
      // end points reach the app.
      touch(MotionEvent.ACTION_DOWN, fromX, 0.5f);
      touch(MotionEvent.ACTION_UP, toX, 0.5f);
   }

   // slider i of three along the bottom, at a fraction of its length
   private static float[] slider(int i, float position) {
      // The three sliders share 70% of the width in thirds; e.g. slider 1 at 0.75 is at 0.7/3 ×
      // 1.75 ≈ 0.408 of the width and 0.9 of the height.
      return new float[] { 0.7f / 3 * (i + position), 0.9f };
   }

   @Test
   public void dpadAndSwipeChooseTheEffectAndWrap() {
      start(launcher());
      int last = mActivity.mEffects.size() - 1;
      // Left from effect 0 wraps to the last effect, and right from the last wraps back to 0.
      key(KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals(last, mActivity.getCurrentEffect());
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(0, mActivity.getCurrentEffect());
      // A right-to-left swipe moves to the next effect, and the reverse moves back.
      swipe(0.6f, 0.2f);
      assertEquals(1, mActivity.getCurrentEffect());
      swipe(0.2f, 0.6f);
      assertEquals(0, mActivity.getCurrentEffect());
      // a swipe that does not start in the preview area changes nothing
      swipe(0.05f, 0.6f);
      assertEquals(0, mActivity.getCurrentEffect());
   }

   @Test
   public void slidersSetValuesOrExtraValuesAndResetRestores() {
      start(launcher());
      key(KeyEvent.KEYCODE_MENU);
      tap(slider(0, 0.25f));
      assertEquals(0.25f, mActivity.getEffectValue(0), 0.01f);
      // After EXTRA the sliders set extra values, so this tap changes extra value 1 and leaves
      // main value 1 at 0.6.
      tap(EXTRA);
      tap(slider(1, 0.75f));
      assertEquals(0.75f, mActivity.getExtraEffectValue(1), 0.01f);
      assertEquals(0.6f, mActivity.getEffectValue(1), 0);
      // Reset sets both the main and the extra values back to 0.5.
      tap(RESET);
      assertEquals(0.5f, mActivity.getEffectValue(0), 0);
      assertEquals(0.5f, mActivity.getExtraEffectValue(1), 0);
   }
}
