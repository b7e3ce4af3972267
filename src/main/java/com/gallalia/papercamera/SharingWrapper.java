/*
 * Abstract base for sharing back ends. Subclasses must implement shareItem and may override the
 * two hooks, which do nothing here. ItemType tells a still picture from a video.
 */
package com.gallalia.papercamera;

import android.app.Activity;
import android.content.Intent;

import com.proxectos.shared.util.Location;

public abstract class SharingWrapper {
   public enum ItemType { IMAGE, VIDEO }

   // optional override for setting up the sharing service
   public void init(Activity activity) { }

   public abstract void shareItem(Activity activity, ItemType type, Location location, String effectName);

   // optional override for results of activities the sharing service started
   public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
}
