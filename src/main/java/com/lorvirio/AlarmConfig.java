/*
 * Holds one alarm's settings: five repeat modes, vibrate and sound switches, and four numbers
 * (start, end, step, threshold) with plain getters and setters. Each repeat setter, when given
 * true, clears the other four modes, so turning modes on one at a time leaves at most one set. The
 * object travels between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor used by CREATOR must handle the fields in the same order. clone gives a
 * field-by-field copy, which is independent because every field is a primitive.
 */
package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmConfig implements Parcelable, Cloneable{
    /**
     * A new object starts in daily mode with the other four modes off, and the no-argument
     * constructor keeps this default.
     */
    boolean repeatDaily = true;
    boolean repeatWeekly;
    boolean repeatMonthly;
    boolean repeatYearly;
    boolean repeatOnce;

    public boolean vibrateEnabled;
    public boolean soundEnabled;

    double startValue;
    double endValue;
    double stepValue;
    double threshold ;

    public AlarmConfig(){}

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each boolean as one byte (1 for true, 0 for false) and each number as a double: five
     * repeat flags, then the four numbers, then vibrate and sound. The Parcel constructor reads in
     * this exact order, so moving a field in one without the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /*byte:byte类型的数据。
        byte[]:byte类型的数组data字节数组的引用
        char:char类型的数据
        charSequence:文本，是一个接口
        double:double类型数据
        float:float类型的数据
        int:int类型的数据
        long:long类型的数据.
        string: 字符串类型。
        stringarray:字符型数组。
        Parcelable:类似于序列化。用来存放一个自定义类的一个Parelable子对象。
        writeValue:把一个Object的数据写入parcel这个方法特别的特别的方便使用，因为它自动识别数据的类型。
*/
        dest.writeByte((byte) (repeatDaily ? 1 : 0));
        dest.writeByte((byte) (repeatWeekly ? 1 : 0));
        dest.writeByte((byte) (repeatMonthly ? 1 : 0));
        dest.writeByte((byte) (repeatYearly ? 1 : 0));
        dest.writeByte((byte) (repeatOnce ? 1 : 0));
        dest.writeDouble(startValue);
        dest.writeDouble(endValue);
        dest.writeDouble(stepValue);
        dest.writeDouble(threshold);
        dest.writeByte((byte) (vibrateEnabled ? 1 : 0));
        dest.writeByte((byte) (soundEnabled ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract: Android calls createFromParcel to rebuild an object
     * from the bytes, and newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<AlarmConfig> CREATOR = new Parcelable.Creator<AlarmConfig>() {
        @Override
        public AlarmConfig createFromParcel(Parcel parcel) {
            return new AlarmConfig(parcel);
        }

        @Override
        public AlarmConfig[] newArray(int i) {
            return new AlarmConfig[i];
        }
    };

    protected AlarmConfig(Parcel parcel) {
        // Any nonzero byte reads as true, mirroring the 1 or 0 written by writeToParcel.
        repeatDaily = parcel.readByte() != 0;
        repeatWeekly = parcel.readByte() != 0;
        repeatMonthly = parcel.readByte() != 0;
        repeatYearly = parcel.readByte() != 0;
        repeatOnce = parcel.readByte() != 0;
        startValue = parcel.readDouble();
        endValue = parcel.readDouble();
        stepValue = parcel.readDouble();
        threshold = parcel.readDouble();
        vibrateEnabled = parcel.readByte() != 0;
        soundEnabled = parcel.readByte() != 0;
    }

    public double getStartValue() {
        return startValue;
    }

    public double getEndValue() {
        return endValue;
    }

    public double getStepValue() {
        return stepValue;
    }

    public double getThreshold() {
        return threshold;
    }

    public boolean isRepeatDaily(){
        return repeatDaily;
    }

    public boolean isRepeatWeekly(){
        return repeatWeekly;
    }

    public boolean isRepeatYearly(){
        return repeatYearly;
    }

    public boolean isRepeatOnce(){
        return repeatOnce;
    }

    public boolean isRepeatMonthly(){
        return repeatMonthly;
    }

    public void setRepeatDaily(boolean repeatDaily) {
        this.repeatDaily = repeatDaily;
        if (repeatDaily) {
            repeatOnce = false;
            repeatYearly = false;
            repeatWeekly = false;
            repeatMonthly = false;
        }
    }

    public void setRepeatWeekly(boolean repeatWeekly) {
        this.repeatWeekly = repeatWeekly;
        // Only true forces exclusivity, and false clears just this mode, so all five may end up
        // off. Example: on a new object setRepeatWeekly(true) turns daily off and weekly on, and a
        // following setRepeatWeekly(false) leaves every mode off.
        if (repeatWeekly) {
            repeatOnce = false;
            repeatYearly = false;
            repeatDaily = false;
            repeatMonthly = false;
        }
    }

    public void setRepeatMonthly(boolean repeatMonthly) {
        this.repeatMonthly = repeatMonthly;
        if (repeatMonthly) {
            repeatOnce = false;
            repeatYearly = false;
            repeatWeekly = false;
            repeatDaily = false;
        }
    }

    public void setRepeatYearly(boolean repeatYearly) {
        this.repeatYearly = repeatYearly;
        if (repeatYearly) {
            repeatOnce = false;
            repeatWeekly = false;
            repeatDaily = false;
            repeatMonthly = false;
        }
    }

    public void setRepeatOnce(boolean repeatOnce) {
        this.repeatOnce = repeatOnce;
        if (repeatOnce) {
            repeatYearly = false;
            repeatWeekly = false;
            repeatDaily = false;
            repeatMonthly = false;
        }
    }

    /**
     * No check is made on the numbers, so a zero step or a start above the end is stored as given.
     */
    public void setStartValue(double startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(double endValue) {
        this.endValue = endValue;
    }

    public void setStepValue(double stepValue) {
        this.stepValue = stepValue;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Copies the object with Object.clone, and implementing Cloneable is what keeps super.clone
     * from throwing CloneNotSupportedException.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
