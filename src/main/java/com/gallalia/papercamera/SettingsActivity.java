/*
 * Shows the preference screen from the settings XML; PreferenceActivity stores the changes in the
 * default shared preferences.
 */
package com.gallalia.papercamera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      addPreferencesFromResource(R.xml.settings);
   }
}
