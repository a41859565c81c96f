/*
 * Carries a small named item with an enabled flag, an integer value and an optional tag, and can
 * travel in a Parcel. writeToParcel and the Parcel constructor use the same field order, and
 * CREATOR calls that constructor to rebuild items.
 */
package alarm.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableItem implements Parcelable {
    public static final Creator<ParcelableItem> CREATOR = new Creator<ParcelableItem>() {
        @Override public ParcelableItem createFromParcel(Parcel in) {
            return new ParcelableItem(in);
        }

        @Override public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };
    /**
     * Starts true for items made with any constructor other than the Parcel one, which sets it
     * from the stored int.
     */
    public boolean enabled = true;
    public String name;
    public int value;
    public String tag;

    public ParcelableItem() {
    }

    protected ParcelableItem(Parcel in) {
        // Fields must be read in exactly the order writeToParcel wrote them; any stored int other
        // than 1 reads back as false.
        enabled    = in.readInt() == 1;
        name       = in.readString();
        value      = in.readInt();
        tag        = in.readString();
    }

    /**
     * Leaves tag null.
     */
    public ParcelableItem(String name, int value) {
        this.name       = name;
        this.value      = value;
    }

    public ParcelableItem(String name, int value, String tag) {
        this.name       = name;
        this.value      = value;
        this.tag        = tag;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(name);
        dest.writeInt(value);
        dest.writeString(tag);
    }
}
