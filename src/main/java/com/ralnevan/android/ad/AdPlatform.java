package com.ralnevan.android.ad;

import android.content.Context;

import com.ralnevan.android.ad.base.AdConfig;
import com.ralnevan.android.ad.util.AdLog;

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
         if (AdConfig.isInitialized()) {
            AdLog.debug("AdPlatform", "already initialized");
         } else {
            AdConfig.getInstance(context).getInitializer().initialize(context);
         }
      }
   }

   /**
    * Returns a string representing the device.
    */
   public static String getDuid(Context context) {
      return AdConfig.getInstance(context).getDuid();
   }
}
