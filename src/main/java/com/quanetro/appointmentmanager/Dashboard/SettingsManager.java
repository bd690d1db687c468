/*
 * Wraps one private SharedPreferences file that holds the app's settings, with a setter and a
 * getter for each key. Each getter returns a default when its key is absent: "Light", "System
 * Default", vibrate on, 15 minutes, "Sunday" and show completed. Setters use apply(), so the new
 * value is visible to getters right away while the disk write happens in the background.
 * applyTheme turns the stored theme into the app-wide AppCompat night mode.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class SettingsManager {
    public static final String KEY_THEME =    "theme";
    public static final String KEY_SOUND =    "sound";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_FIRST_DAY = "firstDay";
    public static final String KEY_DEFAULT_REMINDER = "defaultReminder";
    public static final String KEY_SHOW_COMPLETED =    "showCompleted";
    /**
     * Name of the preferences file; each instance opened in the same process with this name shares
     * one underlying SharedPreferences, so separate SettingsManager objects see each other's
     * writes.
     */
    private static final String PREFS = "AppointmentManagerSettings";
    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setTheme(String theme) {
        prefs.edit()
                .putString(KEY_THEME, theme)
                .apply();
    }
    public String getTheme() {
        return prefs.getString(KEY_THEME, "Light");
    }
    public void setSound(String sound) {
        prefs.edit()
                .putString(KEY_SOUND, sound)
                .apply();
    }
    public String getSound() {
        return prefs.getString(KEY_SOUND, "System Default");
    }
    public void setVibrate(boolean enabled) {
        prefs.edit()
                .putBoolean(KEY_VIBRATE, enabled)
                .apply();
    }
    public boolean getVibrate() {
        return prefs.getBoolean(KEY_VIBRATE, true);
    }
    public void setDefaultReminder(int minutes) {
        prefs.edit()
                .putInt(KEY_DEFAULT_REMINDER, minutes)
                .apply();
    }
    public int getDefaultReminder() {
        // The default of 15 matches "15 Minutes", which is position 2 in ReminderManager.
        return prefs.getInt(KEY_DEFAULT_REMINDER, 15);
    }
    public void setFirstDay(String day) {
        prefs.edit()
                .putString(KEY_FIRST_DAY, day)
                .apply();
    }
    public String getFirstDay() {
        return prefs.getString(KEY_FIRST_DAY, "Sunday");
    }
    public void setShowCompleted(boolean show) {
        prefs.edit()
                .putBoolean(KEY_SHOW_COMPLETED, show)
                .apply();
    }
    public boolean getShowCompleted() {
        return prefs.getBoolean(KEY_SHOW_COMPLETED, true);
    }
    /**
     * Only "Dark" selects night mode; every other stored value, including the "Light" default,
     * forces day mode.
     */
    public void applyTheme() {
        String theme = getTheme();
        switch (theme) {
            case "Dark":
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                );
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                );
                break;
        }
    }

    /**
     * Writes the same key as setVibrate, and isVibrateEnabled reads it with the same default, so
     * the two pairs read and write the same value.
     */
    public void setVibrateEnabled(boolean enabled) {

        prefs.edit()
                .putBoolean(KEY_VIBRATE, enabled)
                .apply();
    }

    public boolean isVibrateEnabled() {

        return prefs.getBoolean(KEY_VIBRATE, true);
    }
}
