package com.quanetro.appointmentmanager.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 2 to 9, driven from Dashboard as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointmentJobsTest {

    private final databaseHelper db = new databaseHelper(RuntimeEnvironment.getApplication());
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager)
            RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));

    private static long at(int daysFromToday, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private long add(String title, String category, long time, boolean recurring) {
        return db.addAppointment(title, category, time, "", 15, recurring,
                recurring ? "Weekly" : "", 1, "Never", 0, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the list shows, in order. */
    private static List<String> titles(Dashboard dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.recyclerAppointments);
        List<String> titles = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return titles;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    private static View row(Dashboard dashboard, String title) {
        RecyclerView list = dashboard.findViewById(R.id.recyclerAppointments);
        return list.getChildAt(titles(dashboard).indexOf(title));
    }

    /** Opens a row's menu and clicks one of its items; returns the menu. */
    private static Menu menu(Dashboard dashboard, String title, int item) {
        row(dashboard, title).findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        if (item != 0) {
            popup.getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
        }
        return menu;
    }

    private static void pickDate(View card, Calendar date) {
        card.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View card, int hour, int minute) {
        card.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void select(AddAppointment form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Cursor only(int id) {
        Cursor c = db.getAppointment(id);
        assertTrue(c.moveToFirst());
        return c;
    }

    private AddAppointment openAdd(Dashboard dashboard) {
        dashboard.findViewById(R.id.fabAddAppointment).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        return Robolectric.buildActivity(AddAppointment.class, started).setup().get();
    }

    @Test
    public void addSavesTheRowAndSchedulesItsReminder() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        AddAppointment form = openAdd(dashboard);

        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Title required", ((TextView) form.findViewById(R.id.txtTitle)).getError().toString());
        assertFalse(db.getAppointments().moveToFirst());
        assertFalse(form.isFinishing());

        ((TextView) form.findViewById(R.id.txtTitle)).setText("Dentist visit");
        ((TextView) form.findViewById(R.id.cmbCategory)).setText("Dentist");
        ((TextView) form.findViewById(R.id.txtNotes)).setText("Bring x-rays");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(form.findViewById(R.id.cardDate), tomorrow);
        pickTime(form.findViewById(R.id.cardTime), 10, 30);
        assertEquals("10:30 AM", text(form, R.id.txtTime));
        assertEquals("15 Minutes", ((Spinner) form.findViewById(R.id.spReminder)).getSelectedItem());
        form.findViewById(R.id.btnSave).performClick();

        assertTrue(form.isFinishing());
        Cursor c = only(1);
        assertEquals("Dentist visit", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals("Dentist", c.getString(c.getColumnIndexOrThrow("category")));
        assertEquals("Bring x-rays", c.getString(c.getColumnIndexOrThrow("notes")));
        long time = c.getLong(c.getColumnIndexOrThrow("datetime"));
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(time);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(time - 15 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void recurringPanelRelabelsAndSavesItsEnd() {
        AddAppointment form = Robolectric.buildActivity(AddAppointment.class).setup().get();
        View panel = form.findViewById(R.id.pnlRecurring);
        assertEquals(View.GONE, panel.getVisibility());
        ((TextView) form.findViewById(R.id.txtTitle)).setText("Yoga");
        form.findViewById(R.id.swRecurring).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        String[] labels = {"Day(s)", "Week(s)", "Month(s)", "Year(s)"};
        for (int i = 3; i >= 0; i--) {
            select(form, R.id.spRepeatType, i);
            assertEquals("Repeat Every " + labels[i], text(form, R.id.lblRepeatInterval));
        }
        select(form, R.id.spRepeatType, 1);
        ((TextView) form.findViewById(R.id.txtRepeatInterval)).setText("2");

        select(form, R.id.spEnds, 1);
        View endCard = form.findViewById(R.id.cardEndDate);
        assertEquals(View.VISIBLE, endCard.getVisibility());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        pickDate(endCard, end);
        assertFalse(text(form, R.id.txtEndDate).startsWith("Tap"));

        select(form, R.id.spEnds, 2);
        assertEquals(View.GONE, endCard.getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.txtOccurrences).getVisibility());
        ((TextView) form.findViewById(R.id.txtOccurrences)).setText("4");
        form.findViewById(R.id.btnSave).performClick();

        Cursor c = only(1);
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("is_recurring")));
        assertEquals("Weekly", c.getString(c.getColumnIndexOrThrow("repeat_type")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("repeat_interval")));
        assertEquals("After Number of Occurrences", c.getString(c.getColumnIndexOrThrow("ends_type")));
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow("occurrences")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("series_id")));
    }

    @Test
    public void editLoadsTheRowAndMovesItsAlarm() {
        int id = (int) add("Lawyer call", "Attorney", at(1, 9), false);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.chipAll).performClick();
        menu(dashboard, "Lawyer call", R.id.mnuEdit);
        AddAppointment form = Robolectric.buildActivity(AddAppointment.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertEquals("UPDATE APPOINTMENT", text(form, R.id.btnSave));
        assertEquals("Lawyer call", text(form, R.id.txtTitle));
        assertEquals("Attorney", text(form, R.id.cmbCategory));

        form.findViewById(R.id.btnSave).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        form = Robolectric.buildActivity(AddAppointment.class,
                new Intent().putExtra("APPOINTMENT_ID", id)).setup().get();
        ((TextView) form.findViewById(R.id.txtTitle)).setText("Lawyer meeting");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 3);
        pickDate(form.findViewById(R.id.cardDate), later);
        form.findViewById(R.id.btnSave).performClick();

        Cursor c = only(id);
        assertEquals("Lawyer meeting", c.getString(c.getColumnIndexOrThrow("title")));
        long time = c.getLong(c.getColumnIndexOrThrow("datetime"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(time - 15 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void editToRecurringStartsItsOwnSeries() {
        add("Physio", "Doctor", at(0, 23), false);
        int id = (int) add("Gym", "Personal", at(0, 22), false);
        AddAppointment form = Robolectric.buildActivity(AddAppointment.class,
                new Intent().putExtra("APPOINTMENT_ID", id)).setup().get();
        form.findViewById(R.id.swRecurring).performClick();
        select(form, R.id.spEnds, 2);
        ((TextView) form.findViewById(R.id.txtOccurrences)).setText("2");
        form.findViewById(R.id.btnSave).performClick();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        menu(dashboard, "Gym", R.id.mnuComplete);

        Cursor next = only(3);
        assertEquals(at(1, 22), next.getLong(next.getColumnIndexOrThrow("datetime")));
        assertEquals(id, next.getInt(next.getColumnIndexOrThrow("series_id")));
    }

    @Test
    public void completeFadesTheRowAndQueuesTheNextOccurrence() {
        add("Standup", "Meeting", at(0, 23), true);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        menu(dashboard, "Standup", R.id.mnuComplete);

        assertEquals(Arrays.asList("Standup", "Standup"), titles(dashboard));
        View done = row(dashboard, "Standup");
        assertEquals(0.5f, done.getAlpha(), 0);
        assertTrue((((TextView) done.findViewById(R.id.txtTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        Menu menu = menu(dashboard, "Standup", 0);
        assertFalse(menu.findItem(R.id.mnuComplete).isEnabled());
        assertEquals("Completed", menu.findItem(R.id.mnuComplete).getTitle().toString());

        Cursor next = only(2);
        assertEquals(at(7, 23), next.getLong(next.getColumnIndexOrThrow("datetime")));
        assertEquals(0, next.getInt(next.getColumnIndexOrThrow("completed")));
        assertEquals(at(7, 23) - 15 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheRow() {
        add("Haircut", "Personal", at(0, 23), false);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();

        menu(dashboard, "Haircut", R.id.mnuDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Haircut"), titles(dashboard));

        menu(dashboard, "Haircut", R.id.mnuDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new ArrayList<String>(), titles(dashboard));
        assertFalse(db.getAppointments().moveToFirst());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.txtEmpty).getVisibility());
    }

    @Test
    public void filterChipsPickTheirRows() {
        add("Early today", "Other", at(0, 0), false);
        add("Tomorrow", "Other", at(1, 9), false);
        db.markCompleted((int) add("Last week", "Other", at(-7, 9), false));
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertEquals(Arrays.asList("Early today"), titles(dashboard));

        dashboard.findViewById(R.id.chipAll).performClick();
        assertEquals(Arrays.asList("Last week", "Early today", "Tomorrow"), titles(dashboard));
        dashboard.findViewById(R.id.chipUpcoming).performClick();
        assertEquals(Arrays.asList("Tomorrow"), titles(dashboard));
        dashboard.findViewById(R.id.chipCompleted).performClick();
        assertEquals(Arrays.asList("Last week"), titles(dashboard));
        dashboard.findViewById(R.id.chipToday).performClick();
        assertEquals(Arrays.asList("Early today"), titles(dashboard));
    }

    /** The day cell of the calendar stand-in that shows this day of the shown month. */
    private static TextView dayCell(View view, String day) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(day)
                && ((TextView) view).hasOnClickListeners()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView cell = dayCell(((android.view.ViewGroup) view).getChildAt(i), day);
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean shows(TextView cell, int color) {
        cell.measure(0, 0);
        cell.layout(0, 0, cell.getMeasuredWidth(), cell.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void calendarDayListsThatDayAndShowsCategoryDots() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar second = (Calendar) first.clone();
        second.set(Calendar.DAY_OF_MONTH, 2);
        add("Checkup", "Doctor", first.getTimeInMillis(), false);
        add("Review", "Meeting", second.getTimeInMillis(), false);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        MaterialCalendarView calendar = dashboard.findViewById(R.id.calendarView);

        assertTrue(shows(dayCell(calendar, "1"), 0xFFC62828));
        assertTrue(shows(dayCell(calendar, "2"), 0xFF1565C0));
        assertFalse(shows(dayCell(calendar, "2"), 0xFFC62828));
        assertFalse(shows(dayCell(calendar, "3"), 0xFF1565C0));

        dayCell(calendar, "2").performClick();
        assertEquals(Arrays.asList("Review"), titles(dashboard));
        dayCell(calendar, "3").performClick();
        assertEquals(new ArrayList<String>(), titles(dashboard));
    }

    @Test
    public void searchFiltersByTitleAndCloseOrBackShowsAll() {
        add("Dentist", "Dentist", at(2, 9), false);
        add("Doctor", "Doctor", at(3, 9), false);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ImageButton button = dashboard.findViewById(R.id.btnSearch);
        SearchView search = dashboard.findViewById(R.id.searchView);

        button.performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(R.drawable.outline_close_small_24, shadowOf(button.getDrawable()).getCreatedFromResId());
        search.setQuery("dent", false);
        assertEquals(Arrays.asList("Dentist"), titles(dashboard));
        search.setQuery("  ", false);
        assertEquals(Arrays.asList("Dentist", "Doctor"), titles(dashboard));
        search.setQuery("doc", false);
        button.performClick();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(R.drawable.outline_search_24, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Dentist", "Doctor"), titles(dashboard));

        button.performClick();
        search.setQuery("doc", false);
        assertEquals(Arrays.asList("Doctor"), titles(dashboard));
        dashboard.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(Arrays.asList("Dentist", "Doctor"), titles(dashboard));
    }
}
