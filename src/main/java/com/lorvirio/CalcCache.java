/*
 * Pairs two SparseArrays keyed by the same index, one of timestamps and one of counts, with the
 * parent Item they belong to.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.util.SparseArray;

/**
 * 按序号储存的[时间][计数]
 */
class CalcCache extends Item {
    SparseArray<Long> timestamps;
    SparseArray<Integer> counts;
    Item parent;

    @SuppressLint("UseSparseArrays")
    CalcCache(Item parent) {
        this.parent = parent;
        this.timestamps = new SparseArray<>();
        this.counts = new SparseArray<>();
    }
}
