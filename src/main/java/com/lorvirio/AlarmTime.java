/*
 * Serializable pair of a Calendar and an int offset; Calendar is itself Serializable, so the whole
 * object can go through Java serialization.
 */
package com.lorvirio;

import java.io.Serializable;
import java.util.Calendar;

class AlarmTime implements Serializable {
    private Calendar calendar;
    private int offset;

    AlarmTime() {
    }

    Calendar getCalendar() {
        return calendar;
    }

    int getOffset() {
        return offset;
    }

    void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }
}
