/*
 * One effect with six adjustable values, each kept both as a current value and as a default. The
 * constructor copies the given defaults over the leading slots and then resets, so a new effect
 * starts at its defaults and any slot not given keeps 0.5.
 */
package com.gallalia.papercamera.effect;

public class Effect {
   private final String mName;
   // the renderer's effect id (-1 for none) and the index of its texture in TextureList
   private final int mId;
   private final int mTexture;
   // three values, then three extra values; each from 0 to 1
   private final float[] mDefaults = { 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f };
   private final float[] mValues = new float[6];

   /**
    * For example, three defaults set only the main values and the extras stay 0.5; more than six
    * defaults make System.arraycopy throw.
    */
   public Effect(String name, int id, int texture, float... defaults) {
      mName = name;
      mId = id;
      mTexture = texture;
      System.arraycopy(defaults, 0, mDefaults, 0, defaults.length);
      reset();
   }

   public String getName() {
      return mName;
   }

   public float getValue(int control) {
      return mValues[control];
   }

   /**
    * No range check is made: values outside 0 to 1 are stored as given, and control indexes 0 to 5
    * all reach the array.
    */
   public void setValue(int control, float value) {
      mValues[control] = value;
   }

   /**
    * Extra control i is slot 3 + i, so extra 1 is slot 4.
    */
   public float getExtraValue(int control) {
      return mValues[3 + control];
   }

   public void setExtraValue(int control, float value) {
      mValues[3 + control] = value;
   }

   public void reset() {
      // Copies the values, so later setValue calls never change the defaults.
      System.arraycopy(mDefaults, 0, mValues, 0, 6);
   }
}
