package com.quanetro.appointmentmanager.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 14: a saved appointment's reminder fires, notifies on the chosen sound's channel and rings. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {

    @Test
    public void savedAppointmentRemindsAndAlarmScreenDismisses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) settings.findViewById(R.id.spSound)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        AddAppointment add = Robolectric.buildActivity(AddAppointment.class).setup().get();
        ((TextView) add.findViewById(R.id.txtTitle)).setText("Dentist");
        add.findViewById(R.id.cardDate).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        Cursor row = new databaseHelper(app).getAppointment(1);
        assertTrue(row.moveToFirst());
        long time = row.getLong(row.getColumnIndexOrThrow("datetime"));
        assertEquals(15, row.getInt(row.getColumnIndexOrThrow("reminder")));
        row.close();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(time - 15 * 60_000L, alarm.getTriggerAtMs());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(1);
        assertEquals("appointment_chime", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("appointment_chime"));

        AlarmScreen screen = Robolectric.buildActivity(AlarmScreen.class,
                shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        assertEquals("Dentist", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("You have an upcoming appointment.",
                ((TextView) screen.findViewById(R.id.txtMessage)).getText().toString());
        ShadowMediaPlayer ringing = players.get(players.size() - 1);
        assertEquals(R.raw.chime, ringing.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringing.getState());
        screen.findViewById(R.id.btnDismiss).performClick();
        assertEquals(ShadowMediaPlayer.State.END, ringing.getState());
        assertEquals(0, notifications.size());
        assertTrue(screen.isFinishing());
    }
}
