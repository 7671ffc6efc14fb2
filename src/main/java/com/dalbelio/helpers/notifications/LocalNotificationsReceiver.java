/*
 * Posts a ready-built notification when a broadcast arrives. It reads the id, tag and Notification
 * from the intent extras, which NotificationsHelper.schedule sets before handing the intent to
 * AlarmManager.
 */
package com.dalbelio.helpers.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationsReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_TAG = "notification_tag";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String tag = intent.getStringExtra(NOTIFICATION_TAG);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later broadcast with the same tag and id replaces the notification already shown
        // instead of adding a second one.
        nm.notify(tag, id, notification);
    }
}
