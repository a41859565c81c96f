/*
 * Parcelable alarm plan: a timer id, an event list, a primary group, a secondary item, five flags,
 * six bounds and factors, and two rule maps. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, since a Parcel is read back positionally; flags travel as bytes
 * 1 and 0. CREATOR rebuilds instances through that constructor.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingPlan implements Parcelable {
    int timer;
    List<AlarmItem> events = new ArrayList<>();
    AlarmItem primary;
    Item secondary;
    boolean enabled;
    boolean rounding;
    boolean repeat;
    boolean weightMode;
    boolean limitEnabled;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so the default
     * lower bound lies just above zero.
     */
    double lowerBound = Double.MIN_VALUE;
    double upperBound = Double.MAX_VALUE;
    double ratio = 1.0;
    double ceiling = Double.POSITIVE_INFINITY;
    double startOffset;
    double endOffset;

    @SuppressLint("UseSparseArrays")
    Map<Integer,AlarmConfig> switchRules = new HashMap<>();
    SparseArray multiples = new SparseArray<>();
    public TimingPlan(int timer) {
        this.timer = timer;
    }

    @SuppressLint("UseSparseArrays")
    protected TimingPlan(Parcel in) {
        timer = in.readInt();
        // Field initializers run before this body, so events already exists and readList fills it.
        in.readList(events, AlarmItem.class.getClassLoader());
        primary = in.readParcelable(AlarmItem.class.getClassLoader());
        secondary = in.readParcelable(Item.class.getClassLoader());
        enabled = in.readByte() == 1;
        rounding = in.readByte() == 1;
        repeat = in.readByte() == 1;
        weightMode = in.readByte() == 1;
        limitEnabled = in.readByte() == 1;
        ratio = in.readDouble();
        ceiling = in.readDouble();
        startOffset = in.readDouble();
        endOffset = in.readDouble();
        lowerBound = in.readDouble();
        upperBound = in.readDouble();
        if(switchRules == null) switchRules = new HashMap<>();
        in.readMap(switchRules,AlarmConfig.class.getClassLoader());
        // Replaces the initializer's SparseArray with the one read back.
        multiples = in.readSparseArray(AlarmConfig.class.getClassLoader());
    }

    public static final Creator<TimingPlan> CREATOR = new Creator<TimingPlan>() {
        @Override
        public TimingPlan createFromParcel(Parcel in) {
            return new TimingPlan(in);
        }

        @Override
        public TimingPlan[] newArray(int size) {
            return new TimingPlan[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @SuppressLint("UseSparseArrays")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timer);
        dest.writeList(events);
        dest.writeParcelable(primary,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(secondary,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (rounding ? 1 : 0));
        dest.writeByte((byte) (repeat ? 1 : 0));
        dest.writeByte((byte) (weightMode ? 1 : 0));
        dest.writeByte((byte) (limitEnabled ? 1 : 0));
        // Doubles go out as ratio, ceiling, the two offsets, then the bounds, the same order the
        // constructor reads.
        dest.writeDouble(ratio);
        dest.writeDouble(ceiling);
        dest.writeDouble(startOffset);
        dest.writeDouble(endOffset);
        dest.writeDouble(lowerBound);
        dest.writeDouble(upperBound);

        // Null containers become empty ones before writing, so the reader always finds a map and a
        // sparse array in the last two slots.
        if(switchRules == null) switchRules = new HashMap<>();
        dest.writeMap(switchRules);
        if(multiples == null)multiples = new SparseArray<>();
        dest.writeSparseArray(multiples);
    }
}
