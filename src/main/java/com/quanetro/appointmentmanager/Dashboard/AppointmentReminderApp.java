/*
 * Applies the saved theme through SettingsManager once at process start, before any activity is
 * created.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.app.Application;

public class AppointmentReminderApp extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        SettingsManager settingsManager =
                new SettingsManager(this);

        settingsManager.applyTheme();
    }
}
