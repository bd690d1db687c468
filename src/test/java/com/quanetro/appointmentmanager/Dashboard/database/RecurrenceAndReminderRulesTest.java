/*
 * Checks through databaseHelper, on Robolectric, what completing a recurring appointment does: the
 * next row's gap for each repeat type, the On Date and occurrence-count limits, a repeated
 * completion, a one-off row, and the new row's reminder alarm. Each test adds rows with
 * addRecurring, all starting at base(), calls markCompleted, then reads the series back with
 * series(). series() scans every appointment for rows whose series id equals the first row's id,
 * so the tests expect a new series to take its first row's id as its series id.
 */
package com.quanetro.appointmentmanager.Dashboard.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceAndReminderRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * helper on that test's application.
     */
    private final databaseHelper db = new databaseHelper(context);

    /** 31 January next year, 10:00 local: in the future, and a month end for Monthly. */
    private static long base() {
        Calendar c = Calendar.getInstance();
        int nextYear = c.get(Calendar.YEAR) + 1;
        // clear() zeroes the seconds and milliseconds too, so every call to base() gives the same
        // instant, 31 January at 10:00:00.000; without it the expected times would drift with the
        // clock.
        c.clear();
        c.set(nextYear, Calendar.JANUARY, 31, 10, 0);
        return c.getTimeInMillis();
    }

    /**
     * Calendar.add clamps to the month's last day, so the expected date matches the helper's only
     * if it advances the same way; with interval 2, 31 January plus 2 months is 31 March and needs
     * no clamping.
     */
    private static long plus(long time, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    private int addRecurring(String repeatType, int interval, String endsType, long endDate,
            int occurrences, int reminder) {
        // The cast keeps only the low 32 bits of the returned row id; true marks the row recurring
        // and reminder is in minutes (30 gives an alarm 30 minutes early in the alarm test).
        return (int) db.addAppointment("Dentist", "Health", base(), "notes", reminder, true,
                repeatType, interval, endsType, endDate, occurrences);
    }

    /** Rows of the series {seriesId}, each as {id, datetime, completed}, earliest first. */
    private List<long[]> series(int seriesId) {
        List<long[]> rows = new ArrayList<>();
        try (Cursor c = db.getAppointments()) {
            while (c.moveToNext()) {
                // The filter runs in Java over every appointment, because several series can share
                // the database within one test.
                if (c.getInt(c.getColumnIndexOrThrow(databaseHelper.COL_SERIES_ID)) == seriesId) {
                    rows.add(new long[]{
                            c.getLong(c.getColumnIndexOrThrow(databaseHelper.COL_ID)),
                            c.getLong(c.getColumnIndexOrThrow(databaseHelper.COL_DATETIME)),
                            c.getLong(c.getColumnIndexOrThrow(databaseHelper.COL_COMPLETED))});
                }
            }
        }
        return rows;
    }

    private int appointmentCount() {
        try (Cursor c = db.getAppointments()) {
            return c.getCount();
        }
    }

    @Test
    public void completingRecurringRowCreatesNextOccurrenceAdvancedByIntervalTimesUnit() {
        String[] types = {"Daily", "Weekly", "Monthly", "Yearly"};
        // Weekly steps by DATE with 7 units, so interval 2 moves 14 days: 31 January becomes 14
        // February, Daily gives 2 February, Monthly 31 March and Yearly 31 January of the year
        // after.
        int[] fields = {Calendar.DATE, Calendar.DATE, Calendar.MONTH, Calendar.YEAR};
        int[] unitsPerStep = {1, 7, 1, 1};
        for (int i = 0; i < types.length; i++) {
            // All four series live in the same database; series(id) keeps them apart, so earlier
            // loop rows do not change the counts.
            int id = addRecurring(types[i], 2, "Never", 0, 0, 0);

            db.markCompleted(id);

            List<long[]> rows = series(id);
            assertEquals(types[i], 2, rows.size());
            assertEquals(types[i], id, rows.get(0)[0]);
            assertEquals(types[i] + " completed row", 1, rows.get(0)[2]);
            assertEquals(types[i] + " next datetime",
                    plus(base(), fields[i], 2 * unitsPerStep[i]), rows.get(1)[1]);
            assertEquals(types[i] + " next completed", 0, rows.get(1)[2]);
        }
    }

    @Test
    public void onDateEndCreatesOccurrenceOnEndDateButNotAfterIt() {
        long next = plus(base(), Calendar.DATE, 1);
        // An end date 1 ms before the next occurrence blocks it, while an end date exactly on it
        // (next line) allows it, so the end check is inclusive.
        int stopped = addRecurring("Daily", 1, "On Date", next - 1, 0, 0);
        int onEndDate = addRecurring("Daily", 1, "On Date", next, 0, 0);

        db.markCompleted(stopped);
        db.markCompleted(onEndDate);

        assertEquals(1, series(stopped).size());
        List<long[]> rows = series(onEndDate);
        assertEquals(2, rows.size());
        assertEquals(next, rows.get(1)[1]);
    }

    @Test
    public void afterNumberOfOccurrencesStopsWhenSeriesReachesTheCount() {
        // The count of 2 includes the first row: completing it adds the second, and completing the
        // second adds nothing.
        int first = addRecurring("Weekly", 1, "After Number of Occurrences", 0, 2, 0);

        db.markCompleted(first);
        List<long[]> rows = series(first);
        assertEquals(2, rows.size());

        db.markCompleted((int) rows.get(1)[0]);
        assertEquals(2, series(first).size());
    }

    @Test
    public void completingSameRowTwiceCreatesNextOccurrenceOnce() {
        int id = addRecurring("Daily", 1, "Never", 0, 0, 0);

        db.markCompleted(id);
        // The second call is on a row that is already completed and must not add a third row.
        db.markCompleted(id);

        assertEquals(2, series(id).size());
    }

    @Test
    public void completingNonRecurringRowCreatesNothing() {
        // false turns recurrence off even though Daily and Never are passed, so the flag alone
        // decides.
        int id = (int) db.addAppointment("Dentist", "Health", base(), "notes", 0, false,
                "Daily", 1, "Never", 0, 0);

        db.markCompleted(id);

        // Counting every row works here only because this test adds a single appointment.
        assertEquals(1, appointmentCount());
        try (Cursor c = db.getAppointment(id)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(databaseHelper.COL_COMPLETED)));
        }
    }

    @Test
    public void nextOccurrenceGetsItsOwnReminderAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int id = addRecurring("Daily", 1, "Never", 0, 0, 30);

        db.markCompleted(id);

        long[] next = series(id).get(1);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Exactly one alarm is expected after completion, the new row's, at its time minus 30
        // minutes of 60,000 ms each.
        assertEquals(1, alarms.size());
        assertEquals(next[1] - 30 * 60_000L, alarms.get(0).getTriggerAtMs());
        // The alarm's PendingIntent request code must equal the new row's id, which is how a
        // reminder is tied to its row.
        assertEquals(next[0], shadowOf(alarms.get(0).operation).getRequestCode());
    }
}
