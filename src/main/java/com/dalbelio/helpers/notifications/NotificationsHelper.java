/*
 * Schedules, cancels and clears local notifications. schedule builds the Notification up front,
 * packs it into a broadcast intent for LocalNotificationsReceiver and arms a one-shot alarm, and
 * the receiver posts it when the alarm fires. Each tag maps to an intent action through
 * getIntentActionForTag. unschedule rebuilds that action so AlarmManager can find and drop the
 * pending alarm.
 */
package com.dalbelio.helpers.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.dalbelio.helpers.BasicHelper;

public class NotificationsHelper extends BasicHelper {
    private Context context;
    private Class<?> activityClass;
    private int smallIconId;
    private int titleId;

    public NotificationsHelper(Context context, Class<?> activityClass, int smallIconId, int titleId) {
        this.context = context;
        this.activityClass = activityClass;
        this.smallIconId = smallIconId;
        this.titleId = titleId;
    }

    private Notification buildNotification(String channelId, String text){
        Resources res = context.getResources();

        Intent notificationIntent = new Intent(context, activityClass);
        // Tapping the notification opens activityClass; with request code 0, every notification
        // from this helper shares one content PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(res.getString(titleId))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();

        return n;
    }

    /**
     *
     * @param tag Has to be unique!
     * @param text Displayed text to user
     * @param delay in milliseconds
     */
    public void schedule(String tag, String text, long delay){
        String action = getIntentActionForTag(tag);

        Intent broadcastIntent = new Intent(context, LocalNotificationsReceiver.class);
        // The id is always 0, so posted notifications differ only by tag.
        broadcastIntent.putExtra(LocalNotificationsReceiver.NOTIFICATION_ID, 0);
        broadcastIntent.putExtra(LocalNotificationsReceiver.NOTIFICATION_TAG, tag);
        // The text is fixed now, at scheduling time, not when the alarm fires.
        broadcastIntent.putExtra(LocalNotificationsReceiver.NOTIFICATION, buildNotification("miscellaneous", text));
        broadcastIntent.setAction(action);

        // Extras take no part in PendingIntent matching, so the action is what tells tags apart.
        // Scheduling the same tag again reuses this PendingIntent, updates its extras and replaces
        // the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context.getApplicationContext(), 0 , broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; a delay of 60000 fires about a
        // minute from now.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
    }

    public void cancelAll(){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications already shown but leaves alarms that are still pending.
        nm.cancelAll();
    }

    public void unschedule(String tag){
        String action = getIntentActionForTag(tag);

        Intent broadcastIntent = new Intent(context, LocalNotificationsReceiver.class);
        broadcastIntent.setAction(action);
        // Must match the broadcast PendingIntent created in schedule() to cancel the alarm
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0  , broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private String getIntentActionForTag(String tag){
        // For a context class in package com.example.app and tag "daily", the action is
        // "com.example.app.daily".
        return context.getClass().getPackage().getName() + "." + tag;
    }
}
