// Small stand-in for the com.prolificinteractive.materialcalendarview library,
// used because that library can't be had here.
package com.prolificinteractive.materialcalendarview;

/** Decides which days to decorate and adds spans to them through a DayViewFacade. */
public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
