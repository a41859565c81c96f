/*
 * Holds a named time range with an enabled flag that starts false. Each setter turns epoch
 * milliseconds into a new Calendar in the default time zone. The getters hand out that Calendar
 * itself, so a caller that changes it changes the range, and both are null until their setter
 * runs.
 */
package com.lorvirio;

import java.io.Serializable;
import java.util.Calendar;

/** 时段 */
class TimeRange implements Serializable {

    private Calendar startTime;
    private Calendar endTime;
    private String name;
    private boolean enabled = false;

    Calendar getStartTime() {
        return startTime;
    }

    Calendar getEndTime() {
        return endTime;
    }

    String getName() {
        return name;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    void setStartTime(long startTime) {
        this.startTime = Calendar.getInstance();
        this.startTime.setTimeInMillis(startTime);
    }

    void setEndTime (long endTime) {
        this.endTime = Calendar.getInstance();
        this.endTime.setTimeInMillis(endTime);
    }

    void setName(String name) {
        this.name = name;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
