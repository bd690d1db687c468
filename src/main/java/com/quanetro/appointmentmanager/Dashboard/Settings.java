/*
 * Activity screen that shows the theme, default reminder, notification sound and vibration
 * controls, and saves each change through SettingsManager as soon as the user makes it. It also
 * offers backup, restore and empty operations on the appointments SQLite database file. onCreate
 * fills the spinners, colours the screen, loads the stored values into the controls, and only then
 * attaches the change listeners. Backup and restore go through the system document picker, whose
 * result comes back in onActivityResult and is routed by request code. A successful restore or a
 * successful empty ends by killing and relaunching the app process.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quanetro.appointmentmanager.R;
import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.Dashboard.notifications.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Settings extends AppCompatActivity {

    private Spinner spTheme;
    private Spinner spDefaultReminder;
    private SwitchMaterial swVibrate;

    private SettingsManager settings;
    private Spinner spSound;
    private ImageButton btnPlaySound;

    /**
     * The preview player that is playing, or null. Each tap on the play button releases the
     * previous player before creating a new one, and the delayed stop clears the field again.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so a chosen
     * backup target can be told apart from a chosen restore source.
     */
    private static final int BACKUP_DATABASE_REQUEST = 1001;
    private static final int RESTORE_DATABASE_REQUEST = 1002;

    private Button btnEmptyDatabase;

    /**
     * Guards the theme listener against a selection callback the spinner can deliver for its
     * initial selection once it is laid out, so that opening the screen is not taken as a user
     * choice. A recreated activity is a new instance, so the flag starts as true again after each
     * theme switch.
     */
    private boolean ignoreFirstThemeSelection = true;

    private Button btnBackupDatabase;
    private Button btnRestoreDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        // Because EdgeToEdge lets content draw under the system bars, the header gets top padding
        // equal to the status bar height and keeps its other padding. The insets are returned
        // unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.headerLayout),
                (view, insets) -> {

                    Insets statusInsets =
                            insets.getInsets(WindowInsetsCompat.Type.statusBars());

                    view.setPadding(
                            view.getPaddingLeft(),
                            statusInsets.top,
                            view.getPaddingRight(),
                            view.getPaddingBottom()
                    );

                    return insets;
                }
        );

        settings = new SettingsManager(this);

        spTheme = findViewById(R.id.spTheme);
        spDefaultReminder = findViewById(R.id.spDefaultReminder);
        spSound = findViewById(R.id.spSound);

        btnPlaySound = findViewById(R.id.btnPlaySound);

        btnPlaySound.setOnClickListener(v -> {

            // Releasing the old player first stops overlapping playback and frees its resources
            // when the user taps repeatedly.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // The switch matches on the label text, so its cases must match the soundList strings
            // exactly; "System Default" and any unmatched label both play R.raw.alarm.
            String sound = spSound.getSelectedItem().toString();

            int resId;

            switch (sound) {

                case "Chime":
                    resId = R.raw.chime;
                    break;

                case "Bell":
                    resId = R.raw.bell;
                    break;

                case "Digital":
                    resId = R.raw.digital;
                    break;

                case "Gentle":
                    resId = R.raw.gentle;
                    break;

                case "System Default":
                default:
                    resId = R.raw.alarm;
                    break;
            }

            // MediaPlayer.create returns null when the resource cannot be prepared, so playback
            // and the delayed stop happen only for a player that was created.
            mediaPlayer = MediaPlayer.create(this, resId);

            if (mediaPlayer != null) {
                mediaPlayer.start();

                // Stop automatically after 3 seconds

                MediaPlayer preview = mediaPlayer;

                // A handler on the main looper runs the stop on the UI thread 3000 ms after this
                // tap, on the same thread that replaces the field, so the comparison below sees a
                // consistent value.
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> {

                            // Only this tap's player is stopped. After a second tap within 3
                            // seconds, the field holds the newer player, which its own tap stops.
                            if (mediaPlayer == preview) {

                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }

                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                        }, 3000);
            }
        });


        btnBackupDatabase = findViewById(R.id.btnBackupDatabase);
        btnRestoreDatabase = findViewById(R.id.btnRestoreDatabase);
        btnEmptyDatabase = findViewById(R.id.btnEmptyDatabase);

        swVibrate = findViewById(R.id.swVibrate);

        // THEME DATA
        String[] themes = {
                "Light",
                "Dark"
        };

        ArrayAdapter<String> themeAdapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        themes
                );

        themeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spTheme.setAdapter(themeAdapter);


        // REMINDER DATA
        String[] reminders = ReminderManager.getReminderList();

        ArrayAdapter<String> reminderAdapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        reminders
                );
        reminderAdapter.setDropDownViewResource(
                R.layout.spinner_dropdown_item
        );
        spDefaultReminder.setAdapter(reminderAdapter);

        // The order must match getSoundPosition (Chime 1, Bell 2, Digital 3, Gentle 4), and the
        // text must match the switch in the play listener.
        String[] soundList = {
                "System Default",
                "Chime",
                "Bell",
                "Digital",
                "Gentle"
        };

        ArrayAdapter<String> soundAdapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        soundList
                );

        soundAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spSound.setAdapter(soundAdapter);

        // Runs after the spinner fields are assigned, because in dark mode it recolours them.
        applySettingsTheme();

        // loadSettings runs before setupEvents, so setChecked on the vibrate switch does not write
        // back through its listener. The spinners can still report their initial selection once
        // laid out. The reminder and sound listeners then re-store the shown value, which is 0
        // minutes or "System Default" if the stored value had no matching entry.
        loadSettings();
        setupEvents();
        // DATABASE COMMANDS
        btnBackupDatabase.setOnClickListener(v -> {

            // ACTION_CREATE_DOCUMENT lets the user pick where the backup is written. The suggested
            // name embeds the local time in the pattern yyyy-MM-dd_HH-mm, so backups made in
            // different minutes get different names.
            Intent intent =
                    new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            intent.putExtra(
                    Intent.EXTRA_TITLE,
                    "AppointmentManager_" +
                            new SimpleDateFormat(
                                    "yyyy-MM-dd_HH-mm",
                                    Locale.getDefault()
                            ).format(new Date()) +
                            ".db"
            );

            startActivityForResult(
                    intent,
                    BACKUP_DATABASE_REQUEST
            );
        });

        btnRestoreDatabase.setOnClickListener(v -> {

            Intent intent =
                    new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(
                    intent,
                    RESTORE_DATABASE_REQUEST
            );
        });

        btnEmptyDatabase.setOnClickListener(v -> {
            emptyDatabase();
        });
    }

    /**
     * Any stored theme other than "Dark" takes the light branch. Only the dark branch recolours
     * the spinners and their popups white; in the light branch they keep the look set by the
     * layout. The fresh SettingsManager reads the same preferences file as the field.
     */
    private void applySettingsTheme() {
        SettingsManager settings = new SettingsManager(this);
        boolean isDark = settings.getTheme().equals("Dark");
        View root = findViewById(R.id.settings);
        LinearLayout header = findViewById(R.id.headerLayout);
        if (isDark) {
            root.setBackgroundColor(Color.parseColor("#1E1E1E"));
            header.setBackgroundColor(Color.parseColor("#07295F"));
            spTheme.setBackgroundColor(Color.WHITE);
            spDefaultReminder.setBackgroundColor(Color.WHITE);
            spSound.setBackgroundColor(Color.WHITE);
            spTheme.setPopupBackgroundDrawable(new ColorDrawable(Color.WHITE));
            spDefaultReminder.setPopupBackgroundDrawable(new ColorDrawable(Color.WHITE));
            spSound.setPopupBackgroundDrawable(new ColorDrawable(Color.WHITE));
        } else {
            header.setBackgroundColor(Color.parseColor("#1565C0"));
            root.setBackgroundColor(Color.parseColor("#F5F7FA"));
        }
    }
    /**
     * Converts each stored value into a spinner position with the helpers below; an unknown value
     * selects position 0.
     */
    private void loadSettings() {

        spTheme.setSelection(
                getThemePosition(settings.getTheme())
        );

        swVibrate.setChecked(settings.getVibrate());

        spDefaultReminder.setSelection(
                getReminderPosition(settings.getDefaultReminder())
        );

        spSound.setSelection(
                getSoundPosition(settings.getSound())
        );
    }
    private void setupEvents() {
        spTheme.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        // Swallows only the first callback; every later one is a real user choice.
                        if (ignoreFirstThemeSelection) {
                            ignoreFirstThemeSelection = false;
                            return;
                        }
                        String selected =
                                parent.getItemAtPosition(position)
                                        .toString();
                        // Reselecting the current theme does nothing, which avoids a recreate
                        // loop.
                        if (selected.equals(settings.getTheme())) {
                            return;
                        }
                        // The theme is stored first, then applied through AppCompatDelegate.
                        // recreate() then rebuilds the screen, so applySettingsTheme runs again
                        // with the new value.
                        settings.setTheme(selected);
                        settings.applyTheme();
                        recreate();
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent) { }
                });
        swVibrate.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // Each toggle is saved right away; there is no separate save step.
                    settings.setVibrate(isChecked);
                });
        spDefaultReminder.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
                    {
                        // Maps position to minutes; for example, position 4 ("1 Hour") stores 60.
                        int minutes =
                                ReminderManager.getMinutesFromPosition(
                                        position
                                );
                        settings.setDefaultReminder(minutes);
                    }
                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent)
                    { }
                });
        spSound.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        String selected =
                                parent.getItemAtPosition(position)
                                        .toString();
                        // The label text itself is stored, and getSoundPosition later maps it
                        // back. The notification channel is created after the new label has been
                        // saved, and this activity is passed as the context.
                        settings.setSound(selected);
                        NotificationHelper.createNotificationChannel(Settings.this);
                    }
                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent) { }
                });
    }
    /**
     * Dark maps to 1, and an unrecognised value falls back to 0, the Light entry.
     */
    private int getThemePosition(String theme) {
        switch (theme) {
            case "Dark":
                return 1;
            case "Follow System":
                return 2;
            default:
                return 0;
        }
    }
    private int getReminderPosition(int minutes) {
        return ReminderManager.getSpinnerPosition(minutes);
    }
    /**
     * Mirrors the soundList order; an unknown or missing label maps to 0, "System Default".
     */
    private int getSoundPosition(String sound) {
        switch (sound) {
            case "Chime":
                return 1;
            case "Bell":
                return 2;
            case "Digital":
                return 3;
            case "Gentle":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Copies the raw appointments.db file from the app's database directory to the document the
     * user picked, 4096 bytes per read. For example, a 10000-byte file is copied in reads of 4096,
     * 4096 and 1808 bytes, and then read returns -1, which ends the loop. Any failure is shown as
     * a toast with the exception's message.
     */
    private void backupDatabase(Uri uri) {

        File dbFile =
                getDatabasePath("appointments.db");

        // Both streams are also closed when a read or write throws.
        try (InputStream inputStream =
                     new FileInputStream(dbFile);
             OutputStream outputStream =
                     getContentResolver()
                             .openOutputStream(uri)) {

            byte[] buffer = new byte[4096];

            int bytesRead;

            while ((bytesRead =
                    inputStream.read(buffer)) > 0) {

                outputStream.write(
                        buffer,
                        0,
                        bytesRead
                );
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            Toast.makeText(
                    this,
                    "Database backed up successfully.",
                    Toast.LENGTH_LONG
            ).show();

        } catch (Exception e) {

            Toast.makeText(
                    this,
                    e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void restoreDatabase(Uri uri) {

        // Nothing is copied unless the user confirms with Restore; Cancel just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Restore Database")
                .setMessage(
                        "This will replace your current database.\n\n" +
                                "Continue?"
                )
                .setPositiveButton(
                        "Restore",
                        (dialog, which) -> {

                            databaseHelper helper =
                                    new databaseHelper(this);

                            helper.close();

                            // FileOutputStream truncates the existing database file, and the bytes
                            // from the picked document are then written in 4096-byte chunks.
                            File dbFile =
                                    getDatabasePath("appointments.db");

                            // Both streams are also closed when a read or write throws.
                            try (InputStream inputStream =
                                         getContentResolver()
                                                 .openInputStream(uri);
                                 OutputStream outputStream =
                                         new FileOutputStream(dbFile)) {

                                byte[] buffer = new byte[4096];

                                int bytesRead;

                                while ((bytesRead =
                                        inputStream.read(buffer)) > 0) {

                                    outputStream.write(
                                            buffer,
                                            0,
                                            bytesRead
                                    );
                                }

                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();

                                Toast.makeText(
                                        this,
                                        "Database restored successfully.",
                                        Toast.LENGTH_LONG
                                ).show();

                                // The restart runs only after the copy finishes without an
                                // exception, so the new process opens the replaced file from
                                // scratch. On an exception the app stays running and shows the
                                // message.
                                restartApplication();

                            } catch (Exception e) {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        }
                )
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * getLaunchIntentForPackage can return null; in that case nothing is relaunched, but the
     * activities are still finished and the process still exits. finishAffinity closes this task's
     * activities, and exit(0) ends the process, so the launched activity starts in a new process
     * with no cached state or open database connections.
     */
    private void restartApplication()
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finishAffinity();
        Runtime.getRuntime().exit(0);
    }

    private void emptyDatabase()

    {
        // Uses the platform AlertDialog; the delete runs only when the user confirms with Empty.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Empty Database")
                .setMessage(
                        "This will permanently delete all appointments.\n\n" +
                                "This cannot be undone.\n\n" +
                                "Continue?"
                )
                .setPositiveButton(
                        "Empty",
                        (dialog, which) -> {

                            try {

                                databaseHelper helper = new databaseHelper(this);

                                SQLiteDatabase db = helper.getWritableDatabase();

                                // The row delete and the sequence reset are committed together. If
                                // either throws, endTransaction runs without
                                // setTransactionSuccessful and rolls both back.
                                db.beginTransaction();

                                try {

                                    // A null where clause deletes every row in the table.
                                    db.delete(
                                            "appointments",
                                            null,
                                            null
                                    );

                                    // sqlite_sequence holds the AUTOINCREMENT counter for each
                                    // table. Removing the appointments row makes the next inserted
                                    // id start at 1 again. If the database has no sqlite_sequence
                                    // table, this statement throws, the delete is rolled back, and
                                    // the outer catch shows the message.
                                    db.execSQL(
                                            "DELETE FROM sqlite_sequence WHERE name='appointments'"
                                    );

                                    db.setTransactionSuccessful();

                                } finally {
                                    // Runs on both success and failure, so the transaction is
                                    // always ended and the connection closed before the toast or
                                    // the restart.
                                    db.endTransaction();
                                    db.close();
                                    helper.close();
                                }

                                Toast.makeText(
                                        this,
                                        "All appointments have been deleted.",
                                        Toast.LENGTH_LONG
                                ).show();

                                restartApplication();

                            } catch (Exception e) {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                )
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Picker results are routed by request code. A cancelled pick (any result other than
     * RESULT_OK) or missing data is ignored.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        if (requestCode ==
                BACKUP_DATABASE_REQUEST &&
                resultCode == RESULT_OK &&
                data != null) {

            Uri uri = data.getData();

            backupDatabase(uri);
        }
        if (requestCode ==
                RESTORE_DATABASE_REQUEST
                && resultCode == RESULT_OK
                && data != null) {

            Uri uri = data.getData();

            restoreDatabase(uri);
        }
    }
}
