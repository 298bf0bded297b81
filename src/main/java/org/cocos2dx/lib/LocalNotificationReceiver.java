/*
 * Posts a local notification when its broadcast arrives: it reads the id, texts, icons, target
 * activity class and channel from the intent extras, builds a tap action that brings that activity
 * forward, and hands the result to the system notification service.
 */
package org.cocos2dx.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract values from the broadcast intent
        final int    notificationId = intent.getIntExtra("notification_id", 0);
        final String message        = intent.getStringExtra("message");
        final int    icon           = intent.getIntExtra("icon", 0);
        final String appName        = intent.getStringExtra("app_name");
        final Bitmap largeIcon      = intent.getParcelableExtra("large_icon");
        final String className      = intent.getStringExtra("class");
        final String channelId      = intent.getStringExtra("channel_id");

        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Create an Intent for the Activity you want to start
        Intent resultIntent = new Intent(context, clazz);
        // Reorder-to-front brings an existing instance of the activity forward instead of starting
        // another one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Create the PendingIntent
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(appName);
        builder.setContentText(message);
        builder.setSmallIcon(icon);
        builder.setLargeIcon(largeIcon);
        builder.setTicker(message);
        builder.setAutoCancel(true); // Dismiss from notification tray on click
        builder.setDefaults(Notification.DEFAULT_ALL); // add sound etc. if supported
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification for the same target
        // share one PendingIntent.
        builder.setContentIntent(resultPendingIntent);

        // Build the notification object
        final Notification notification = builder.build();
        // Post the notification to the system
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification; a missing id extra
        // defaults to 0.
        notificationManager.notify(notificationId, notification);
    }
}
