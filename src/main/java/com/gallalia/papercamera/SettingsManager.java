/*
 * One shared instance reads boolean settings. initialise must be called with a context before
 * getSetting, which has no preferences to read until then.
 */
package com.gallalia.papercamera;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
   // the keys of the check boxes in res/xml/settings.xml
   public static final String INVERT_FRONT_CAMERA_PREVIEW_KEY = "invert_front_camera_preview";
   public static final String INVERT_BACK_CAMERA_PREVIEW_KEY = "invert_back_camera_preview";

   private static final SettingsManager sInstance = new SettingsManager();
   private SharedPreferences mPreferences;

   public static SettingsManager getInstance() {
      return sInstance;
   }

   public void initialise(Context context) {
      mPreferences = MediaUtil.getSharedPreferences(context);
   }

   public boolean getSetting(String key) {
      // A key that was never stored reads as false.
      return mPreferences.getBoolean(key, false);
   }
}
