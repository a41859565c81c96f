/*
 * Holds one row's weight, length, count and completed count plus two flags, and carries them
 * between components either as a Parcel or through Java serialization. The Parcel constructor
 * reads the six values in exactly the order writeToParcel writes them, so adding or reordering a
 * field means changing both. The setters drop out-of-range values instead of failing, so a
 * rejected value leaves the old one in place.
 */
package com.lorvirio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Item implements Parcelable, Serializable {

    private double weight;                // 重量
    private double length;               // 长度
    private int count;                   // 数量
    private int remainder;               // 已完成数量
    
    // 布尔标志
    boolean checked;
    boolean locked;

    // 默认构造函数
    public Item() {
    }

    /**
     * 从Parcel创建Item对象
     * 用于从Parcel对象中读取数据并构造对应的Item实例
     * @param in Parcel对象，包含Item的序列化数据
     */
    protected Item(Parcel in) {
        weight = in.readDouble();    // 读取重量值
        length = in.readDouble();    // 读取长度值
        count = in.readInt();        // 读取计数值
        remainder = in.readInt();    // 读取已完成数量
        // 读取布尔值（通过整数表示：1为true，0为false）
        checked = in.readInt() == 1;
        // Any stored value other than 1 reads back as false.
        locked = in.readInt() == 1;
    }

    // 实现Parcelable接口必需的creator对象
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        /**
         * 从Parcel创建Item对象
         * @param in Parcel对象，包含序列化数据
         * @return 新创建的Item对象
         */
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        /**
         * 创建Item对象数组
         * @param size 数组大小
         * @return 指定大小的Item数组
         */
        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    // Parcelable接口方法，返回内容描述，通常返回0
    @Override
    public int describeContents() {
        return 0;
    }

    //将数据写入Parcel对象，用于序列化Item对象
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);  // 写入重量值
        dest.writeDouble(length);  // 写入长度值
        dest.writeInt(count);      // 写入计数值
        dest.writeInt(remainder);  // 写入已完成数量
        // 写入布尔值（通过整数表示：1为true，0为false）
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
    }

    // 获取已完成数量
    int getRemainder() {
        return remainder;
    }

    // 获取长度
    double getLength() {
        return length;
    }

    // 获取计数
    int getCount() {
        return count;
    }

    // 获取重量
    double getWeight() {
        return weight;
    }

    // 设置已完成数量（确保非负数）
    void setRemainder(int remainder) {
        // Zero is accepted here, unlike in the other setters, so the completed count can be reset;
        // a negative value such as -1 is silently ignored.
        if (remainder >= 0)
            this.remainder = remainder;
    }

    // 设置长度（确保正数）
    void setLength(double length) {
        // Zero and negative lengths are ignored, so setLength(0.0) after setLength(2.5) leaves
        // 2.5, and a new Item keeps 0.0 until it gets a positive value.
        if (length > 0.0)
            this.length = length;
    }

    // 设置计数（确保正数）
    void setCount(int count) {
        // As with length, 0 or less is ignored; setCount(0) keeps the previous count.
        if (count > 0)
            this.count = count;
    }

    // 设置重量（确保正数）
    void setWeight(double weight) {
        if (weight > 0.0)
            this.weight = weight;
    }
}
