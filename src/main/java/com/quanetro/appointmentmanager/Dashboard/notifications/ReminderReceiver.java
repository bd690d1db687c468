/*
 * Handles the alarm broadcast by posting an ongoing, full-screen alarm notification whose tap or
 * full-screen launch opens AlarmScreen with the appointment's id, title and message. A missing
 * title or message gets default text, and the channel is chosen through
 * NotificationHelper.getChannelId, so the channel carries the sound. The appointment id serves as
 * both the notification id and the PendingIntent request code, so a later reminder for the same
 * appointment replaces the earlier one. Nothing is posted unless the POST_NOTIFICATIONS permission
 * is granted.
 */
package com.quanetro.appointmentmanager.Dashboard.notifications;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quanetro.appointmentmanager.Dashboard.AlarmScreen;
import com.quanetro.appointmentmanager.Dashboard.SettingsManager;
import com.quanetro.appointmentmanager.R;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Falls back to 0 when the broadcast carries no id.
        int appointmentId =
                intent.getIntExtra(
                        "appointmentId",
                        0
                );
        String title =
                intent.getStringExtra(
                        "title"
                );
        String message =
                intent.getStringExtra(
                        "message"
                );
        // Missing or empty extras are replaced so the notification never shows blank text.
        if (title == null
                || title.isEmpty()) {
            title =
                    "Appointment Reminder";
        }
        if (message == null
                || message.isEmpty()) {
            message =
                    "You have an upcoming appointment.";
        }

        Intent alarmIntent =
                new Intent(
                        context,
                        AlarmScreen.class
                );
        alarmIntent.putExtra(
                "appointmentId",
                appointmentId
        );
        alarmIntent.putExtra(
                "title",
                title
        );
        alarmIntent.putExtra(
                "message",
                message
        );
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP with
        // CLEAR_TOP reuses an AlarmScreen already on top instead of stacking another.
        alarmIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // The request code keeps one PendingIntent per appointment, and FLAG_UPDATE_CURRENT
        // refreshes its extras when the same appointment fires again.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        appointmentId,
                        alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );
        SettingsManager settings =
                new SettingsManager(
                        context
                );
        Uri soundUri;
        switch (settings.getSound()) {
            case "Gentle":
                soundUri =
                        Uri.parse(
                                "android.resource://"
                                        + context.getPackageName()
                                        + "/"
                                        + R.raw.gentle
                        );
                break;

            case "Bell":
                soundUri =
                        Uri.parse(
                                "android.resource://"
                                        + context.getPackageName()
                                        + "/"
                                        + R.raw.bell
                        );
                break;

            case "Digital":
                soundUri =
                        Uri.parse(
                                "android.resource://"
                                        + context.getPackageName()
                                        + "/"
                                        + R.raw.digital
                        );
                break;

            case "Chime":
                soundUri =
                        Uri.parse(
                                "android.resource://"
                                        + context.getPackageName()
                                        + "/"
                                        + R.raw.chime
                        );
                break;

            default:
                soundUri =
                        Uri.parse(
                                "android.resource://"
                                        + context.getPackageName()
                                        + "/"
                                        + R.raw.alarm
                        );
                break;
        }
        // The channel decides sound and importance on API 26 and later, while PRIORITY_MAX and
        // CATEGORY_ALARM serve older versions; ongoing with auto-cancel off keeps the notification
        // until it is cancelled by its id.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        NotificationHelper.getChannelId(
                                context
                        )
                )
                        .setSmallIcon(
                                R.drawable.ic_launcher_foreground
                        )
                        .setContentTitle(
                                title
                        )
                        .setContentText(
                                message
                        )
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(
                                                message
                                        )
                        )
                        .setCategory(
                                NotificationCompat.CATEGORY_ALARM
                        )
                        .setPriority(
                                NotificationCompat.PRIORITY_MAX
                        )
                        .setVisibility(
                                NotificationCompat.VISIBILITY_PUBLIC
                        )
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setFullScreenIntent(
                                pendingIntent,
                                true
                        )
                        .setContentIntent(
                                pendingIntent
                        );
        NotificationManagerCompat manager =
                NotificationManagerCompat.from(
                        context
                );
        // Without the permission the reminder is dropped and nothing retries it.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Posting with the appointment id replaces any notification already shown for it.
        manager.notify(
                appointmentId,
                builder.build()
        );
    }
}
