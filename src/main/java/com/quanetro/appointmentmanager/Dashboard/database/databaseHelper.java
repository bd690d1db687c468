/*
 * Stores appointments in a single SQLite table and provides inserts, edits, deletes and
 * date-filtered reads over it. Recurring appointments form a series keyed by series_id, which
 * holds the id of the series' first row. Marking a row completed first derives and inserts the
 * next occurrence of its series, and schedules that occurrence's reminder through
 * NotificationScheduler, before setting the row's completed flag. Write methods open a writable
 * database and close it before returning, while read methods return an open Cursor that the caller
 * must close. Times are epoch milliseconds in INTEGER columns, so range filters and ordering
 * compare plain numbers.
 */
package com.quanetro.appointmentmanager.Dashboard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetro.appointmentmanager.Dashboard.notifications.NotificationScheduler;

import java.util.Calendar;

public class databaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "appointments.db";
    /**
     * Kept so createNextRecurringAppointment can schedule a reminder for each occurrence it
     * inserts.
     */
    private final Context context;

    /**
     * Raising this value makes onUpgrade run, which drops the table and every stored appointment
     * with it.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_APPOINTMENTS = "appointments";

    public static final String COL_ID = "id";
    public static final String COL_TITLE = "title";
    public static final String COL_CATEGORY = "category";
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() and Calendar times in the
     * queries below.
     */
    public static final String COL_DATETIME = "datetime";
    /**
     * Minutes before datetime at which the reminder fires; NotificationScheduler schedules nothing
     * for 0 or less.
     */
    public static final String COL_REMINDER = "reminder";
    public static final String COL_NOTES = "notes";
    /**
     * 0 or 1; markCompleted is the only method here that sets 1.
     */
    public static final String COL_COMPLETED = "completed";

    public static final String COL_IS_RECURRING = "is_recurring";
    public static final String COL_REPEAT_TYPE = "repeat_type";
    public static final String COL_REPEAT_INTERVAL = "repeat_interval";
    /**
     * createNextRecurringAppointment checks only "On Date" and "After Number of Occurrences"; any
     * other value lets a series repeat without end.
     */
    public static final String COL_ENDS_TYPE = "ends_type";
    public static final String COL_END_DATE = "end_date";
    public static final String COL_OCCURRENCES = "occurrences";
    /**
     * 0 means the row belongs to no series, otherwise it is the id of the series' first row.
     */
    public static final String COL_SERIES_ID = "series_id";

    public databaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The series_id default of 0 is the "no series" marker that updateAppointment's WHERE
        // clause tests for.
        String createTable = "CREATE TABLE " + TABLE_APPOINTMENTS + "(" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_TITLE + " TEXT NOT NULL," +
                COL_CATEGORY + " TEXT," +
                COL_DATETIME + " INTEGER," +
                COL_REMINDER + " INTEGER," +
                COL_NOTES + " TEXT," +
                COL_COMPLETED + " INTEGER DEFAULT 0," +
                COL_IS_RECURRING + " INTEGER DEFAULT 0," +
                COL_REPEAT_TYPE + " TEXT," +
                COL_REPEAT_INTERVAL + " INTEGER DEFAULT 1," +
                COL_ENDS_TYPE + " TEXT," +
                COL_END_DATE + " INTEGER DEFAULT 0," +
                COL_OCCURRENCES + " INTEGER DEFAULT 0," +
                COL_SERIES_ID + " INTEGER DEFAULT 0" +
                ")";

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated, so any version change empties the appointments table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPOINTMENTS);
        onCreate(db);
    }

    /**
     * Inserts one row with completed left at its default 0 and returns the new id, which
     * SQLiteDatabase.insert reports as -1 on failure.
     */
    public long addAppointment(
            String title,
            String category,
            long datetime,
            String notes,
            int reminder,
            boolean isRecurring,
            String repeatType,
            int repeatInterval,
            String endsType,
            long endDate,
            int occurrences) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_CATEGORY, category);
        values.put(COL_DATETIME, datetime);
        values.put(COL_NOTES, notes);
        values.put(COL_REMINDER, reminder);
        values.put(COL_IS_RECURRING, isRecurring ? 1 : 0);
        values.put(COL_REPEAT_TYPE, repeatType);
        values.put(COL_REPEAT_INTERVAL, repeatInterval);
        values.put(COL_ENDS_TYPE, endsType);
        values.put(COL_END_DATE, endDate);
        values.put(COL_OCCURRENCES, occurrences);

        long appointmentId = db.insert(TABLE_APPOINTMENTS, null, values);

        // A recurring series is identified by the id of its first appointment
        if (isRecurring) {
            ContentValues seriesValues = new ContentValues();
            seriesValues.put(COL_SERIES_ID, appointmentId);

            // The series id is the row's own id, which exists only after the insert, so it takes a
            // second statement; non-recurring rows keep series_id 0.
            db.update(
                    TABLE_APPOINTMENTS,
                    seriesValues,
                    COL_ID + "=?",
                    new String[]{ String.valueOf(appointmentId) }
            );
        }

        db.close();
        return appointmentId;
    }

    /**
     * Overwrites every editable field but leaves completed untouched. series_id changes only when
     * a row of no series is made recurring: it then starts its own series, as in addAppointment.
     * Returns the number of rows changed, which is 0 when no row has this id.
     */
    public int updateAppointment(
            int id,
            String title,
            String category,
            long datetime,
            String notes,
            int reminder,
            boolean isRecurring,
            String repeatType,
            int repeatInterval,
            String endsType,
            long endDate,
            int occurrences) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_CATEGORY, category);
        values.put(COL_DATETIME, datetime);
        values.put(COL_NOTES, notes);
        values.put(COL_REMINDER, reminder);
        values.put(COL_IS_RECURRING, isRecurring ? 1 : 0);
        values.put(COL_REPEAT_TYPE, repeatType);
        values.put(COL_REPEAT_INTERVAL, repeatInterval);
        values.put(COL_ENDS_TYPE, endsType);
        values.put(COL_END_DATE, endDate);
        values.put(COL_OCCURRENCES, occurrences);

        int updatedRows = db.update(
                TABLE_APPOINTMENTS,
                values,
                COL_ID + "=?",
                new String[]{ String.valueOf(id) }
        );

        if (isRecurring) {
            // Copying id into series_id inside SQL avoids reading the row first; a row that
            // already has a series id is skipped, so editing a later occurrence keeps it in its
            // first row's series.
            db.execSQL(
                    "UPDATE " + TABLE_APPOINTMENTS + " SET " + COL_SERIES_ID + "=" + COL_ID
                            + " WHERE " + COL_ID + "=? AND " + COL_SERIES_ID + "=0",
                    new Object[]{ id }
            );
        }

        db.close();
        return updatedRows;
    }

    /**
     * The returned cursor holds zero or one row with every column.
     */
    public Cursor getAppointment(int id) {

        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_ID + "=?",
                new String[]{ String.valueOf(id) },
                null,
                null,
                null
        );
    }

    /**
     * Substring match on the title, for example "den" matches "Dentist"; SQLite LIKE ignores ASCII
     * case, and any % or _ typed in query acts as a wildcard.
     */
    public Cursor searchAppointments(String query) {

        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_TITLE + " LIKE ?",
                new String[]{ "%" + query + "%" },
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }

    /**
     * Every row, completed or not, earliest first.
     */
    public Cursor getAppointments() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                TABLE_APPOINTMENTS,
                null,
                null,
                null,
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }

    /**
     * Removes only this row; other rows of the same series stay.
     */
    public void deleteAppointment(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(
                TABLE_APPOINTMENTS,
                COL_ID + "=?",
                new String[]{ String.valueOf(id) }
        );

        db.close();
    }

    /**
     * The next occurrence is derived before the flag is set; calling this twice for one row
     * inserts no second copy, because createNextRecurringAppointment skips a date its series
     * already has.
     */
    public void markCompleted(int id) {
        createNextRecurringAppointment(id);

        // createNextRecurringAppointment closed the database, so it is opened again here.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues v = new ContentValues();
        v.put(COL_COMPLETED, 1);

        db.update(
                TABLE_APPOINTMENTS,
                v,
                COL_ID + "=?",
                new String[]{ String.valueOf(id) }
        );

        db.close();
    }

    /**
     * Reads the row and inserts its next occurrence with completed 0 in the same series, then
     * schedules that occurrence's reminder; it returns without writing when the row is missing or
     * not recurring, the repeat type is unknown, the end date or occurrence limit is passed, or
     * the next date already exists.
     */
    public void createNextRecurringAppointment(int completedId) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_ID + "=?",
                new String[]{ String.valueOf(completedId) },
                null,
                null,
                null
        );

        // No row with this id.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return;
        }

        // Only recurring rows produce a next occurrence.
        if (cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_RECURRING)) == 0) {
            cursor.close();
            db.close();
            return;
        }

        String title = cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE));
        String category = cursor.getString(cursor.getColumnIndexOrThrow(COL_CATEGORY));
        String notes = cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTES));
        int reminder = cursor.getInt(cursor.getColumnIndexOrThrow(COL_REMINDER));
        long oldDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DATETIME));

        String repeatType = cursor.getString(cursor.getColumnIndexOrThrow(COL_REPEAT_TYPE));
        int repeatInterval = cursor.getInt(cursor.getColumnIndexOrThrow(COL_REPEAT_INTERVAL));
        String endsType = cursor.getString(cursor.getColumnIndexOrThrow(COL_ENDS_TYPE));
        long endDate = cursor.getLong(cursor.getColumnIndexOrThrow(COL_END_DATE));
        int occurrences = cursor.getInt(cursor.getColumnIndexOrThrow(COL_OCCURRENCES));
        int seriesId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SERIES_ID));

        cursor.close();

        // Calendar uses the device time zone, so adding days keeps the wall-clock time across a
        // daylight-saving change.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(oldDateTime);

        // repeat_type must be non-null here, since a switch on a null String throws
        // NullPointerException.
        switch (repeatType) {
            // For example, interval 2 from 1 March 10:00 gives 3 March 10:00.
            case "Daily":
                calendar.add(Calendar.DAY_OF_YEAR, repeatInterval);
                break;

            case "Weekly":
                calendar.add(Calendar.WEEK_OF_YEAR, repeatInterval);
                break;

            // Calendar clamps to the month's length: 31 January plus one month gives the last day
            // of February.
            case "Monthly":
                calendar.add(Calendar.MONTH, repeatInterval);
                break;

            case "Yearly":
                calendar.add(Calendar.YEAR, repeatInterval);
                break;

            // Any other value, including a different letter case, ends the series here without a
            // new row.
            default:
                db.close();
                return;
        }

        long nextDateTime = calendar.getTimeInMillis();
        // Stops only when the next time is strictly later than end_date; a next time exactly equal
        // to end_date is still inserted.
        if ("On Date".equals(endsType)
                && nextDateTime > endDate) {
            db.close();
            return;
        }
        // The count covers every row of the series, completed or not, the first included; with
        // occurrences 3 and three rows present the count is 3, so the series stops at three rows.
        if ("After Number of Occurrences".equals(endsType)) {
            Cursor countCursor = db.rawQuery(
                    "SELECT COUNT(*) FROM appointments WHERE series_id=?",
                    new String[]{
                            String.valueOf(seriesId)
                    }
            );
            // With no count row the check is skipped and the insert goes ahead.
            if (countCursor.moveToFirst()) {
                int currentCount =
                        countCursor.getInt(0);
                if (
                        currentCount >= occurrences) {
                    countCursor.close();
                    db.close();
                    return;
                }
            }
            countCursor.close();
        }
        // Guards against a second row for the same series and exact millisecond, such as when the
        // same row is completed again.
        Cursor existing =
                db.query(
                        TABLE_APPOINTMENTS,
                        new String[]{ COL_ID },
                        COL_SERIES_ID + "=? AND " + COL_DATETIME + "=?",
                        new String[]{
                                String.valueOf(seriesId),
                                String.valueOf(nextDateTime)
                        },
                        null,
                        null,
                        null
                );
        if (existing.moveToFirst()) {
            existing.close();
            db.close();
            return;
        }
        existing.close();
        // Copies the completed row's fields, with the shifted time, completed reset to 0 and the
        // same series id.
        ContentValues v = new ContentValues();

        v.put(COL_TITLE, title);
        v.put(COL_CATEGORY, category);
        v.put(COL_DATETIME, nextDateTime);
        v.put(COL_REMINDER, reminder);
        v.put(COL_NOTES, notes);
        v.put(COL_COMPLETED, 0);

        v.put(COL_IS_RECURRING, 1);
        v.put(COL_REPEAT_TYPE, repeatType);
        v.put(COL_REPEAT_INTERVAL, repeatInterval);
        v.put(COL_ENDS_TYPE, endsType);
        v.put(COL_END_DATE, endDate);
        v.put(COL_OCCURRENCES, occurrences);
        v.put(COL_SERIES_ID, seriesId);

        long newId = db.insert(TABLE_APPOINTMENTS, null, v);

        // The new row id doubles as the alarm's request code, so this reminder is replaced or
        // cancelled by that id.
        NotificationScheduler.scheduleReminder(
                context,
                (int) newId,
                title,
                nextDateTime,
                reminder
        );

        db.close();
    }

    /**
     * Completed rows of any date, earliest first.
     */
    public Cursor getCompletedAppointments() {

        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_COMPLETED + " = 1",
                null,
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }

    /**
     * Uncompleted rows from the moment of the query onward, so an uncompleted appointment whose
     * time has passed is left out.
     */
    public Cursor getUpcomingAppointments() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_COMPLETED + " = 0 AND " + COL_DATETIME + " >= ?",
                new String[]{ String.valueOf(System.currentTimeMillis()) },
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }

    /**
     * Every row of the current local day, completed or not, over the half-open range from midnight
     * up to the next midnight.
     */
    public Cursor getTodayAppointments() {

        SQLiteDatabase db = this.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfDay = calendar.getTimeInMillis();
        // Adding a day rolls over month and year ends; on a daylight-saving day the range spans 23
        // or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long startOfNextDay = calendar.getTimeInMillis();

        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_DATETIME + " >= ? AND " + COL_DATETIME + " < ?",
                new String[]{
                        String.valueOf(startOfDay),
                        String.valueOf(startOfNextDay)
                },
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }

    /**
     * The caller supplies the half-open range: start included, next-day start excluded.
     */
    public Cursor getAppointmentsForDate(long startOfDay, long startOfNextDay) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                TABLE_APPOINTMENTS,
                null,
                COL_DATETIME + " >= ? AND " + COL_DATETIME + " < ?",
                new String[]{
                        String.valueOf(startOfDay),
                        String.valueOf(startOfNextDay)
                },
                null,
                null,
                COL_DATETIME + " ASC"
        );
    }
}
