/*
 * Fills one three-column list row from an Item. bind sets the background to green or yellow and
 * writes weight, length and count, with the count optionally shown as count-remainder. For a null
 * item it writes either header titles or empty text, and it finally colours all three columns red
 * or black. The column views are looked up once in the constructor and reused on every bind, so
 * each call rewrites text, colour and background in full.
 */
package com.lorvirio;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * 计米器闹钟应用：列表项行类
 * 负责列表项的UI展示和数据绑定
 */
class ItemRow {
    // 列表项的根视图
    private final View rowView;
    // 显示重量数据的TextView
    private final TextView weightView;
    // 显示长度数据的TextView
    private final TextView lengthView;
    // 显示数量数据的TextView
    private final TextView countView;
    // 控制是否显示剩余量的标志
    private final boolean showRemainder;

    /**
     * 构造函数，初始化列表项视图和相关组件
     * @param row 列表项的根视图
     * @param showRemainder 是否显示剩余量
     */
    ItemRow(View row, boolean showRemainder) {
        this.rowView = row;
        // 初始化并关联视图中的TextView组件
        weightView = row.findViewById(R.id.itemTextView1);
        lengthView = row.findViewById(R.id.itemTextView2);
        countView = row.findViewById(R.id.itemTextView3);
        this.showRemainder = showRemainder;
    }

    /**
     * 绑定数据到列表项视图
     * @param item 要绑定的项数据对象
     * @param light 为true时背景为绿色，否则为黄色
     * @param red 是否以红色文本显示
     * @param isHeader 项为空时是否显示表头文本
     */
    void bind(Item item, boolean light, boolean red, boolean isHeader) {
        rowView.setBackgroundColor(light ? Color.GREEN : Color.YELLOW);
        if (item != null) {
            // 显示项的重量、长度和数量
            weightView.setText(EditItem.formatNumber(item.getWeight()));
            lengthView.setText(EditItem.formatNumber(item.getLength()));
            // With showRemainder, count 10 and remainder 3 show as "10-3"; without it, just "10".
            String s = showRemainder ? item.getCount() + "-" + item.getRemainder() : "" + item.getCount();
            countView.setText(s);
        } else {
            // 如果是表头行，设置表头文本
            if (isHeader) {
                weightView.setText("重量(千克)");
                lengthView.setText("长度(米)");
                countView.setText("数目(件)");
            } else {
                // 清空所有文本
                weightView.setText("");
                lengthView.setText("");
                countView.setText("");
            }
        }

        // The colour is set on every call, not only for red rows, so a reused row that was red
        // goes back to black.
        if (red) {
            weightView.setTextColor(Color.RED);
            lengthView.setTextColor(Color.RED);
            countView.setTextColor(Color.RED);
        } else {
            // 默认的文本颜色
            weightView.setTextColor(Color.BLACK);
            lengthView.setTextColor(Color.BLACK);

            countView.setTextColor(Color.BLACK);
        }
    }
}
