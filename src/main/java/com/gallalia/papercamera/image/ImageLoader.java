/*
 * Lists the media store's pictures and loads them one at a time. scanImages fills the ordered
 * list, the neighbour methods step through it by uri, and loadImage reads a picture's bytes into
 * an Image. Only scanImages refreshes the list, so pictures added later are missing until the next
 * scan.
 */
package com.gallalia.papercamera.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallalia.papercamera.MediaUtil;
import com.proxectos.shared.util.Location;
import com.proxectos.shared.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageLoader {
   private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
   // the media store's pictures, newest first
   private final List<Uri> mImages = new ArrayList<Uri>();

   public void scanImages(Context context) {
      mImages.clear();
      // Sorts by date added, with the id breaking ties, so pictures added in the same second keep
      // a stable order.
      Cursor cursor = context.getContentResolver().query(IMAGES, new String[] { MediaStore.Images.Media._ID }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
      if (cursor != null) {
         // The list was cleared first, so a failed query leaves it empty, not stale.
         while (cursor.moveToNext()) {
            mImages.add(ContentUris.withAppendedId(IMAGES, cursor.getLong(0)));
         }
         cursor.close();
      }
   }

   public Uri getNextImage(Uri current) {
      return getNeighbour(current, 1);
   }

   public Uri getPreviousImage(Uri current) {
      return getNeighbour(current, -1);
   }

   // wraps at both ends; the first picture for null or an unknown uri
   private Uri getNeighbour(Uri current, int step) {
      if (mImages.isEmpty()) {
         return null;
      }
      // indexOf compares uris with equals, so a uri in another form than the listed content uri
      // counts as unknown.
      int index = mImages.indexOf(current);
      if (index < 0) {
         return mImages.get(0);
      }
      // Adding size keeps the sum non-negative. With 5 pictures, stepping -1 from index 0 gives (0
      // - 1 + 5) % 5 = 4, and stepping +1 from index 4 gives 0.
      return mImages.get((index + step + mImages.size()) % mImages.size());
   }

   // null when the picture can't be read
   public Image loadImage(Context context, Uri uri) {
      // Any exception, including one from opening the stream, is caught below, logged, and turned
      // into null.
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] buffer = new byte[16384];
         // Reads 16 KB at a time until read returns the end of the stream.
         for (int count; (count = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, count);
         }
         // The path may be null when the media store has none, and such a picture counts as not
         // filtered. The trailing slash keeps a sibling folder whose name merely starts with the
         // app's folder name from matching.
         String path = getPath(context, uri);
         // pictures in the app's own folder were saved through an effect already
         Image image = new Image(data.toByteArray(), path != null && path.startsWith(MediaUtil.getPictureFolder() + "/"), 0);
         image.setLocation(new Location(uri, path));
         return image;
      } catch (Exception e) {
         Log.logr("Could not load image " + uri + ": " + e);
         return null;
      }
   }

   private String getPath(Context context, Uri uri) {
      // file uris carry their path directly; any other uri is looked up in the media store.
      return "file".equals(uri.getScheme()) ? uri.getPath() : MediaUtil.getMediaPath(context, uri);
   }
}
