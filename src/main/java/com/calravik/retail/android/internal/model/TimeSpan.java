package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

/**
 * A period in which a region is active. An empty start or end leaves that side open.
 */
public final class TimeSpan {
    private final Option<Date> start;
    private final Option<Date> end;

    public TimeSpan(Option<Date> start, Option<Date> end) {
        this.start = start;
        this.end = end;
    }

    public Option<Date> getStart() {
        return start;
    }

    public Option<Date> getEnd() {
        return end;
    }
}
