/*
 * A fixed catalogue of effects, looked up by position. Arrays.asList gives a fixed-size list, and
 * get throws for an index outside 0 to size() - 1.
 */
package com.gallalia.papercamera.effect;

import java.util.Arrays;
import java.util.List;

public class EffectList {
   // name, effect id, texture index, then the defaults of the values and extra values
   private final List<Effect> mEffects = Arrays.asList(
      new Effect("Sketch", 0, 0, 0.5f, 0.6f, 0.3f),
      new Effect("Pencil", 1, 0, 0.4f, 0.7f, 0.2f, 0.5f, 0.5f, 0.0f),
      new Effect("Comic", 2, 1, 0.6f, 0.5f, 0.5f),
      new Effect("Watercolour", 3, 2, 0.3f, 0.4f, 0.6f),
      new Effect("Charcoal", 4, 0, 0.7f, 0.3f, 0.5f, 0.2f, 0.5f, 0.5f));

   public Effect get(int index) {
      return mEffects.get(index);
   }

   public int size() {
      return mEffects.size();
   }
}
