/*
 * Maps texture indexes to drawable resources; array positions must match the texture index each
 * effect gives, and every call builds a new array.
 */
package com.gallalia.papercamera.effect;

import com.gallalia.papercamera.R;

public class TextureList {
   // the textures the effects use, by the index each effect gives
   public static int[] buildTextureList() {
      return new int[] { R.drawable.paper, R.drawable.halftone, R.drawable.canvas };
   }
}
