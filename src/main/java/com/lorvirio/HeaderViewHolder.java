/*
 * Holds the header row of a table and fills it. The View constructor looks up four column
 * TextViews by id, and bindHeader writes fixed column titles, colours them blue and sets the row
 * background. bindHeader depends on the fields that only the View constructor sets; an instance
 * made with the empty constructor leaves them null.
 */
package com.lorvirio;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 计米器闹钟应用：表头视图持有者类
 * 持有表头行的UI组件，显示列名
 */
class HeaderViewHolder {
    // 视图持有者中的相关控件引用
    TextView weightView;       // 显示"重量"列名
    TextView lengthView;       // 显示"长度"列名
    TextView countView;        // 显示"数目"列名
    TextView doneTimeView;     // 显示"完成时间"列名
    RecyclerView recyclerView; // RecyclerView组件引用
    ImageButton actionButton;
    View rowView;              // 当前行的根视图引用

    /**
     * 默认构造函数，创建空的HeaderViewHolder实例
     */
    HeaderViewHolder() {
    }

    /**
     * 构造函数，从表头row视图创建视图持有者
     * @param row 表头的根视图
     */
    HeaderViewHolder(View row) {
        // 保存row引用
        rowView = row;
        // 从row视图中查找并初始化各个控件
        weightView = row.findViewById(R.id.item_timeTextView1);
        // The ids are bound by position: the first to fourth TextView of the header layout become
        // the weight, length, count and done-time columns.
        lengthView = row.findViewById(R.id.item_timeTextView2);
        countView = row.findViewById(R.id.item_timeTextView3);
        doneTimeView = row.findViewById(R.id.item_timeTextView4);
    }

    /**
     * 绑定表头数据到视图
     * 设置列标题文本和样式
     */
    void bindHeader() {
        // 设置列标题文本
        weightView.setText("重量(千克)");      // 重量列名
        lengthView.setText("长度(米)");        // 长度列名
        countView.setText("数目(件)");         // 数目列名
        doneTimeView.setText("完成时间");      // 完成时间列名

        // 设置蓝色文本样式
        weightView.setTextColor(Color.BLUE);   // 纯蓝色
        lengthView.setTextColor(Color.BLUE);   // 纯蓝色
        countView.setTextColor(Color.BLUE);    // 纯蓝色
        doneTimeView.setTextColor(Color.BLUE); // 纯蓝色

        // 设置背景图片资源
        rowView.setBackgroundResource(R.drawable.bar);
    }
}
