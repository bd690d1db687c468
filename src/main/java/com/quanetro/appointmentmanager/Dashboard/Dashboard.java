/*
 * Main screen that shows appointments from databaseHelper in a RecyclerView and marks days that
 * have appointments with colored calendar decorators. The list can be filled by the filter chips,
 * by a search box or by the calendar's selected day. Every list query returns a Cursor that goes
 * through loadFromCursor, which refills the one ArrayList shared with AppointmentAdapter, closes
 * the cursor and switches the empty state. refreshCalendarDots reads all appointments separately
 * and rebuilds the decorators from scratch. On create and on each resume the screen returns to
 * today's date with the Today chip checked; it also sends the user to the exact-alarm and
 * notification permission prompts and offers an in-app update flow.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.Dashboard.model.Appointment;
import com.quanetro.appointmentmanager.Dashboard.notifications.NotificationHelper;
import com.quanetro.appointmentmanager.Dashboard.updates.UpdateChecker;
import com.quanetro.appointmentmanager.Dashboard.updates.UpdateDialog;
import com.quanetro.appointmentmanager.Dashboard.updates.UpdateDownloader;
import com.quanetro.appointmentmanager.Dashboard.updates.UpdateInfo;
import com.quanetro.appointmentmanager.Dashboard.updates.UpdateInstaller;
import com.quanetro.appointmentmanager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class Dashboard extends AppCompatActivity {

    private TextView txtEmpty;
    private RecyclerView recyclerAppointments;
    private TextView txtToday;
    private ImageView imgEmpty;
    private MaterialCalendarView calendarView;
    private ChipGroup filterGroup;
    private Chip chipToday,
            chipUpcoming,
            chipAll,
            chipCompleted;

    private ImageButton btnSettings,
            btnUpdate;
    private ImageButton btnSearch;
    private SearchView searchView;


    /**
     * Shared by reference with the adapter. Only loadFromCursor changes it, and that is always
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Appointment> appointmentList;

    private AppointmentAdapter adapter;

    private databaseHelper db;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The result callback is empty, so a denial changes nothing on this
     * screen.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, which is why the header pads itself by the status
        // bar inset below.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_dashboard);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.headerLayout),
                (v, insets) -> {

                    // Only the status bar's top inset is used, as top padding, and the other
                    // paddings are kept. The insets are returned unconsumed so other views still
                    // receive them.
                    Insets systemBars =
                            insets.getInsets(
                                    WindowInsetsCompat.Type.statusBars()
                            );

                    v.setPadding(
                            v.getPaddingLeft(),
                            systemBars.top,
                            v.getPaddingRight(),
                            v.getPaddingBottom()
                    );

                    return insets;
                }
        );

        applyDashboardTheme();

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(
                        Context.ALARM_SERVICE
                );

        // canScheduleExactAlarms exists from API 31. While the permission is missing, every
        // creation of this screen opens the system page for this package again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (!alarmManager.canScheduleExactAlarms()) {

                Intent intent =
                        new Intent(
                                android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        );

                intent.setData(
                        Uri.parse(
                                "package:"
                                        + getPackageName()
                        )
                );

                startActivity(intent);
            }
        }

        NotificationHelper.createNotificationChannel(this);
        requestNotificationPermission();

        FloatingActionButton fab = findViewById(R.id.fabAddAppointment);
        fab.setOnClickListener(v -> {

            Intent intent =
                    new Intent(Dashboard.this, AddAppointment.class);

            startActivity(intent);

        });

        recyclerAppointments = findViewById(R.id.recyclerAppointments);
        recyclerAppointments.setLayoutManager(new LinearLayoutManager(this));
        btnSearch = findViewById(R.id.btnSearch);
        searchView = findViewById(R.id.searchView);

        calendarView = findViewById(R.id.calendarView);
        txtToday = findViewById(R.id.txtToday);
        txtEmpty = findViewById(R.id.txtEmpty);

        filterGroup =
                findViewById(R.id.filterGroup);

        imgEmpty =
                findViewById(R.id.imgEmpty);

        btnSettings =
                findViewById(R.id.btnSettings);

        chipAll =
                findViewById(R.id.chipAll);

        chipToday =
                findViewById(R.id.chipToday);

        chipUpcoming =
                findViewById(R.id.chipUpcoming);

        chipCompleted =
                findViewById(R.id.chipCompleted);

        btnUpdate =
                findViewById(R.id.btnUpdate);


        appointmentList = new ArrayList<>();

        adapter = new AppointmentAdapter(this, appointmentList);

        recyclerAppointments.setAdapter(adapter);

        db = new databaseHelper(this);

        // Toggles the search box. Closing it clears the query without submitting, hides it,
        // restores the search icon and shows the full unfiltered list.
        btnSearch.setOnClickListener(v -> {

            if (searchView.getVisibility() == View.GONE) {

                searchView.setVisibility(View.VISIBLE);

                // setIconified(false) expands the SearchView so its text field is open at once.
                searchView.setIconified(false);

                searchView.requestFocus();

                btnSearch.setImageResource(
                        R.drawable.outline_close_small_24
                );

            } else {

                searchView.setQuery("", false);
                searchView.clearFocus();

                searchView.setVisibility(View.GONE);

                btnSearch.setImageResource(
                        R.drawable.outline_search_24
                );

                loadAppointments();
            }

        });

        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Whitespace-only input counts as empty and restores the full list.
                        // Otherwise the trimmed text goes to the database search on every change,
                        // so results update while typing.
                        if (newText.trim().isEmpty()) {

                            loadAppointments();

                        } else {

                            searchAppointments(newText.trim());
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // false leaves submit to the SearchView's default handling; the search has
                        // already run while typing.
                        return false;
                    }

                }
        );

        // Returning false lets the SearchView also run its default close behavior after this
        // listener.
        searchView.setOnCloseListener(() -> {

            searchView.setVisibility(View.GONE);

            btnSearch.setImageResource(
                    R.drawable.outline_search_24
            );

            loadAppointments();

            return false;
        });
        // Update flow: run the check, and if an update is found show a dialog. Its confirm action
        // downloads the APK from info's URL and then installs it.
        btnUpdate.setOnClickListener(v -> {

            UpdateChecker.check(
                    Dashboard.this,
                    new UpdateChecker.UpdateListener() {

                        @Override
                        public void onUpdateAvailable(
                                UpdateInfo info) {

                            // The check callbacks go through runOnUiThread before they show the
                            // dialog or toasts.
                            runOnUiThread(() -> {

                                UpdateDialog.show(
                                        Dashboard.this,
                                        info,
                                        () -> {

                                            UpdateDownloader.download(
                                                    Dashboard.this,
                                                    info.getApkUrl(),
                                                    new UpdateDownloader.DownloadListener() {

                                                        @Override
                                                        public void onComplete(
                                                                File file) {

                                                            // Without permission to install packages, the user
                                                            // is sent to this app's unknown-sources setting and
                                                            // the downloaded file is not installed. Tapping
                                                            // Update again repeats both the check and the
                                                            // download.
                                                            if (!getPackageManager()
                                                                    .canRequestPackageInstalls()) {

                                                                Intent intent =
                                                                        new Intent(
                                                                                android.provider.Settings
                                                                                        .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                                                Uri.parse(
                                                                                        "package:"
                                                                                                + getPackageName()
                                                                                )
                                                                        );

                                                                startActivity(intent);

                                                                Toast.makeText(
                                                                        Dashboard.this,
                                                                        "Enable 'Allow from this source' and then tap Update again.",
                                                                        Toast.LENGTH_LONG
                                                                ).show();

                                                                return;
                                                            }

                                                            UpdateInstaller.install(
                                                                    Dashboard.this,
                                                                    file
                                                            );

                                                        }

                                                        @Override
                                                        public void onError(
                                                                Exception e) {

                                                            Toast.makeText(
                                                                    Dashboard.this,
                                                                    e.getMessage(),
                                                                    Toast.LENGTH_LONG
                                                            ).show();
                                                        }
                                                    }
                                            );

                                        }
                                );

                            });

                        }

                        @Override
                        public void onNoUpdate() {

                            runOnUiThread(() ->
                                    Toast.makeText(
                                            Dashboard.this,
                                            "App is up to date.",
                                            Toast.LENGTH_SHORT
                                    ).show()
                            );

                        }

                        @Override
                        public void onError(
                                Exception e) {

                            runOnUiThread(() ->
                                    Toast.makeText(
                                            Dashboard.this,
                                            e.getMessage(),
                                            Toast.LENGTH_LONG
                                    ).show()
                            );

                        }

                    }

            );

        });


        // Each chip reloads the list from its own query; none of them changes the calendar
        // selection or the dots.
        chipAll.setOnClickListener(v -> loadAppointments());

        chipToday.setOnClickListener(v -> loadTodayAppointments());

        chipUpcoming.setOnClickListener(v -> loadUpcomingAppointments());

        chipCompleted.setOnClickListener(v -> loadCompletedAppointments());

        calendarView.setSelectedDate(CalendarDay.today());

        updateHeader(CalendarDay.today());

        // The picked day is turned into local midnight. CalendarDay months start at 1 and Calendar
        // months at 0, so a CalendarDay month of 3 becomes index 2.
        calendarView.setOnDateChangedListener(
                (widget, date, selected) -> {

                    updateHeader(date);

                    Calendar calendar =
                            Calendar.getInstance();

                    calendar.set(
                            date.getYear(),
                            date.getMonth() - 1,
                            date.getDay(),
                            0,
                            0,
                            0
                    );

                    // set(year, month, day, hour, minute, second) keeps the milliseconds from
                    // getInstance, so they are cleared separately.
                    calendar.set(Calendar.MILLISECOND, 0);

                    loadAppointmentsForDate(
                            calendar.getTimeInMillis()
                    );
                }
        );

        btnSettings.setOnClickListener(v -> {

            Intent intent =
                    new Intent(
                            Dashboard.this,
                            Settings.class
                    );

            startActivity(intent);

        });

        // setChecked only marks the chip and does not fire its click listener. The list is loaded
        // by the date-range query below, not by getTodayAppointments.
        chipToday.setChecked(true);

        Calendar today = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        loadAppointmentsForDate(today.getTimeInMillis());

        calendarView.setSelectedDate(CalendarDay.today());
        refreshCalendarDots();




    }

    /**
     * onResume also runs right after onCreate, so on first start today's list loads twice. When
     * the user returns from the add/edit or settings screen, any chip choice, search results or
     * picked day are replaced by today's list and the dots are rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();

        chipToday.setChecked(true);

        Calendar today = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        loadAppointmentsForDate(today.getTimeInMillis());

        calendarView.setSelectedDate(CalendarDay.today());
        refreshCalendarDots();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open search, restoring the full list and the dots. It leaves the
        // screen only when search is already hidden.
        if (searchView.getVisibility() == View.VISIBLE) {

            searchView.setQuery("", false);
            searchView.clearFocus();

            searchView.setVisibility(View.GONE);

            btnSearch.setImageResource(
                    R.drawable.outline_search_24
            );

            loadAppointments();

            refreshCalendarDots();

        } else {

            super.onBackPressed();

        }
    }

    /**
     * Views are looked up into locals because this runs in onCreate before the fields are
     * assigned. Any theme value other than exactly "Dark" gets the light palette; the calendar
     * card and view are white in both.
     */
    private void applyDashboardTheme() {

        ConstraintLayout mainLayout =
                findViewById(R.id.main);

        LinearLayout headerLayout =
                findViewById(R.id.headerLayout);

        TextView txtToday =
                findViewById(R.id.txtToday);

        ImageView imgEmpty =
                findViewById(R.id.imgEmpty);

        TextView txtEmpty =
                findViewById(R.id.txtEmpty);

        CardView calendarCard =
                findViewById(R.id.calendarCard);

        MaterialCalendarView calendarView =
                findViewById(R.id.calendarView);

        SettingsManager settingsManager =
                new SettingsManager(this);

        String theme = settingsManager.getTheme();

        if (theme.equals("Dark")) {

            mainLayout.setBackgroundColor(
                    Color.parseColor("#1E1E1E")
            );

            headerLayout.setBackgroundColor(
                    Color.parseColor("#07295F")
            );

            getWindow().setStatusBarColor(
                    Color.parseColor("#07295F")
            );

            calendarCard.setCardBackgroundColor(
                    Color.WHITE
            );

            calendarView.setBackgroundColor(
                    Color.WHITE
            );

            txtToday.setTextColor(Color.WHITE);

            txtEmpty.setTextColor(Color.WHITE);

            imgEmpty.setColorFilter(Color.WHITE);

        } else {

            mainLayout.setBackgroundColor(
                    Color.parseColor("#F5F7FA")
            );

            headerLayout.setBackgroundColor(
                    Color.parseColor("#1565C0")
            );

            getWindow().setStatusBarColor(
                    Color.parseColor("#1565C0")
            );

            calendarCard.setCardBackgroundColor(
                    Color.WHITE
            );

            calendarView.setBackgroundColor(
                    Color.WHITE
            );

            txtToday.setTextColor(
                    Color.parseColor("#444444")
            );

            txtEmpty.setTextColor(
                    Color.parseColor("#777777")
            );

            imgEmpty.setColorFilter(
                    Color.parseColor("#BDBDBD")
            );

        }
    }

    private void requestNotificationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {

                notificationPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                );
            }
        }
    }

    /**
     * Shows the month name and year of the given day; the month is shifted down by one for
     * Calendar, and the time of day left on the Calendar does not affect this format.
     */
    private void updateHeader(
            CalendarDay date
    ) {

        Calendar calendar =
                Calendar.getInstance();

        calendar.set(
                date.getYear(),
                date.getMonth() - 1,
                date.getDay()
        );

        SimpleDateFormat format =
                new SimpleDateFormat(
                        "MMMM yyyy",
                        Locale.getDefault()
                );

        txtToday.setText(
                format.format(
                        calendar.getTime()
                )
        );
    }

    /**
     * Single path for filling the list: it clears it, maps each row by column name, closes the
     * cursor, notifies the adapter and updates the empty state. getColumnIndexOrThrow throws
     * IllegalArgumentException if the query lacks a column.
     */
    private void loadFromCursor(Cursor cursor) {

        appointmentList.clear();

        while (cursor.moveToNext()) {

            Appointment a =
                    new Appointment();

            a.setId(cursor.getInt(
                    cursor.getColumnIndexOrThrow("id")));

            a.setTitle(cursor.getString(
                    cursor.getColumnIndexOrThrow("title")));

            a.setCategory(cursor.getString(
                    cursor.getColumnIndexOrThrow("category")));

            a.setDateTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("datetime")));

            a.setNotes(cursor.getString(
                    cursor.getColumnIndexOrThrow("notes")));

            a.setReminderMinutes(cursor.getInt(
                    cursor.getColumnIndexOrThrow("reminder")));

            // completed is stored as an integer; only 1 maps to true, so 0 or any other value
            // reads as not completed.
            a.setCompleted(cursor.getInt(
                    cursor.getColumnIndexOrThrow("completed")) == 1);

            appointmentList.add(a);
        }

        cursor.close();

        adapter.notifyDataSetChanged();

        // With zero rows, such as after picking a day with no appointments, the empty image and
        // text replace the list.
        if (appointmentList.isEmpty()) {

            imgEmpty.setVisibility(View.VISIBLE);
            txtEmpty.setVisibility(View.VISIBLE);
            recyclerAppointments.setVisibility(View.GONE);

        } else {

            imgEmpty.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.GONE);
            recyclerAppointments.setVisibility(View.VISIBLE);
        }
    }

    private void loadAppointments() {

        loadFromCursor(
                db.getAppointments()
        );
    }

    private void searchAppointments(String keyword) {

        loadFromCursor(
                db.searchAppointments(keyword)
        );
    }

    /**
     * Public entry used by AppointmentAdapter after a complete or delete. It reloads every
     * appointment rather than the current chip, search or day, and then rebuilds the dots.
     */
    public void refreshAppointments() {

        loadAppointments();
        refreshCalendarDots();
    }

    /**
     * db.getTodayAppointments serves only the Today chip; startup and resume use the date-range
     * query instead.
     */
    private void loadTodayAppointments() {

        loadFromCursor(
                db.getTodayAppointments()
        );
    }

    private void loadUpcomingAppointments() {

        loadFromCursor(
                db.getUpcomingAppointments()
        );
    }

    private void loadCompletedAppointments() {

        loadFromCursor(
                db.getCompletedAppointments()
        );
    }

    /**
     * Any moment within a day gives the same range. For a timestamp at 14:30, the start is that
     * day's 00:00 and the end is the next day's 00:00.
     */
    private void loadAppointmentsForDate(
            long dateTimestamp
    ) {

        Calendar start =
                Calendar.getInstance();

        start.setTimeInMillis(dateTimestamp);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        long startMillis =
                start.getTimeInMillis();

        // Adding one calendar day instead of 24 hours in milliseconds keeps the end at midnight
        // across a daylight-saving change.
        start.add(
                Calendar.DATE,
                1
        );

        long endMillis =
                start.getTimeInMillis();

        loadFromCursor(
                db.getAppointmentsForDate(
                        startMillis,
                        endMillis
                )
        );
    }

    /**
     * Rebuilds the day markers from all appointments, whatever the list is currently showing.
     */
    private void refreshCalendarDots() {

        // The sets remove duplicate days, so three meetings on one day give one work entry. A day
        // with appointments in two groups appears in both sets.
        HashSet<CalendarDay> workDates =
                new HashSet<>();

        HashSet<CalendarDay> personalDates =
                new HashSet<>();

        HashSet<CalendarDay> medicalDates =
                new HashSet<>();

        HashSet<CalendarDay> birthdayDates =
                new HashSet<>();

        HashSet<CalendarDay> otherDates =
                new HashSet<>();

        // Reuses the full-list query. This cursor is closed here after the scan, not by
        // loadFromCursor.
        Cursor cursor =
                db.getAppointments();

        while (cursor.moveToNext()) {

            long datetime =
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    "datetime"
                            )
                    );

            String category =
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "category"
                            )
                    );

            Calendar calendar =
                    Calendar.getInstance();

            calendar.setTimeInMillis(
                    datetime
            );

            // Converts the timestamp to a local calendar day; Calendar.MONTH starts at 0, so 1 is
            // added for CalendarDay.
            CalendarDay day =
                    CalendarDay.from(
                            calendar.get(
                                    Calendar.YEAR
                            ),
                            calendar.get(
                                    Calendar.MONTH
                            ) + 1,
                            calendar.get(
                                    Calendar.DAY_OF_MONTH
                            )
                    );

            if (category == null) {
                category = "";
            }

            // These groups differ from the adapter's icon names. "work" and "meeting" share a set,
            // as do "medical" and "doctor"; "personal" and "birthday" each have one. Anything
            // else, such as "dentist", "school" or a null category, goes to otherDates.
            switch (category.toLowerCase()) {

                case "work":
                case "meeting":

                    workDates.add(day);

                    break;

                case "personal":

                    personalDates.add(day);

                    break;

                case "medical":
                case "doctor":

                    medicalDates.add(day);

                    break;

                case "birthday":

                    birthdayDates.add(day);

                    break;

                default:

                    otherDates.add(day);

                    break;
            }
        }

        cursor.close();

        // Old decorators are removed first; otherwise each refresh would stack new ones on the
        // earlier sets and keep dots for changed or deleted appointments.
        calendarView.removeDecorators();

        // Each group gets one EventDecorator, given its day set and an opaque ARGB color.
        calendarView.addDecorator(
                new EventDecorator(
                        workDates,
                        0xFF1565C0
                )
        );

        calendarView.addDecorator(
                new EventDecorator(
                        personalDates,
                        0xFF2E7D32
                )
        );

        calendarView.addDecorator(
                new EventDecorator(
                        medicalDates,
                        0xFFC62828
                )
        );

        calendarView.addDecorator(
                new EventDecorator(
                        birthdayDates,
                        0xFF8E24AA
                )
        );

        calendarView.addDecorator(
                new EventDecorator(
                        otherDates,
                        0xFFEF6C00
                )
        );

    }
}
