// Small stand-in for the com.prolificinteractive.materialcalendarview library,
// used because that library can't be had here.
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

/** Collects the spans that decorators add to one day cell. */
public class DayViewFacade {

    final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
