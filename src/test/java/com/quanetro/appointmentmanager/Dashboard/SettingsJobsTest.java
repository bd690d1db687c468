package com.quanetro.appointmentmanager.Dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 to 13: the Settings screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private Settings open() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        return settings;
    }

    @Test
    public void settingsThemeReminderSoundAndVibrateTakeEffect() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        idle();

        ((Spinner) controller.get().findViewById(R.id.spTheme)).setSelection(1);
        idle();
        SettingsManager stored = new SettingsManager(app);
        assertEquals("Dark", stored.getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Settings settings = controller.get();
        assertEquals(0xFF1E1E1E, background(settings, R.id.settings));
        assertEquals(0xFF1E1E1E, background(Robolectric.buildActivity(Dashboard.class).setup().get(), R.id.main));

        ((Spinner) settings.findViewById(R.id.spDefaultReminder)).setSelection(4);
        ((Spinner) settings.findViewById(R.id.spSound)).setSelection(2);
        idle();
        settings.findViewById(R.id.btnPlaySound).performClick();
        settings.findViewById(R.id.swVibrate).performClick();
        assertEquals(60, stored.getDefaultReminder());
        assertEquals("Bell", stored.getSound());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("appointment_bell"));
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(R.raw.bell, played.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertFalse(stored.getVibrate());

        AddAppointment add = Robolectric.buildActivity(AddAppointment.class).setup().get();
        assertEquals(0xFF1E1E1E, background(add, R.id.addAppt));
        assertEquals("1 Hour", ((Spinner) add.findViewById(R.id.spReminder)).getSelectedItem());
    }

    @Test
    public void backupWritesTheDatabaseToTheChosenFile() throws Exception {
        new databaseHelper(app).addAppointment("Checkup", "Doctor", 1L, "", 15, false, "", 1, "Never", 0, 0);
        Settings settings = open();
        settings.findViewById(R.id.btnBackupDatabase).performClick();

        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE),
                picker.getStringExtra(Intent.EXTRA_TITLE).matches("AppointmentManager_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.db"));
        File backup = new File(app.getCacheDir(), "backup.db");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));

        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("appointments.db").toPath()),
                Files.readAllBytes(backup.toPath()));
        assertEquals("Database backed up successfully.", ShadowToast.getTextOfLatestToast());
    }

    /** Runs a click that ends in Runtime.exit, which is caught here instead of ending the JVM. */
    private static int exitStatusOf(android.widget.Button button) {
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            button.performClick();
            idle();
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    private void assertRestarted(Settings settings, int status) {
        assertEquals(0, status);
        assertTrue(settings.isFinishing());
        assertEquals(Dashboard.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreReplacesTheDatabaseWithTheChosenFileAndRestarts() throws Exception {
        databaseHelper db = new databaseHelper(app);
        db.addAppointment("Kept", "Doctor", 1L, "", 15, false, "", 1, "Never", 0, 0);
        File chosen = new File(app.getCacheDir(), "chosen.db");
        Files.copy(app.getDatabasePath("appointments.db").toPath(), chosen.toPath());
        db.addAppointment("Dropped", "Doctor", 2L, "", 15, false, "", 1, "Never", 0, 0);
        Settings settings = open();
        settings.findViewById(R.id.btnRestoreDatabase).performClick();

        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int status = exitStatusOf(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertArrayEquals(Files.readAllBytes(chosen.toPath()),
                Files.readAllBytes(app.getDatabasePath("appointments.db").toPath()));
        assertRestarted(settings, status);
    }

    @Test
    public void emptyDeletesEveryRowAndRestartsIdsAtOne() {
        databaseHelper db = new databaseHelper(app);
        db.addAppointment("One", "Doctor", 1L, "", 15, false, "", 1, "Never", 0, 0);
        db.addAppointment("Two", "Doctor", 2L, "", 15, false, "", 1, "Never", 0, 0);
        Settings settings = open();
        settings.findViewById(R.id.btnEmptyDatabase).performClick();

        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Empty", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int status = exitStatusOf(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        Cursor left = db.getAppointmentsForDate(0, Long.MAX_VALUE);
        assertEquals(0, left.getCount());
        left.close();
        assertEquals(1, db.addAppointment("New", "Doctor", 3L, "", 15, false, "", 1, "Never", 0, 0));
        assertRestarted(settings, status);
    }
}
