package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One record of a timer (回溯): weight, length and metres (girth). Records are compared by
 * identity, so equals is not overridden.
 */
public class RecordItem implements Parcelable, Serializable {
    double weight;
    double length;
    double girth;

    public RecordItem() {
    }

    protected RecordItem(Parcel in) {
        weight = in.readDouble();
        length = in.readDouble();
        girth = in.readDouble();
    }

    public static final Creator<RecordItem> CREATOR = new Creator<RecordItem>() {
        @Override
        public RecordItem createFromParcel(Parcel in) {
            return new RecordItem(in);
        }

        @Override
        public RecordItem[] newArray(int size) {
            return new RecordItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeDouble(length);
        dest.writeDouble(girth);
    }
}
