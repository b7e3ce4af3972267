/*
 * Reports whether the device can feed an encoder from a surface. The answer comes from the SDK
 * level, is fixed when the single instance is first built, and is cached in a static.
 */
package com.proxectos.shared.codec;

import android.os.Build;

// The encoder singleton: made once, on the main thread while the app loads.
public class HardwareEncoder {
   private static HardwareEncoder sInstance;
   private final boolean mSupported;

   private HardwareEncoder() {
      // MediaCodec takes frames from a surface from API 18 on
      mSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
   }

   /**
    * Synchronized so that two first callers can't each build an instance; every later call returns
    * the cached one.
    */
   public static synchronized HardwareEncoder getInstance() {
      if (sInstance == null) {
         sInstance = new HardwareEncoder();
      }
      return sInstance;
   }

   public boolean isSupported() {
      return mSupported;
   }
}
