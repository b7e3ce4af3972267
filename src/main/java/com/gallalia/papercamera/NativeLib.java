/*
 * Declares static entry points into native code. Their bodies live in a native library, so calling
 * any of them before that library is loaded throws UnsatisfiedLinkError.
 */
package com.gallalia.papercamera;

// the native core, library papercamera400
public class NativeLib {
   public static native boolean isDebug();

   public static native void setInvertPreview(boolean mirror, boolean invert);

   public static native void setInvertPicture(boolean mirror, boolean invert);

   public static native void beginEncoding(String path, int width, int height, int bitrate, int samplerate, int audioBitrate, boolean hardware);

   public static native void encodeFrame(byte[] frame);

   public static native void endEncoding();
}
