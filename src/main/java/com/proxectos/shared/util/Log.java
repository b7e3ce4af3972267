/*
 * Static logging to the platform log under one shared tag. logr always writes; logi writes only
 * after setEnabled(true), and it is off by default.
 */
package com.proxectos.shared.util;

public class Log {
   /**
    * Until setDefaultTag is called, messages go out under the tag "Log".
    */
   private static String sTag = "Log";
   private static boolean sEnabled = false;

   public static void setDefaultTag(String tag) {
      sTag = tag;
   }

   public static void setEnabled(boolean enabled) {
      sEnabled = enabled;
   }

   // release log: always written
   public static void logr(String message) {
      android.util.Log.i(sTag, message);
   }

   // info log: only written when enabled
   public static void logi(String message) {
      if (sEnabled) {
         android.util.Log.i(sTag, message);
      }
   }
}
