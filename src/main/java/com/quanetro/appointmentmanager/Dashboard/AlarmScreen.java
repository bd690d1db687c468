/*
 * Full-screen alarm that shows over the lock screen and displays a title and message taken from
 * intent extras, with fallback text. It plays a looping sound chosen in the settings, and vibrates
 * if the settings allow it, until the user dismisses it. Dismissing or destroying the screen stops
 * the sound and vibration and cancels the notification whose id is the appointment id. startAlarm
 * calls stopAlarm first, so starting again never leaves an earlier player running.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.quanetro.appointmentmanager.R;

public class AlarmScreen extends AppCompatActivity {

    /**
     * Kept in a field so stopAlarm can stop and release it. It is null once released.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    private String title;
    private String message;
    private int appointmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_alarm_screen);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.alarm), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // ================= SHOW ON LOCK SCREEN =================

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            setShowWhenLocked(true);
            setTurnScreenOn(true);

        } else {

            getWindow().addFlags(
                    WindowManager.LayoutParams
                            .FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams
                                    .FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams
                                    .FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams
                                    .FLAG_KEEP_SCREEN_ON
            );
        }

        // ================= GET INTENT DATA =================

        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        // Defaults to 0 when the extra is missing. Both the dismiss handler and onDestroy then
        // cancel notification id 0.
        appointmentId =
                getIntent().getIntExtra("appointmentId", 0);

        // A missing or empty extra falls back to generic text, so the screen never shows a blank
        // title or message.
        if (title == null || title.isEmpty()) {
            title = "Appointment Reminder";
        }

        if (message == null || message.isEmpty()) {
            message = "You have an upcoming appointment.";
        }

        // ================= FIND VIEWS =================

        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtMessage = findViewById(R.id.txtMessage);
        Button btnDismiss = findViewById(R.id.btnDismiss);

        txtTitle.setText(title);
        txtMessage.setText(message);

        // ================= START ALARM SOUND =================

        startAlarm();

        // ================= DISMISS BUTTON =================

        btnDismiss.setOnClickListener(v -> {

            stopAlarm();

            // Cancels the notification posted under the appointment id, so it does not remain in
            // the shade after the alarm is dismissed.
            NotificationManagerCompat
                    .from(AlarmScreen.this)
                    .cancel(appointmentId);

            finish();
        });
    }

    // =========================================================
    // START ALARM SOUND + VIBRATION
    // =========================================================

    private void startAlarm() {

        stopAlarm();

        SettingsManager settingsManager =
                new SettingsManager(this);

        String selectedSound =
                settingsManager.getSound();

        int soundRes = R.raw.alarm;

        // Any sound name not listed here, including "Default", plays the standard alarm resource.
        switch (selectedSound) {

            case "Gentle":
                soundRes = R.raw.gentle;
                break;

            case "Bell":
                soundRes = R.raw.bell;
                break;

            case "Digital":
                soundRes = R.raw.digital;
                break;

            case "Chime":
                soundRes = R.raw.chime;
                break;

            case "Default":
            default:
                soundRes = R.raw.alarm;
                break;
        }

        // Alarm usage routes playback through the alarm volume rather than media volume. The
        // attributes go to create, because a player that is already prepared ignores them.
        mediaPlayer =
                MediaPlayer.create(
                        this,
                        soundRes,
                        new AudioAttributes.Builder()
                                .setUsage(
                                        AudioAttributes.USAGE_ALARM)
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build(),
                        ((AudioManager) getSystemService(AUDIO_SERVICE))
                                .generateAudioSessionId());

        // MediaPlayer.create returns null if the player cannot be created. The screen then stays
        // silent, but vibration below can still start.
        if (mediaPlayer != null) {

            mediaPlayer.setLooping(true);

            mediaPlayer.start();
        }

        // START VIBRATION

        if (settingsManager.isVibrateEnabled()) {

            vibrator =
                    (Vibrator) getSystemService(
                            Context.VIBRATOR_SERVICE);

            if (vibrator != null &&
                    vibrator.hasVibrator()) {

                // The pattern waits 0 ms, vibrates for 1000 ms, then pauses for 1000 ms. A repeat
                // index of 0 loops it from the start until stopAlarm cancels it.
                long[] pattern = {
                        0,
                        1000,
                        1000
                };

                vibrator.vibrate(
                        VibrationEffect.createWaveform(
                                pattern,
                                0));
            }
        }
    }

    // =========================================================
    // STOP ALARM
    // =========================================================

    private void stopAlarm() {

        // The player is stopped only while playing, then always released and cleared. A second
        // call, from the dismiss button and then from onDestroy, does nothing more.
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    // =========================================================
    // ACTIVITY DESTROYED
    // =========================================================

    @Override
    protected void onDestroy() {

        // Covers the screen closing by any route other than the dismiss button, so the sound,
        // vibration and notification do not outlive the screen.
        stopAlarm();

        NotificationManagerCompat
                .from(this)
                .cancel(appointmentId);

        super.onDestroy();
    }
}
