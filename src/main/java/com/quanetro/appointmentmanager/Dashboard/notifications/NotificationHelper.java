/*
 * Maps the saved sound setting to a notification channel id and a bundled raw sound, and registers
 * a high-importance alarm channel that plays that sound. Each sound has its own channel id because
 * Android fixes a channel's sound once the channel is created, so a changed setting takes effect
 * through a new channel. ReminderReceiver posts on the id returned by getChannelId, so
 * createNotificationChannel must have run for the current setting before a reminder is shown.
 */
package com.quanetro.appointmentmanager.Dashboard.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import com.quanetro.appointmentmanager.Dashboard.SettingsManager;
import com.quanetro.appointmentmanager.R;

public class NotificationHelper {

    /**
     * The name shown for the channel, whichever sound it carries.
     */
    public static final String CHANNEL_NAME =
            "Appointment Reminders";

    /**
     * Reads the setting on each call; any value other than the four named sounds falls back to the
     * alarm channel.
     */
    public static String getChannelId(Context context) {

        SettingsManager settings =
                new SettingsManager(context);

        switch (settings.getSound()) {
            case "Gentle":
                return "appointment_gentle";
            case "Bell":
                return "appointment_bell";
            case "Digital":
                return "appointment_digital";
            case "Chime":
                return "appointment_chime";
            default:
                return "appointment_alarm";
        }
    }

    /**
     * NotificationChannel exists only from API 26 on; creating a channel whose id already exists
     * does not replace its sound.
     */
    public static void createNotificationChannel(
            Context context) {
        SettingsManager settings =
                new SettingsManager(context);
        Uri soundUri;
        // The cases mirror getChannelId so that each channel id is paired with its own sound; a
        // new sound needs a case in both switches.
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
        // USAGE_ALARM plays the sound on the alarm stream rather than the notification stream.
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(
                                AudioAttributes.USAGE_ALARM
                        )
                        .setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION
                        )
                        .build();

        NotificationManager manager =
                context.getSystemService(
                        NotificationManager.class
                );

        // Without the system service no channel is created and nothing is reported.
        if (manager == null) {
            return;
        }

        NotificationChannel channel =
                new NotificationChannel(
                        getChannelId(context),
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );

        channel.setDescription(
                "Appointment reminder notifications"
        );

        channel.enableLights(true);

        channel.enableVibration(true);

        channel.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC
        );

        // Asks for the channel to keep sounding during Do Not Disturb.
        channel.setBypassDnd(true);

        channel.setSound(
                soundUri,
                audioAttributes
        );

        manager.createNotificationChannel(channel);
    }
}
