/*
 * Maps the reminder labels shown in the reminder spinner to minute counts through two parallel
 * arrays, where index i of REMINDERS pairs with index i of MINUTES. Lookups in either direction
 * scan the arrays in order and return the first match. When nothing matches, they fall back to
 * index 0, which is "None" and 0 minutes.
 */
package com.quanetro.appointmentmanager.Dashboard;

public class ReminderManager {

    private static final String[] REMINDERS = {
            "None",
            "5 Minutes",
            "15 Minutes",
            "30 Minutes",
            "1 Hour",
            "2 Hours",
            "1 Day",
            "3 Days",
            "5 Days",
            "1 Week"
    };

    /**
     * Must keep the same length and order as REMINDERS; for example, index 6 is "1 Day", which is
     * 24 * 60 = 1440 minutes, and index 9 is "1 Week", which is 7 * 1440 = 10080.
     */
    private static final int[] MINUTES = {
            0,
            5,
            15,
            30,
            60,
            120,
            1440,
            4320,
            7200,
            10080
    };

    /**
     * A spinner built from this array has positions equal to the indices of MINUTES, and
     * getMinutesFromPosition and getSpinnerPosition rely on that.
     */
    public static String[] getReminderList() {
        return REMINDERS;
    }

    public static int getMinutesFromText(String text) {
        for (int i = 0; i < REMINDERS.length; i++) {
            if (REMINDERS[i].equals(text)) {
                return MINUTES[i];
            }
        }

        return 0;
    }

    public static int getMinutesFromPosition(int position) {
        if (position < 0 || position >= MINUTES.length) {
            return 0;
        }

        return MINUTES[position];
    }

    /**
     * A stored value that is not in MINUTES, such as 10, selects position 0 instead of failing.
     */
    public static int getSpinnerPosition(int minutes) {
        for (int i = 0; i < MINUTES.length; i++) {
            if (MINUTES[i] == minutes) {
                return i;
            }
        }

        return 0;
    }
    public static String getTextFromMinutes(int minutes)
    {
        for(int i = 0; i < MINUTES.length; i++)
        {
            if(MINUTES[i] == minutes)
                return REMINDERS[i];
        }
        return REMINDERS[0];
    }
}
