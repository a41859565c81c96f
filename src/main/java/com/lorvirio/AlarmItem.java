/*
 * Holds one task book as header strings, three measures, a scale factor and a list of Item
 * entries, and flattens it to a Parcel field by field. The Parcel constructor and writeToParcel
 * must list the fields in the same order and with the same types, or every later field is read
 * shifted. CREATOR is what readTypedList and readParcelable use to rebuild the book.
 */
package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A task book (任务书): its header and its items. id is the book's key, unique in the library.
 * Like Item it is both Parcelable and Serializable, so changing the fields affects both formats.
 */
public class AlarmItem implements Parcelable, Serializable {
    int id;
    String name = "";
    String remark = "";
    String type = "";
    String color = "";
    String material = "";
    String category = "";
    String code = "";
    String subtitle = "";
    String tag = "";
    String extra = "";
    double weight;
    double length;
    double volume;
    /**
     * The one field with a non-zero default; a book built by the id constructor scales by 1.0,
     * while the measures start at 0.
     */
    double scale = 1.0;
    List<Item> items = new ArrayList<>();

    /**
     * Leaves every string empty, the measures 0, scale 1.0 and items an empty list.
     */
    public AlarmItem(int id) {
        this.id = id;
    }

    protected AlarmItem(Parcel in) {
        // Read in exactly the order writeToParcel writes.
        id = in.readInt();
        name = in.readString();
        remark = in.readString();
        type = in.readString();
        color = in.readString();
        material = in.readString();
        category = in.readString();
        code = in.readString();
        subtitle = in.readString();
        tag = in.readString();
        extra = in.readString();
        weight = in.readDouble();
        length = in.readDouble();
        volume = in.readDouble();
        scale = in.readDouble();
        // Field initializers run before this body, so items is already an empty list when
        // readTypedList fills it.
        in.readTypedList(items, Item.CREATOR);
    }

    public static final Creator<AlarmItem> CREATOR = new Creator<AlarmItem>() {
        @Override
        public AlarmItem createFromParcel(Parcel in) {
            return new AlarmItem(in);
        }

        @Override
        public AlarmItem[] newArray(int size) {
            return new AlarmItem[size];
        }
    };

    @Override
    public int describeContents() {
        // The book carries no file descriptors, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(remark);
        dest.writeString(type);
        dest.writeString(color);
        dest.writeString(material);
        dest.writeString(category);
        dest.writeString(code);
        dest.writeString(subtitle);
        dest.writeString(tag);
        dest.writeString(extra);
        dest.writeDouble(weight);
        dest.writeDouble(length);
        dest.writeDouble(volume);
        dest.writeDouble(scale);
        // Each Item is written through its own writeToParcel, so Item's layout is nested inside
        // this one.
        dest.writeTypedList(items);
    }
}
