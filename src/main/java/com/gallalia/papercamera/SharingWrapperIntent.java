/*
 * Shares a stored picture or video by giving its uri to a chooser of apps that accept ACTION_SEND.
 */
package com.gallalia.papercamera;

import android.app.Activity;
import android.content.Intent;

import com.proxectos.shared.util.Location;

// shares through the apps that take ACTION_SEND
public class SharingWrapperIntent extends SharingWrapper {
   @Override
   public void shareItem(Activity activity, ItemType type, Location location, String effectName) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      // Any type other than IMAGE is sent as video/mp4.
      intent.setType(type == ItemType.IMAGE ? "image/jpeg" : "video/mp4");
      intent.putExtra(Intent.EXTRA_STREAM, location.getUri());
      // The effect name is filled into the share text, and the same text goes into both subject
      // and body, so apps that read either extra get it.
      String text = activity.getString(R.string.share_text, effectName);
      intent.putExtra(Intent.EXTRA_SUBJECT, text);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
   }
}
