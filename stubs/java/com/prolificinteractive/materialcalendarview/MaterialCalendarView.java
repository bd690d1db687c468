// Small stand-in for the com.prolificinteractive.materialcalendarview library,
// used because that library can't be had here.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A plain month grid: a header (previous button, month title, next button), a row of
 * weekday initials (Sunday first) and the days of the shown month as TextView cells.
 */
public class MaterialCalendarView extends LinearLayout {

    /**
     * A fixed translucent colour filled behind the whole selected cell; the library instead takes
     * its selection colour from mcv_selectionColor or the theme accent and draws it as a circle.
     */
    private static final int SELECTED_COLOR = 0x552196F3;
    /** The calendar's own text colour: dark, so that it reads on the white calendar in either theme. */
    private static final int TEXT_COLOR = 0xFF212121;

    private final TextView title;
    private final LinearLayout grid;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private OnDateSelectedListener listener;
    private CalendarDay selected;
    private int shownYear;
    private int shownMonth;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        // Only LinearLayout reads attrs here; the stub ignores the library's own mcv_ XML
        // attributes, which the library applies.
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> showMonth(-1));
        title = label();
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> showMonth(1));
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        LinearLayout weekdays = newRow();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView initial = label();
            initial.setText(names[i].substring(0, 1));
            weekdays.addView(initial, cellParams());
        }
        addView(weekdays);

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);

        CalendarDay today = CalendarDay.today();
        shownYear = today.getYear();
        shownMonth = today.getMonth();
        redraw();
    }

    public void setSelectedDate(CalendarDay day) {
        selected = day;
        shownYear = day.getYear();
        shownMonth = day.getMonth();
        redraw();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        redraw();
    }

    public void removeDecorators() {
        decorators.clear();
        redraw();
    }

    private void showMonth(int offset) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1 + offset, 1);
        shownYear = c.get(Calendar.YEAR);
        shownMonth = c.get(Calendar.MONTH) + 1;
        redraw();
    }

    private void redraw() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(c.getTime()));
        int blanks = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        grid.removeAllViews();
        LinearLayout row = null;
        int cells = (blanks + days + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = newRow();
                grid.addView(row);
            }
            int dayNumber = i - blanks + 1;
            if (dayNumber < 1 || dayNumber > days) {
                row.addView(new TextView(getContext()), cellParams());
            } else {
                row.addView(dayCell(CalendarDay.from(shownYear, shownMonth, dayNumber)), cellParams());
            }
        }
    }

    private TextView dayCell(CalendarDay day) {
        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                decorator.decorate(facade);
            }
        }
        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.spans) {
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView cell = label();
        cell.setPadding(0, dp(8), 0, dp(14));
        cell.setText(text);
        if (day.equals(selected)) {
            cell.setBackgroundColor(SELECTED_COLOR);
        }
        cell.setOnClickListener(v -> {
            selected = day;
            redraw();
            if (listener != null) {
                listener.onDateSelected(this, day, true);
            }
        });
        return cell;
    }

    private TextView label() {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(TEXT_COLOR);
        return label;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
