// Small stand-in for the com.prolificinteractive.materialcalendarview library,
// used because that library can't be had here.
package com.prolificinteractive.materialcalendarview;

/** Called when the user taps a day in a MaterialCalendarView. */
public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
