package com.quanetro.appointmentmanager.Dashboard;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.HashSet;

/**
 * Puts a dot of one colour under each calendar day in its set.
 */
public class EventDecorator implements DayViewDecorator {

    private final HashSet<CalendarDay> dates;
    private final int color;

    public EventDecorator(HashSet<CalendarDay> dates, int color) {
        this.dates = dates;
        this.color = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(6, color));
    }
}
