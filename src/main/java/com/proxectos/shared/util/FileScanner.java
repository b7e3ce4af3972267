/*
 * Asks the media scanner to index one file path, with no MIME type and no completion callback.
 */
package com.proxectos.shared.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class FileScanner {
   public static void scanFile(Context context, String path) {
      MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
   }
}
