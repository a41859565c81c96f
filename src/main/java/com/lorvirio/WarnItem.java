package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one warning as a Parcelable: label and note text, the enabled and important flags, group
 * and slot indexes, a distance, a type code and a nested sound Parcelable. The Parcel constructor
 * must read the fields in exactly the order writeToParcel writes them, and CREATOR rebuilds
 * instances through that constructor.
 */
public class WarnItem implements Parcelable {
    public static final Creator<WarnItem> CREATOR = new Creator<WarnItem>() {
        @Override
        public WarnItem createFromParcel(Parcel in) {
            return new WarnItem(in);
        }

        @Override
        public WarnItem[] newArray(int size) {
            return new WarnItem[size];
        }
    };
    String label;
    String note;
    boolean enabled;
    boolean important;
    /**
     * groupIndex and typeCode start at -1 for items built with the no-argument or label-and-flags
     * constructors.
     */
    int groupIndex = -1;
    int childIndex;
    double distance;
    int typeCode = -1;
    alarm.ui.ParcelableItem sound;

    protected WarnItem(Parcel in) {
        label = in.readString();
        note = in.readString();
        groupIndex = in.readInt();
        childIndex = in.readInt();
        distance = in.readDouble();
        typeCode = in.readInt();
        // The booleans travel as bytes, 1 for true and 0 for false, matching writeToParcel.
        enabled = in.readByte() != 0;
        important = in.readByte() != 0;
        // The nested item's class loader is passed so readParcelable can find its class.
        sound = in.readParcelable(alarm.ui.ParcelableItem.class.getClassLoader());
    }

    public WarnItem() {
    }

    public WarnItem(String label, int groupIndex, int childIndex, double distance, int typeCode) {
        this.label = label;
        this.groupIndex = groupIndex;
        this.childIndex = childIndex;
        this.distance = distance;
        this.typeCode = typeCode;
    }

    public WarnItem(String label, boolean enabled, boolean important) {
        this.label = label;
        this.enabled = enabled;
        this.important = important;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(note);
        dest.writeInt(groupIndex);
        dest.writeInt(childIndex);
        dest.writeDouble(distance);
        dest.writeInt(typeCode);
        dest.writeByte((byte)(enabled ? 1 : 0));
        dest.writeByte((byte)(important ? 1 : 0));
        // PARCELABLE_WRITE_RETURN_VALUE is passed on as the flags of the nested sound's
        // writeToParcel; a null sound is written as null.
        dest.writeParcelable(sound, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
