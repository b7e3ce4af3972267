/*
 * An immutable pair of a media store uri and a file path, set once at construction and only read
 * back.
 */
package com.proxectos.shared.util;

import android.net.Uri;

// a saved media item: its media store uri and its file path
public class Location {
   private final Uri mUri;
   private final String mPath;

   public Location(Uri uri, String path) {
      mUri = uri;
      mPath = path;
   }

   public Uri getUri() {
      return mUri;
   }

   public String getPath() {
      return mPath;
   }
}
