/*
 * Posts one high-priority notification with the given title and message. Every call uses
 * NOTIFICATION_ID, so each new one replaces the last.
 */
package com.amazon.device.blepa.uxmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.amazon.device.blepa.R;

public final class NotificationHelper {

    private static final String TAG = "Backgropund Dfu Notifications";
    private static final int NOTIFICATION_ID = 1;

    public static void showNotification(Context context,String title, String message) {
       NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.ic_settings_controllers_default);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory("legacy_firetv_notification");
        builder.setContentText(message);
        // The old notification is cancelled first, so the new one is posted fresh rather than
        // updated in place.
        nm.cancel(NOTIFICATION_ID);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
