/*
 * Parcelable record of a timestamp, several double measurements and an enabled flag, ordered by
 * timestamp so that sorting puts earlier entries first. writeToParcel and the Parcel constructor
 * handle the same nine fields in the same order. CREATOR is what Parcel readers call to rebuild an
 * entry.
 */
package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmEntry implements Comparable<AlarmEntry>, Parcelable {
    /**
     * ratio and endOffset start at 1.0 for the public constructors; the Parcel constructor
     * overwrites them with the sent values.
     */
    double ratio = 1.0D;
    double endOffset = 1.0D;
    double startOffset;
    double ceiling;
    double itemLength;
    double itemWeight;
    double metres;
    boolean enabled;
    long timestamp;

    public AlarmEntry() {
    }

    public AlarmEntry(double metres, long triggerAtMillis) {
        this.metres = metres;
        this.timestamp = triggerAtMillis;
    }

    public AlarmEntry(double itemWeight, double itemLength, double metres, long triggerAtMillis) {
        this.itemLength = itemLength;
        this.itemWeight = itemWeight;
        this.metres = metres;
        this.timestamp = triggerAtMillis;
    }

    protected AlarmEntry(Parcel in) {
        this.ratio = in.readDouble();
        this.endOffset = in.readDouble();
        this.startOffset = in.readDouble();
        this.ceiling = in.readDouble();
        this.itemLength = in.readDouble();
        this.itemWeight = in.readDouble();
        this.metres = in.readDouble();
        // Reads true only for byte 1, matching the 1/0 that writeToParcel writes.
        this.enabled = in.readByte() == 1;
        this.timestamp = in.readLong();
    }

    @Override
    public int compareTo(AlarmEntry another) {
        // Long.compare avoids the overflow that subtracting two timestamps and casting the
        // difference to int could produce.
        return Long.compare(this.timestamp, another.timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.ratio);
        dest.writeDouble(this.endOffset);
        dest.writeDouble(this.startOffset);
        dest.writeDouble(this.ceiling);
        dest.writeDouble(this.itemLength);
        dest.writeDouble(this.itemWeight);
        dest.writeDouble(this.metres);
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
