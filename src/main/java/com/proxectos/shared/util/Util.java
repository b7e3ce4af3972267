/*
 * Static helpers: one builds a ready media player from a raw resource, two describe the app and
 * the device as text, and one opens an e-mail composer. Each logs a failure and returns a fallback
 * instead of throwing.
 */
package com.proxectos.shared.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

public class Util {
   // a prepared player for the raw resource, or null when it can't be made
   public static MediaPlayer createMediaPlayer(Context context, int resourceId, int streamType) {
      // Made before the try so that the catch can release it; try-with-resources closes the
      // resource descriptor whether or not preparing succeeds.
      MediaPlayer player = new MediaPlayer();
      try (AssetFileDescriptor file = context.getResources().openRawResourceFd(resourceId)) {
         player.setAudioStreamType(streamType);
         player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
         // prepare() is synchronous, so a returned player can start at once; any failure above
         // falls through to the catch and gives null.
         player.prepare();
         return player;
      } catch (Exception e) {
         Log.logr("Could not create media player: " + e);
         player.release();
         return null;
      }
   }

   public static String getApplicationInfo(Context context) {
      // The label is read first so that it can stand alone if the version lookup fails.
      String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
      try {
         // Gives the label, a space and the version name, e.g. "App 1.0"; if the package can't be
         // found, only the label is returned.
         return label + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         return label;
      }
   }

   public static String getPhoneInfo() {
      return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
   }

   public static void sendEmail(Activity activity, String to, String subject, String body) {
      // ACTION_SENDTO with a mailto: uri offers the intent only to mail apps; when none is
      // installed, the failure is logged and nothing else happens.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      try {
         activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Log.logr("No e-mail app");
      }
   }
}
