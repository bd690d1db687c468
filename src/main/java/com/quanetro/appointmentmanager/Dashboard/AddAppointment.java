/*
 * Screen for creating a new appointment or editing a stored one. It saves the appointment through
 * databaseHelper and schedules its reminder with NotificationScheduler. onCreate finds and themes
 * the views, fills the pick lists, wires the listeners, shows the current date and time, and
 * applies the default reminder. When an APPOINTMENT_ID extra is present, it then loads that row
 * over those defaults. The date and time pickers and loadAppointment change the two Calendar
 * fields, and saveAppointment reads them. Saving checks the title, gathers every field, inserts or
 * updates the row, re-schedules the reminder and closes the screen.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quanetro.appointmentmanager.R;
import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.Dashboard.notifications.NotificationScheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddAppointment extends AppCompatActivity {

    /**
     * Created once in onCreate and used by both loadAppointment and saveAppointment.
     */
    private databaseHelper db;
    /**
     * -1 means a new appointment. Any other value is the row id from the launching intent, and it
     * switches saving from insert to update.
     */
    private int appointmentId = -1;
    /**
     * The single source for the appointment's date and time. The pickers change parts of it,
     * loadAppointment replaces it, and saveAppointment stores its milliseconds.
     */
    private Calendar appointmentDateTime;
    private Spinner spRepeatType;
    private Spinner spEnds;
    private TextView lblRepeatInterval;
    private TextView txtEndDate;
    private MaterialCardView cardEndDate;
    private TextInputEditText txtOccurrences;
    /**
     * Starts at the current moment. The end-date picker overwrites only its year, month and day.
     * It is saved only when the ends choice is "On Date".
     */
    private Calendar recurrenceEndDate = Calendar.getInstance();

    private TextInputEditText txtTitle;
    private AutoCompleteTextView cmbCategory;
    private TextInputEditText txtNotes;
    private Spinner spReminder;
    private TextView txtDate;
    private TextView txtTime;
    private MaterialButton btnSave;
    private MaterialCardView cardDate;
    private MaterialCardView cardTime;

    // Recurring Appointment Views
    private SwitchMaterial swRecurring;
    private LinearLayout pnlRecurring;
    private TextInputEditText txtRepeatInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_appointment);

        // Only the top inset is applied, so the content starts below the status bar. The sides and
        // bottom get no padding from the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.addRoot),
                (v, insets) -> {
                    Insets systemBars =
                            insets.getInsets(
                                    WindowInsetsCompat.Type.systemBars());

                    v.setPadding(
                            0,
                            systemBars.top,
                            0,
                            0);

                    return insets;
                });

        getWindow().setStatusBarColor(
                getColor(R.color.blue));

        // Must exist before loadAppointment runs further down.
        db = new databaseHelper(this);

        // Starts at the moment the screen opens, seconds included, until the time picker or a
        // loaded row replaces it.
        appointmentDateTime = Calendar.getInstance();

        // ================= FIND VIEWS =================

        txtTitle = findViewById(R.id.txtTitle);
        txtNotes = findViewById(R.id.txtNotes);

        cmbCategory = findViewById(R.id.cmbCategory);

        txtDate = findViewById(R.id.txtDate);
        txtTime = findViewById(R.id.txtTime);

        cardDate = findViewById(R.id.cardDate);
        cardTime = findViewById(R.id.cardTime);

        spReminder = findViewById(R.id.spReminder);

        swRecurring = findViewById(R.id.swRecurring);

        pnlRecurring = findViewById(R.id.pnlRecurring);

        spRepeatType = findViewById(R.id.spRepeatType);
        spEnds = findViewById(R.id.spEnds);

        lblRepeatInterval = findViewById(R.id.lblRepeatInterval);

        txtRepeatInterval = findViewById(R.id.txtRepeatInterval);

        txtOccurrences = findViewById(R.id.txtOccurrences);

        txtEndDate = findViewById(R.id.txtEndDate);
        cardEndDate = findViewById(R.id.cardEndDate);

        btnSave = findViewById(R.id.btnSave);

        // Runs after every view is found, because it recolours the fields and reaches their parent
        // layouts.
        applyAddAppointmentTheme();

        // ================= LOAD SPINNERS =================

        loadCategoryList();

        // The reminder list must be attached before loadDefaultReminder or loadAppointment selects
        // a position in it.
        loadReminderList();
        loadRepeatTypes();
        loadEndsList();

        // ================= RECURRING TOGGLE =================

        swRecurring.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch on only reveals the panel. The fields keep whatever they last
            // held.
            pnlRecurring.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            // Clear all recurring fields when turned off
            if (!isChecked) {
                // Returns the panel to its starting state, with Daily, Never and an interval of 1.
                // That interval matches the fallback saveAppointment uses for unreadable input.
                spRepeatType.setSelection(0);
                spEnds.setSelection(0);

                txtRepeatInterval.setText("1");
                txtOccurrences.setText("");

                // Only the label is reset. recurrenceEndDate keeps the last picked date, so the
                // picker reopens on it.
                txtEndDate.setText("Tap to select end date");
                cardEndDate.setVisibility(View.GONE);

                txtOccurrences.setVisibility(View.GONE);
            }
        });

        // ================= ENDS LOGIC =================

        spEnds.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {

                        // Both optional inputs are hidden first, so at most one shows. Position 0
                        // ("Never") leaves both hidden.
                        cardEndDate.setVisibility(View.GONE);
                        txtOccurrences.setVisibility(View.GONE);

                        switch (position) {

                            // Position 1 is "On Date" in the list order set by loadEndsList.
                            case 1:
                                cardEndDate.setVisibility(View.VISIBLE);
                                break;

                            // Position 2 is "After Number of Occurrences". Setting the selection
                            // from loadAppointment also triggers this, so a loaded row shows its
                            // matching field.
                            case 2:
                                txtOccurrences.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // ================= REPEAT TYPE LOGIC =================

        spRepeatType.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {

                        // Changes only the label text. The saved repeat type comes from the
                        // spinner's selected item, not from this label. Positions follow the order
                        // in loadRepeatTypes.
                        switch (position) {

                            case 0:
                                lblRepeatInterval.setText("Repeat Every Day(s)");
                                break;

                            case 1:
                                lblRepeatInterval.setText("Repeat Every Week(s)");
                                break;

                            case 2:
                                lblRepeatInterval.setText("Repeat Every Month(s)");
                                break;

                            case 3:
                                lblRepeatInterval.setText("Repeat Every Year(s)");
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // ================= END DATE PICKER =================

        cardEndDate.setOnClickListener(v -> showEndDatePicker());

        // Shows the initial date and time before any row is loaded. loadAppointment calls this
        // again once it has replaced appointmentDateTime.
        updateDateTimeDisplay();

        // Runs before loadAppointment, so an edited appointment's own reminder overrides the
        // settings default.
        loadDefaultReminder();

        appointmentId =
                getIntent().getIntExtra(
                        "APPOINTMENT_ID",
                        -1);

        // Edit mode fills the form from the stored row and relabels the button. Saving then
        // updates that row instead of inserting a new one.
        if (appointmentId != -1) {

            loadAppointment();

            btnSave.setText("UPDATE APPOINTMENT");
        }

        // ================= DATE PICKER =================

        cardDate.setOnClickListener(v -> showDatePicker());

        // ================= TIME PICKER =================

        cardTime.setOnClickListener(v -> showTimePicker());

        // ================= SAVE =================

        btnSave.setOnClickListener(v -> saveAppointment());
    }

    /**
     * In dark mode, the page and header are darkened, but every input box is forced to white with
     * black text and hints so the fields stay readable. Light mode changes only the page and
     * header backgrounds.
     */
    private void applyAddAppointmentTheme() {

        SettingsManager settingsManager =
                new SettingsManager(this);

        boolean darkMode =
                settingsManager.getTheme().equals("Dark");

        ScrollView scrollView = findViewById(R.id.addAppt);

        LinearLayout headerLayout = findViewById(R.id.headerLayout);

        // Assumes each field sits exactly two levels below its TextInputLayout in the layout. Any
        // other nesting makes this cast throw when the screen opens.
        TextInputLayout layoutTitle =
                (TextInputLayout)
                        txtTitle.getParent().getParent();

        TextInputLayout layoutNotes =
                (TextInputLayout)
                        txtNotes.getParent().getParent();

        TextInputLayout layoutRepeatInterval =
                (TextInputLayout)
                        txtRepeatInterval.getParent().getParent();

        TextInputLayout layoutOccurrences =
                (TextInputLayout)
                        txtOccurrences.getParent().getParent();

        TextInputLayout layoutCategory =
                (TextInputLayout)
                        cmbCategory.getParent().getParent();

        if (darkMode) {

            scrollView.setBackgroundColor(Color.parseColor("#1E1E1E"));

            headerLayout.setBackgroundColor(Color.parseColor("#07295F"));

            cardDate.setCardBackgroundColor(Color.WHITE);
            cardTime.setCardBackgroundColor(Color.WHITE);
            cardEndDate.setCardBackgroundColor(Color.WHITE);

            layoutTitle.setBoxBackgroundColor(Color.WHITE);
            layoutNotes.setBoxBackgroundColor(Color.WHITE);
            layoutRepeatInterval.setBoxBackgroundColor(Color.WHITE);
            layoutOccurrences.setBoxBackgroundColor(Color.WHITE);
            layoutCategory.setBoxBackgroundColor(Color.WHITE);

            layoutTitle.setDefaultHintTextColor(
                    ColorStateList.valueOf(Color.BLACK));

            layoutNotes.setDefaultHintTextColor(
                    ColorStateList.valueOf(Color.BLACK));

            layoutRepeatInterval.setDefaultHintTextColor(
                    ColorStateList.valueOf(Color.BLACK));

            layoutOccurrences.setDefaultHintTextColor(
                    ColorStateList.valueOf(Color.BLACK));

            layoutCategory.setDefaultHintTextColor(
                    ColorStateList.valueOf(Color.BLACK));

            txtTitle.setTextColor(Color.BLACK);
            txtNotes.setTextColor(Color.BLACK);
            txtRepeatInterval.setTextColor(Color.BLACK);
            txtOccurrences.setTextColor(Color.BLACK);

            txtTitle.setHintTextColor(Color.BLACK);
            txtNotes.setHintTextColor(Color.BLACK);
            txtRepeatInterval.setHintTextColor(Color.BLACK);
            txtOccurrences.setHintTextColor(Color.BLACK);

            cmbCategory.setBackgroundColor(Color.WHITE);
            cmbCategory.setTextColor(Color.BLACK);
            cmbCategory.setHintTextColor(Color.BLACK);

            cmbCategory.setDropDownBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));

            spReminder.setBackgroundColor(Color.WHITE);
            spRepeatType.setBackgroundColor(Color.WHITE);
            spEnds.setBackgroundColor(Color.WHITE);

            spReminder.setPopupBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));

            spRepeatType.setPopupBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));

            spEnds.setPopupBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));

        } else {

            headerLayout.setBackgroundColor(Color.parseColor("#1565C0"));

            scrollView.setBackgroundColor(Color.parseColor("#F5F7FA"));
        }
    }

    private void showEndDatePicker() {

        // The dialog opens on recurrenceEndDate. Choosing a day changes only the year, month and
        // day, leaving that Calendar's time of day unchanged.
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {

                    recurrenceEndDate.set(Calendar.YEAR, year);
                    recurrenceEndDate.set(Calendar.MONTH, month);
                    recurrenceEndDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat(
                                    "EEEE, MMM dd, yyyy",
                                    Locale.getDefault());

                    txtEndDate.setText(
                            dateFormat.format(
                                    recurrenceEndDate.getTime()));
                },
                recurrenceEndDate.get(Calendar.YEAR),
                recurrenceEndDate.get(Calendar.MONTH),
                recurrenceEndDate.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    // =========================================================
    // LOAD REPEAT TYPES
    // =========================================================

    private void loadRepeatTypes() {

        // The order must match the position switch in the repeat-type listener and in
        // loadAppointment. The selected label is itself the stored repeat_type value, so renaming
        // an entry stops existing rows from reselecting it.
        String[] repeatTypes = {

                "Daily",
                "Weekly",
                "Monthly",
                "Yearly"
        };

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        repeatTypes);

        adapter.setDropDownViewResource(
                R.layout.spinner_dropdown_item);

        spRepeatType.setAdapter(adapter);
    }

    // =========================================================
    // LOAD ENDS LIST
    // =========================================================

    private void loadEndsList() {

        // As with repeat types, these labels are stored as ends_type. Positions 0–2 are what the
        // ends listener and loadAppointment switch on.
        String[] endsOptions = {

                "Never",
                "On Date",
                "After Number of Occurrences"
        };

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        endsOptions);

        adapter.setDropDownViewResource(
                R.layout.spinner_dropdown_item);

        spEnds.setAdapter(adapter);
    }

    // =========================================================
    // LOAD APPOINTMENT
    // =========================================================

    private void loadAppointment() {

        // Reads the row for appointmentId. If no row comes back, the form keeps its defaults. The
        // cursor is closed in either case.
        Cursor c = db.getAppointment(appointmentId);

        // getColumnIndexOrThrow throws if a column is missing, so these names must match the table
        // that databaseHelper creates.
        if (c.moveToFirst()) {

            txtTitle.setText(
                    c.getString(
                            c.getColumnIndexOrThrow("title")));

            // Passing false sets the text without filtering, so the category suggestion list does
            // not pop open during loading.
            cmbCategory.setText(
                    c.getString(
                            c.getColumnIndexOrThrow("category")),
                    false);

            long savedTime =
                    c.getLong(
                            c.getColumnIndexOrThrow("datetime"));

            appointmentDateTime.setTimeInMillis(savedTime);

            txtNotes.setText(
                    c.getString(
                            c.getColumnIndexOrThrow("notes")));

            // The stored reminder is a number of minutes. setReminderSpinner turns it back into a
            // list position.
            int minutes =
                    c.getInt(
                            c.getColumnIndexOrThrow("reminder"));

            setReminderSpinner(minutes);

            // ================= RECURRING =================

            boolean recurring =
                    c.getInt(
                            c.getColumnIndexOrThrow("is_recurring")) == 1;

            // Fires the switch listener only when the state actually changes. The visibility line
            // below covers the case where it does not.
            swRecurring.setChecked(recurring);

            pnlRecurring.setVisibility(
                    recurring ? View.VISIBLE : View.GONE);

            if (recurring) {

                // REPEAT TYPE

                String savedRepeatType =
                        c.getString(
                                c.getColumnIndexOrThrow("repeat_type"));

                // A null or unrecognised repeat type leaves the spinner where it already was,
                // which is Daily on a fresh screen.
                if (savedRepeatType != null) {

                    switch (savedRepeatType) {

                        case "Daily":
                            spRepeatType.setSelection(0);
                            break;

                        case "Weekly":
                            spRepeatType.setSelection(1);
                            break;

                        case "Monthly":
                            spRepeatType.setSelection(2);
                            break;

                        case "Yearly":
                            spRepeatType.setSelection(3);
                            break;
                    }
                }

                // REPEAT INTERVAL

                int interval =
                        c.getInt(
                                c.getColumnIndexOrThrow("repeat_interval"));

                txtRepeatInterval.setText(
                        String.valueOf(interval));

                // ENDS TYPE

                String endsType =
                        c.getString(
                                c.getColumnIndexOrThrow("ends_type"));

                if (endsType != null) {

                    switch (endsType) {

                        case "Never":
                            spEnds.setSelection(0);
                            break;

                        case "On Date":

                            spEnds.setSelection(1);

                            // end_date is read only for "On Date". It is shown with the same
                            // pattern the end-date picker uses.
                            long endDateMillis =
                                    c.getLong(
                                            c.getColumnIndexOrThrow("end_date"));

                            recurrenceEndDate.setTimeInMillis(endDateMillis);

                            SimpleDateFormat dateFormat =
                                    new SimpleDateFormat(
                                            "EEEE, MMM dd, yyyy",
                                            Locale.getDefault());

                            txtEndDate.setText(
                                    dateFormat.format(
                                            recurrenceEndDate.getTime()));

                            break;

                        case "After Number of Occurrences":

                            spEnds.setSelection(2);

                            int occurrences =
                                    c.getInt(
                                            c.getColumnIndexOrThrow("occurrences"));

                            txtOccurrences.setText(
                                    String.valueOf(occurrences));

                            break;
                    }
                }
            }

            // Refreshes the date and time labels from the loaded datetime. The earlier call in
            // onCreate showed the opening moment.
            updateDateTimeDisplay();
        }

        c.close();
    }

    // =========================================================
    // SET REMINDER SPINNER
    // =========================================================

    private void setReminderSpinner(int reminderMinutes) {

        // Both the position and the list in loadReminderList come from ReminderManager, so the two
        // must agree for the selection to match the minutes.
        int position =
                ReminderManager
                        .getSpinnerPosition(
                                reminderMinutes);

        spReminder.setSelection(position);
    }

    // =========================================================
    // LOAD CATEGORY LIST
    // =========================================================

    private void loadCategoryList() {

        String[] categories = {
                "Doctor",
                "Dentist",
                "Attorney",
                "Business",
                "School",
                "Personal",
                "Meeting",
                "Other"
        };

        // Both getView and getDropDownView are overridden, so suggestion rows are black on white
        // whichever method the popup uses, in either theme.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_dropdown_item_1line,
                        categories) {

                    @Override
                    public View getView(int position,
                                        View convertView,
                                        ViewGroup parent) {

                        TextView tv =
                                (TextView) super.getView(
                                        position,
                                        convertView,
                                        parent);

                        tv.setTextColor(Color.BLACK);

                        tv.setBackgroundColor(Color.WHITE);

                        return tv;
                    }

                    @Override
                    public View getDropDownView(int position,
                                                View convertView,
                                                ViewGroup parent) {

                        TextView tv =
                                (TextView) super.getDropDownView(
                                        position,
                                        convertView,
                                        parent);

                        tv.setTextColor(Color.BLACK);

                        tv.setBackgroundColor(Color.WHITE);

                        return tv;
                    }
                };

        // An AutoCompleteTextView still accepts free text, so the saved category can be something
        // not in this list.
        cmbCategory.setAdapter(adapter);
    }

    // =========================================================
    // LOAD REMINDER LIST
    // =========================================================

    private void loadReminderList() {

        String[] reminderList =
                ReminderManager.getReminderList();

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this,
                        R.layout.spinner_item,
                        reminderList);

        adapter.setDropDownViewResource(
                R.layout.spinner_dropdown_item);

        spReminder.setAdapter(adapter);
    }

    // =========================================================
    // LOAD DEFAULT REMINDER
    // =========================================================

    private void loadDefaultReminder() {

        // Reads the reminder minutes from the settings and selects the matching list entry, the
        // same way a loaded row's reminder is applied.
        SettingsManager settingsManager =
                new SettingsManager(this);

        int defaultReminder =
                settingsManager.getDefaultReminder();

        setReminderSpinner(defaultReminder);
    }

    // =========================================================
    // UPDATE DATE TIME DISPLAY
    // =========================================================

    private void updateDateTimeDisplay() {

        SimpleDateFormat dateFormat =
                new SimpleDateFormat(
                        "EEEE, MMM dd, yyyy",
                        Locale.getDefault());

        // Uses a 12-hour clock with an AM/PM marker. For example, 14:05 is shown as "02:05 PM".
        SimpleDateFormat timeFormat =
                new SimpleDateFormat(
                        "hh:mm a",
                        Locale.getDefault());

        txtDate.setText(
                dateFormat.format(
                        appointmentDateTime.getTime()));

        txtTime.setText(
                timeFormat.format(
                        appointmentDateTime.getTime()));
    }

    // =========================================================
    // DATE PICKER
    // =========================================================

    private void showDatePicker() {

        // Changes only the date fields, so an already chosen time of day survives. Calendar months
        // are zero-based, like the dialog's, so the month passes straight through.
        DatePickerDialog dialog =
                new DatePickerDialog(
                        this,
                        (view, year, month, dayOfMonth) -> {

                            appointmentDateTime.set(
                                    Calendar.YEAR,
                                    year);

                            appointmentDateTime.set(
                                    Calendar.MONTH,
                                    month);

                            appointmentDateTime.set(
                                    Calendar.DAY_OF_MONTH,
                                    dayOfMonth);

                            updateDateTimeDisplay();
                        },
                        appointmentDateTime.get(Calendar.YEAR),
                        appointmentDateTime.get(Calendar.MONTH),
                        appointmentDateTime.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    // =========================================================
    // TIME PICKER
    // =========================================================

    private void showTimePicker() {

        // The final false argument makes the dialog use a 12-hour clock, matching the time label's
        // format.
        TimePickerDialog dialog =
                new TimePickerDialog(
                        this,
                        (view, hourOfDay, minute) -> {

                            // Seconds and milliseconds are reset, so the stored time and its
                            // reminder fall on the picked minute.
                            appointmentDateTime.set(
                                    Calendar.HOUR_OF_DAY,
                                    hourOfDay);

                            appointmentDateTime.set(
                                    Calendar.MINUTE,
                                    minute);

                            appointmentDateTime.set(Calendar.SECOND, 0);
                            appointmentDateTime.set(Calendar.MILLISECOND, 0);

                            updateDateTimeDisplay();
                        },
                        appointmentDateTime.get(Calendar.HOUR_OF_DAY),
                        appointmentDateTime.get(Calendar.MINUTE),
                        false);

        dialog.show();
    }

    // =========================================================
    // SAVE APPOINTMENT
    // =========================================================

    private void saveAppointment() {

        // Trimmed, so a title of only spaces counts as empty and blocks the save.
        String title =
                txtTitle.getText()
                        .toString()
                        .trim();

        // On an empty title, the error is shown on the field, focus moves there and nothing is
        // written.
        if (title.isEmpty()) {

            txtTitle.setError(
                    "Title required");

            txtTitle.requestFocus();

            return;
        }

        // Not trimmed, so the typed text is saved exactly as entered, including an empty string.
        String category =
                cmbCategory.getText()
                        .toString();

        String notes =
                txtNotes.getText()
                        .toString()
                        .trim();

        // Goes from the selected label back to minutes through ReminderManager. The list and that
        // conversion must use the same wording.
        int selectedMinutes =
                ReminderManager.getMinutesFromText(
                        spReminder
                                .getSelectedItem()
                                .toString());

        // ================= RECURRING =================

        boolean isRecurring =
                swRecurring.isChecked();

        // A non-recurring appointment is stored with an empty repeat type and ends type "Never".
        // The spinner values are ignored.
        String repeatType = isRecurring
                ? spRepeatType
                        .getSelectedItem()
                        .toString()
                : "";

        int repeatInterval = 1;

        // Empty or non-numeric text makes parseInt throw, and the interval falls back to 1. For
        // example, "" saves as 1 and "3" as 3.
        try {

            repeatInterval =
                    Integer.parseInt(
                            txtRepeatInterval
                                    .getText()
                                    .toString()
                                    .trim());

        } catch (Exception e) {
            repeatInterval = 1;
        }

        String endsType = isRecurring
                ? spEnds
                        .getSelectedItem()
                        .toString()
                : "Never";

        long endDateMillis = 0;

        // The end date is stored only for "On Date". Every other choice stores 0.
        if (endsType.equals("On Date")) {

            endDateMillis =
                    recurrenceEndDate
                            .getTimeInMillis();
        }

        int occurrences = 0;

        // Parsed whatever ends type is chosen. Empty text, as left by turning recurring off,
        // throws and stores 0.
        try {

            occurrences =
                    Integer.parseInt(
                            txtOccurrences
                                    .getText()
                                    .toString()
                                    .trim());

        } catch (Exception e) {
            occurrences = 0;
        }

        // New rows are inserted and their generated id, narrowed to int, becomes the reminder's
        // id. This ties the notification to the row so later edits can cancel it.
        if (appointmentId == -1) {

            long insertedId =
                    db.addAppointment(
                            title,
                            category,
                            appointmentDateTime.getTimeInMillis(),
                            notes,
                            selectedMinutes,
                            isRecurring,
                            repeatType,
                            repeatInterval,
                            endsType,
                            endDateMillis,
                            occurrences);

            NotificationScheduler.scheduleReminder(
                    this,
                    (int) insertedId,
                    title,
                    appointmentDateTime.getTimeInMillis(),
                    selectedMinutes);

        } else {

            // The existing reminder is cancelled before the update and then scheduled again with
            // the same id. This keeps only one pending reminder, set to the new time and lead
            // minutes.
            NotificationScheduler.cancelReminder(this, appointmentId);
            db.updateAppointment(
                    appointmentId,
                    title,
                    category,
                    appointmentDateTime.getTimeInMillis(),
                    notes,
                    selectedMinutes,
                    isRecurring,
                    repeatType,
                    repeatInterval,
                    endsType,
                    endDateMillis,
                    occurrences);

            NotificationScheduler.scheduleReminder(
                    this,
                    appointmentId,
                    title,
                    appointmentDateTime.getTimeInMillis(),
                    selectedMinutes);
        }

        // Closes the screen only after the database write and the scheduling have returned.
        finish();
    }
}
