/*
 * Tests NotificationsHelper on the main activity: scheduling sets an alarm in the shadow
 * AlarmManager, firing it posts a notification, and cancelAll and unschedule remove posted
 * notifications and pending alarms.
 */
package com.dalbelio.helpers.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalbelio.GameCore;
import com.dalbelio.SplashScreenActivity;
import com.dalbelio.chains.GooglePlayF2PMainActivity;
import com.dalbelio.chains.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsHelperTest {

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        NotificationsHelper notifications = (NotificationsHelper) main.findHelper(NotificationsHelper.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        NotificationManager shown = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();
        notifications.schedule("daily", "First", 60000);
        // Scheduling the same tag again replaces the first alarm, leaving one, and its message is
        // the one later posted.
        notifications.schedule("daily", "Come back!", 60000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // An RTC alarm at now plus the delay, with one second allowed for time passing during the
        // calls.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

        alarms.fireAlarm(alarm);
        // Firing delivers the alarm's intent; idling the main looper lets its receiver post the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        // Posted under the scheduled tag with id 0, titled with the app name.
        Notification posted = shadowOf(shown).getNotification("daily", 0);
        assertEquals(main.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.local_notification_icon, posted.getSmallIcon().getResId());
        // Tapping the notification opens the splash screen.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

        notifications.cancelAll();
        assertEquals(0, shadowOf(shown).size());
        // A tag scheduled and then unscheduled leaves no alarm behind, and none remains from
        // "daily" either.
        notifications.schedule("weekly", "See you", 1000);
        notifications.unschedule("weekly");
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
