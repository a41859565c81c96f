package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entries are ordered by timestamp alone. Entries with equal timestamps compare as 0 whatever
 * their other fields hold, so a sorted set keeps only one of them.
 */
public class AlarmEntry implements Comparable<AlarmEntry>, Parcelable {
    double startValue = 1.0D;
    double endValue = 1.0D;
    double minValue;
    double maxValue;
    double upperBound;
    double lowerBound;
    double weight;
    boolean enabled;
    long timestamp;

    public AlarmEntry() {
    }

    public AlarmEntry(double weight, long triggerAtMillis) {
        this.weight = weight;
        this.timestamp = triggerAtMillis;
    }

    public AlarmEntry(double lbound, double ubound, double weight, long triggerAtMillis) {
        this.upperBound = ubound;
        this.lowerBound = lbound;
        this.weight = weight;
        this.timestamp = triggerAtMillis;
    }

    /**
     * Reads must follow writeToParcel's order and types exactly, so adding a field means changing
     * both.
     */
    protected AlarmEntry(Parcel in) {
        this.startValue = in.readDouble();
        this.endValue = in.readDouble();
        this.minValue = in.readDouble();
        this.maxValue = in.readDouble();
        this.upperBound = in.readDouble();
        this.lowerBound = in.readDouble();
        this.weight = in.readDouble();
        // enabled travels as a byte, either 1 or 0.
        this.enabled = in.readByte() == 1;
        this.timestamp = in.readLong();
    }

    @Override
    public int compareTo(AlarmEntry another) {
        // Long.compare avoids the overflow that a subtraction cast to int could give.
        return Long.compare(this.timestamp, another.timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.startValue);
        dest.writeDouble(this.endValue);
        dest.writeDouble(this.minValue);
        dest.writeDouble(this.maxValue);
        dest.writeDouble(this.upperBound);
        dest.writeDouble(this.lowerBound);
        dest.writeDouble(this.weight);
        dest.writeByte((byte)(this.enabled ? 1 : 0));
        dest.writeLong(this.timestamp);
    }

    public static final Creator<AlarmEntry> CREATOR = new Creator<AlarmEntry>() {
        @Override
        public AlarmEntry createFromParcel(Parcel source) {
            return new AlarmEntry(source);
        }

        @Override
        public AlarmEntry[] newArray(int size) {
            return new AlarmEntry[size];
        }
    };
}
