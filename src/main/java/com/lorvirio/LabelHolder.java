/*
 * Holds three label names, each starting as an empty string, and an index; out-of-range reads
 * return an empty string.
 */
package com.lorvirio;

import java.io.Serializable;

/** 标签组 */
class LabelHolder implements Serializable {
    private int index;
    private final String[] names = {"", "", ""};


    String getName(int i) {
        if (i < 0 || i >= 3) {
            return "";
        }
        return names[i];
    }

    int getIndex() {
        return index;
    }

    void setName(int i, String name) {
        if (i < 3) {
            names[i] = name;
        }
    }

    void setIndex(int index) {
        this.index = index;
    }
}
