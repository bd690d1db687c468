/*
 * Checks NotificationScheduler against Robolectric's shadow AlarmManager: scheduleReminder sets
 * one exact RTC wakeup alarm that may fire while idle, at the appointment time minus the reminder
 * minutes. It sets none when the reminder is 0 or that trigger time has passed, and cancelReminder
 * removes the alarm set for the same appointment id.
 */
package com.quanetro.appointmentmanager.Dashboard.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    private static final long MINUTE = 60_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void scheduleReminderSetsExactAlarmMinutesBeforeAppointment() {
        // 120 minutes ahead with a 15-minute reminder puts the trigger 105 minutes from now,
        // safely in the future.
        long appointment = System.currentTimeMillis() + 120 * MINUTE;

        NotificationScheduler.scheduleReminder(context, 7, "Dentist", appointment, 15);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(appointment - 15 * MINUTE, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());
    }

    @Test
    public void noAlarmWhenReminderIsOffOrItsTriggerTimeHasPassed() {
        long now = System.currentTimeMillis();

        NotificationScheduler.scheduleReminder(context, 1, "Off", now + 120 * MINUTE, 0);
        // 10 minutes ahead minus 15 puts the trigger 5 minutes in the past, so nothing may be
        // scheduled.
        NotificationScheduler.scheduleReminder(context, 2, "Too late", now + 10 * MINUTE, 15);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelReminderRemovesScheduledAlarm() {
        NotificationScheduler.scheduleReminder(
                context, 7, "Dentist", System.currentTimeMillis() + 120 * MINUTE, 15);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The list empties only if cancelling by id 7 matches the PendingIntent that scheduling
        // built for id 7.
        NotificationScheduler.cancelReminder(context, 7);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
