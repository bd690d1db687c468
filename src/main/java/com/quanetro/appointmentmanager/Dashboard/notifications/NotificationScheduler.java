/*
 * Sets and cancels exact wake-up alarms that broadcast to ReminderReceiver a given number of
 * minutes before an appointment. An alarm is identified by its PendingIntent request code, which
 * is the appointment id, so scheduling the same id again replaces the earlier alarm and
 * cancelReminder with that id removes it. Every step is logged at error level under the tag
 * "Reminder".
 */
package com.quanetro.appointmentmanager.Dashboard.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationScheduler {

    /**
     * Returns without an alarm when the advance is 0 or less or when the trigger time is not in
     * the future.
     */
    public static void scheduleReminder(
            Context context,
            int appointmentId,
            String title,
            long appointmentTime,
            int reminderAdvanceMinutes) {

        Log.e("Reminder",
                "========== scheduleReminder ==========");

        Log.e("Reminder",
                "Appointment = " + appointmentTime);

        Log.e("Reminder",
                "Current     = " + System.currentTimeMillis());

        Log.e("Reminder",
                "Reminder    = " + reminderAdvanceMinutes);

        if (reminderAdvanceMinutes <= 0) {

            Log.e("Reminder",
                    "Reminder disabled.");

            return;
        }

        // For example, a 10:00 appointment with 15 minutes gives a 9:45 trigger; the 60L promotes
        // the product to long so large minute counts cannot overflow int.
        long triggerTime =
                appointmentTime
                        - reminderAdvanceMinutes
                        * 60L
                        * 1000L;

        Log.e("Reminder",
                "Trigger = " + triggerTime);

        long delay =
                triggerTime - System.currentTimeMillis();

        Log.e("Reminder",
                "Delay   = " + delay + " ms");

        // A trigger equal to the current time is skipped too; a reminder that has already passed
        // is never fired later.
        if (triggerTime <= System.currentTimeMillis()) {

            Log.e("Reminder",
                    "Trigger time already passed.");

            return;
        }

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(
                        Context.ALARM_SERVICE
                );

        if (alarmManager == null) {

            Log.e("Reminder",
                    "AlarmManager is NULL");

            return;
        }

        // On Android 12 and later this only logs whether exact alarms are allowed; scheduling goes
        // ahead either way.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S) {

            Log.e("Reminder",
                    "canScheduleExactAlarms = "
                            + alarmManager
                            .canScheduleExactAlarms());
        }

        Intent intent =
                new Intent(
                        context,
                        ReminderReceiver.class
                );

        intent.putExtra(
                "appointmentId",
                appointmentId
        );

        intent.putExtra(
                "title",
                title
        );

        intent.putExtra(
                "message",
                "You have an upcoming appointment."
        );

        // Intent extras do not take part in PendingIntent matching, so the appointment id as
        // request code is what keeps alarms apart; FLAG_UPDATE_CURRENT puts the new title into an
        // existing match.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        appointmentId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        // Clears any alarm already set for this appointment before setting the new one.
        alarmManager.cancel(pendingIntent);

        // A refusal, such as a SecurityException when exact alarms are not allowed, is only logged
        // and no alarm is set.
        try {

            Log.e("Reminder",
                    "Calling setExactAndAllowWhileIdle()");

            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
            );

            Log.e("Reminder",
                    "Alarm scheduled successfully.");

        } catch (Exception e) {

            Log.e("Reminder",
                    "FAILED TO SCHEDULE ALARM",
                    e);
        }
    }

    /**
     * Builds a PendingIntent with the same component and request code as scheduleReminder so it
     * matches that alarm; extras are not needed for the match.
     */
    public static void cancelReminder(
            Context context,
            int appointmentId) {

        Intent intent =
                new Intent(
                        context,
                        ReminderReceiver.class
                );

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        appointmentId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(
                        Context.ALARM_SERVICE
                );

        if (alarmManager != null) {

            alarmManager.cancel(pendingIntent);
        }
    }
}
