/*
 * Holds build-wide flags as one constant, SKU; the private constructor keeps it the only instance.
 */
package com.gallalia.papercamera;

// the store variant this build is made for
public class Sku {
   public static final Sku SKU = new Sku(true, "market://search?q=pub:example");

   private final boolean mShowPromoDialog;
   private final String mDevUrl;

   private Sku(boolean showPromoDialog, String devUrl) {
      mShowPromoDialog = showPromoDialog;
      mDevUrl = devUrl;
   }

   public boolean showPromoDialog() {
      return mShowPromoDialog;
   }

   // the developer's page in the store
   public String getDevUrl() {
      return mDevUrl;
   }
}
