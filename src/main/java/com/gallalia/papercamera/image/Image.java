/*
 * Carries one picture's bytes, whether an effect was already applied, and where it is stored once
 * known. The location stays null until setLocation is called, and the byte array is kept as given,
 * not copied.
 */
package com.gallalia.papercamera.image;

import com.proxectos.shared.util.Location;

public class Image {
   private final byte[] mData;
   private final boolean mFiltered;
   private Location mLocation = null;

   // data: the picture's JPEG bytes; filtered: the app already applied an effect to it
   public Image(byte[] data, boolean filtered, int orientation) {
      mData = data;
      mFiltered = filtered;
   }

   public byte[] getData() {
      return mData;
   }

   public boolean isFiltered() {
      return mFiltered;
   }

   public Location getLocation() {
      return mLocation;
   }

   public void setLocation(Location location) {
      mLocation = location;
   }
}
