/*
 * Static helpers for the camera and the media store: they check camera hardware, pick picture
 * sizes the camera supports, build timestamped file paths under the app's folder in external
 * storage, register saved files with the media store, and open a viewer or a dialog.
 * getPicturePath and getVideoPath only build a path. insertPictureEntry and insertVideoEntry
 * expect the file to exist there already, and from API 29 on they copy it into the media store and
 * delete the original.
 */
package com.gallalia.papercamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.proxectos.shared.codec.HardwareEncoder;
import com.proxectos.shared.util.Location;
import com.proxectos.shared.util.Log;
import com.proxectos.shared.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaUtil {
   /**
    * Used both as the folder under the external storage root and as the media store's relative
    * path, so both ways of saving put files in a folder of the same name.
    */
   private static final String FOLDER_NAME = "PaperCamera";

   /**
    * Immutable encoding parameters; the constructor is package-private, so outside this package
    * only getVideoSettings can build one.
    */
   public static class VideoSettings {
      private final int mWidth, mHeight, mBitrate, mSamplerate, mAudioBitrate;

      VideoSettings(int width, int height, int bitrate, int samplerate, int audioBitrate) {
         mWidth = width;
         mHeight = height;
         mBitrate = bitrate;
         mSamplerate = samplerate;
         mAudioBitrate = audioBitrate;
      }

      public int getWidth() { return mWidth; }
      public int getHeight() { return mHeight; }
      public int getBitrate() { return mBitrate; }
      public int getSamplerate() { return mSamplerate; }
      public int getAudioBitrate() { return mAudioBitrate; }
   }

   /**
    * Builds a new object with fixed values on every call; nothing here depends on the device or
    * the camera.
    */
   public static VideoSettings getVideoSettings() {
      return new VideoSettings(640, 480, 2000000, 44100, 64000);
   }

   public static boolean isHardwareVideoEncoding() {
      return HardwareEncoder.getInstance().isSupported();
   }

   /**
    * True whenever the device reports the camera feature; no encoder or microphone is checked
    * here.
    */
   public static boolean isVideoEnabled(Context context) {
      return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
   }

   /**
    * index must lie in 0 to Camera.getNumberOfCameras() - 1, the range Camera.getCameraInfo
    * accepts.
    */
   public static boolean isFrontCamera(int index) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
   }

   /**
    * facing is a CameraInfo facing constant. The loop returns on the first camera that matches, so
    * a device with no cameras gives false.
    */
   public static boolean isCameraSupported(int facing) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
         Camera.getCameraInfo(i, info);
         if (info.facing == facing) {
            return true;
         }
      }
      return false;
   }

   // the picture sizes wanted, largest first
   public static Point[] getPictureSizeValues() {
      // Returns a fresh array on each call, so a caller may change it freely.
      return new Point[] { new Point(2048, 1536), new Point(1600, 1200), new Point(1280, 960), new Point(1024, 768), new Point(640, 480) };
   }

   /**
    * Checks the size against the camera's supported picture sizes before setting it. An
    * unsupported size leaves the camera's parameters untouched and returns false; for example,
    * 1600x1200 is set only if that exact pair is listed.
    */
   public static boolean trySetPictureSize(Camera camera, int width, int height) {
      Camera.Parameters params = camera.getParameters();
      if (!isPreviewSizeAvailable(width, height, params.getSupportedPictureSizes())) {
         return false;
      }
      params.setPictureSize(width, height);
      camera.setParameters(params);
      return true;
   }

   /**
    * Both sides must match exactly, so orientation matters: 1200x1600 does not match a listed
    * 1600x1200. A null list gives false.
    */
   public static boolean isPreviewSizeAvailable(int width, int height, List<Camera.Size> sizes) {
      if (sizes != null) {
         for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
               return true;
            }
         }
      }
      return false;
   }

   public static String getPictureFolder() {
      return getFolder(Environment.DIRECTORY_PICTURES);
   }

   public static String getVideoFolder() {
      return getFolder(Environment.DIRECTORY_MOVIES);
   }

   /**
    * Builds <external storage root>/<type>/PaperCamera and creates any missing folders on every
    * call; the path is returned whether or not that creation succeeded.
    */
   private static String getFolder(String type) {
      File folder = new File(Environment.getExternalStorageDirectory(), type + "/" + FOLDER_NAME);
      folder.mkdirs();
      return folder.getPath();
   }

   /**
    * Locale.US keeps the digits ASCII on every device, and the millisecond part keeps two names
    * taken in the same second apart.
    */
   private static String getTimeStamp() {
      return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
   }

   /**
    * Only builds the name; no file is created here.
    */
   public static String getPicturePath() {
      return getPictureFolder() + "/IMG_" + getTimeStamp() + ".jpg";
   }

   public static String getVideoPath() {
      return getVideoFolder() + "/VID_" + getTimeStamp() + ".mp4";
   }

   public static Location insertPictureEntry(Context context, String path) {
      return insertEntry(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, "image/jpeg", Environment.DIRECTORY_PICTURES);
   }

   public static Location insertVideoEntry(Context context, String path) {
      return insertEntry(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, "video/mp4", Environment.DIRECTORY_MOVIES);
   }

   /**
    * Below API 29 the entry points at the existing file through the DATA column, and the given
    * path is returned. From API 29 the entry gets a display name and a relative path under type,
    * and the file's bytes are copied into it. On an IOException the original file stays on disk
    * and the returned Location keeps its path.
    */
   private static Location insertEntry(Context context, Uri table, String path, String mimeType, String type) {
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         values.put(MediaStore.MediaColumns.DATA, path);
         return new Location(resolver.insert(table, values), path);
      }
      // from API 29 on the media store places its files itself, so the saved file moves into the entry
      File file = new File(path);
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, type + "/" + FOLDER_NAME);
      Uri uri = resolver.insert(table, values);
      try (OutputStream out = resolver.openOutputStream(uri)) {
         Files.copy(file.toPath(), out);
      } catch (IOException e) {
         Log.logr("Could not store " + path + ": " + e);
         return new Location(uri, path);
      }
      // Reached only after the copy and the stream's close succeeded, so the original is never
      // deleted while its bytes exist nowhere else.
      file.delete();
      // The path is read back from the media store, so it may be null when the entry yields no
      // DATA row.
      return new Location(uri, getMediaPath(context, uri));
   }

   // the file path of a media store entry, or null
   public static String getMediaPath(Context context, Uri uri) {
      String path = null;
      // Only the first row's DATA column is read; a null cursor or an empty result leaves path
      // null.
      Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            path = cursor.getString(0);
         }
         cursor.close();
      }
      return path;
   }

   // the media store rescan broadcast, which only apps below API 19 may send
   public static void conditionalMediaStoreRescan(Context context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
      }
   }

   public static void launchVideoPlayer(Activity activity, Class<?> sharingClass, String path) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
      try {
         activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         // there's no video player installed
      }
   }

   /**
    * The OK button has no listener, so it only dismisses the dialog.
    */
   public static void showInfoDialog(Activity activity) {
      new AlertDialog.Builder(activity)
         .setIcon(R.drawable.icon)
         .setTitle(Util.getApplicationInfo(activity))
         .setMessage(R.string.info_text)
         .setPositiveButton(android.R.string.ok, null)
         .show();
   }

   /**
    * These are the same default preferences that PreferenceActivity writes, so SettingsManager
    * reads what SettingsActivity changed.
    */
   public static SharedPreferences getSharedPreferences(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }
}
