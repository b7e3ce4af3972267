/*
 * Checks the menu's settings, info and contact controls, and the promo dialog that appears on the
 * third back press. The settings test builds the started settings activity itself and checks that
 * ticking its checkbox changes what SettingsManager reports.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {
   @Test
   public void settingsScreenSwitchIsWhatTheCameraReads() {
      start(launcher());
      key(KeyEvent.KEYCODE_MENU);
      tap(SETTINGS);
      Intent intent = nextStarted();
      // Started intents aren't run by Robolectric, so the settings activity is built from the
      // captured intent.
      SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
      ((CheckBoxPreference) settings.findPreference(SettingsManager.INVERT_BACK_CAMERA_PREVIEW_KEY)).setChecked(true);
      // The checkbox change is read back through the shared SettingsManager instance.
      assertTrue(SettingsManager.getInstance().getSetting(SettingsManager.INVERT_BACK_CAMERA_PREVIEW_KEY));
   }

   @Test
   public void infoShowsTheVersionAndContactWritesAnEmail() {
      start(launcher());
      key(KeyEvent.KEYCODE_MENU);
      tap(INFO);
      // The info dialog's title must end with a space and the version name.
      assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(" 1.0"));
      tap(CONTACT);
      Intent mail = nextStarted();
      // The contact control must start a mailto intent to the support address, with a subject
      // ending in "Comments".
      assertEquals("mailto:support@mail.example", mail.getDataString());
      assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Comments"));
   }

   @Test
   public void promoDialogShowsOnTheThirdBackPress() {
      start(launcher());
      // Two back presses from camera mode show nothing, and the third shows the promo.
      key(KeyEvent.KEYCODE_BACK);
      key(KeyEvent.KEYCODE_BACK);
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      key(KeyEvent.KEYCODE_BACK);
      AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(mActivity.getString(R.string.promo_dialog_title), shadowOf(promo).getTitle().toString());
      // After it is dismissed, one more back press shows the same dialog object again, not a new
      // one.
      promo.dismiss();
      key(KeyEvent.KEYCODE_BACK);
      assertEquals(promo, ShadowAlertDialog.getLatestAlertDialog());
      // The negative button must finish the activity.
      promo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      tick(1);
      assertTrue(mActivity.isFinishing());
   }
}
