package com.ralnevan.android.ad;

import android.content.Context;

import com.ralnevan.android.ad.util.AdLog;

import unnamed.AdSdk;

public class AdPlatform {

   private AdPlatform() {
      // prevent constructor from being called
   }

   /**
    * Initializes the Ad SDK once; later calls only log that it is already
    * initialized.
    */
   public static void initialize(Context context) {
      // Locks on the class so concurrent calls cannot both run the initializer.
      synchronized (AdPlatform.class) {
         if (AdSdk.isInitialized()) {
            AdLog.debug("AdPlatform", "already initialized");
         } else {
            AdSdk.initialize(context).getInitializer().initialize(context);
         }
      }
   }

   /**
    * Returns a string representing the device.
    */
   public static String getDuid(Context context) {
      return AdSdk.initialize(context).deviceId;
   }
}
