/*
 * Shows a list of Items beneath one header row. Position 0 is the header and position n shows
 * items[n-1], so getItem, getPosition and getCount all shift by one. getView reuses rows through a
 * ViewHolder and writes either the column titles or an item's weight, length and count.
 * Highlighting follows the selectedIndex of the BookItemSelection passed to the constructor.
 */
package com.lorvirio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * 重量数据适配器类
 * 负责将重量、长度和数量数据展示在ListView中，并维护选中状态
 * 继承自ArrayAdapter，提供自定义的列表项绘制和数据绑定
 */
class WeightAdapter extends ArrayAdapter<Item> {
    // 布局资源ID，指定列表项的XML布局文件
    private final int layoutResId;
    // 重量数据列表，存储所有重量项的信息
    private final List<Item> items;

    private final Command.IndexHolder selection = null;  // 当前选择状态（始终为空）
    private final boolean highlightSelection;          // 是否处理选中高亮
    Locale locale = Locale.getDefault();       // 获取本地化区域设置，用于数字格式化
    /**
     * Read on every getView call, so a row's highlight reflects selectedIndex at the moment that
     * row is drawn.
     */
    private final CreatBookItemActivity.BookItemSelection selectionBook;       // 书籍项选择状态

    /**
     * 构造函数
     * @param context 上下文对象
     * @param resource 列表项布局资源ID
     * @param objects 重量数据列表
     * @param book 书籍项选择状态，用于跟踪当前选中的书籍项
     */
    WeightAdapter(Context context, int resource, List<Item> objects, CreatBookItemActivity.BookItemSelection book) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.items = objects;
        this.highlightSelection = true;
        this.selectionBook = book;
    }

    /**
     * 获取指定位置的列表项
     * Note: 位置0是表头项，所以实际数据从位置1开始
     * @param position 列表项位置
     * @return 对应重量项对象，表头项返回null
     */
    @Override
    public Item getItem(int position) {
        // Position 0 is the header and has no Item; position 3, for example, returns items[2].
        if (position > 0)
            return items.get(position - 1);
        else
            return null;
    }

    /**
     * 获取指定重量项的位置
     * Note: 考虑到表头项占用了位置0，所以数据位置需要加1
     * @param value 要查找位置的重量项
     * @return 重量项在列表中的位置
     */
    @Override
    public int getPosition(Item value) {
        // An Item that is not in the list gives indexOf -1, so the result is 0, the header
        // position.
        return items.indexOf(value) + 1;
    }

    /**
     * 获取列表项总数
     * Note: 包含表头项，所以总数为数据数量加1
     * @return 列表项总数
     */
    @Override
    public int getCount() {
        // An empty list still has one row: the header.
        return items.size() + 1;
    }

    /**
     * 获取列表项ID
     * Note: 使用位置索引作为项的ID
     * @param position 列表项位置
     * @return 列表项的ID（等于位置索引）
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取列表项视图
     * 负责数据绑定和视图状态更新
     * @param position 列表项位置
     * @param convertView 可复用的视图对象
     * @param parent 父容器
     * @return 配置好的列表项视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            // With a null parent, the layout_ attributes of the row's root element are not
            // applied.
            v = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            // 创建并缓存ViewHolder，避免重复调用findViewById
            holder = new ViewHolder();
            holder.weightView = v.findViewById(R.id.itemTextView1);
            holder.lengthView = v.findViewById(R.id.itemTextView2);
            holder.countView = v.findViewById(R.id.itemTextView3);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // 处理表头项（位置0）
        if (position == 0) {
            // 更新列标题文本
            holder.weightView.setText("重量(千克)");
            holder.lengthView.setText("长度(米)");
            holder.countView.setText("数目(件)");
            // A recycled, highlighted row gets the normal colour back.
            holder.weightView.setTextColor(0xFF20315C);
            holder.lengthView.setTextColor(0xFF20315C);
            holder.countView.setTextColor(0xFF20315C);
        }

        // 处理数据项（位置1以上）
        if (position > 0) {
            // 获取当前位置的重量项（注意：getItem方法会自动处理位置偏移）
            Item rowItem = getItem(position);
            
            // 更新数据显示
            holder.weightView.setText(rowItem.getWeight() != 0 ? EditItem.formatNumber(rowItem.getWeight()) : "");
            // As with weight, a zero length shows as an empty cell instead of 0, so an Item with
            // only count 5 shows blank, blank, 5.
            holder.lengthView.setText(rowItem.getLength() != 0 ? EditItem.formatNumber(rowItem.getLength()) :  "");
            // %d follows the default locale, which can render digits in that locale's script.
            holder.countView.setText(String.format(locale, "%d", rowItem.getCount()));

            // 处理选中高亮
            if (highlightSelection) {
                // 处理SelectionState
                if (selection != null) {
                    // 高亮选中数量项的文本
                    if (selection.index >= 0 && position == (selection.index + 1)) {
                            holder.countView.setTextColor(Color.BLUE); // 蓝色高亮

                    }else {//取消选中高亮
                        holder.countView.setTextColor(0xFF20315C);

                    }
                }
                // 处理BookItemSelection（CreatBookItemActivity使用）
                else if (selectionBook != null) {
                    // 高亮选中行的所有列
                    if (selectionBook.selectedIndex >= 0 && position == (selectionBook.selectedIndex + 1)) {
                        // 选中状态的文本颜色
                        holder.weightView.setTextColor(0xF080DF8F);
                        holder.lengthView.setTextColor(0xF080DF8F);
                        holder.countView.setTextColor(0xF080DF8F);

                    }else {//取消选中高亮
                        // Each unselected row is reset to the normal colour because views are
                        // recycled. selectedIndex 0 matches position 1, the first Item, and a
                        // negative index leaves every row normal.
                        holder.weightView.setTextColor(0xFF20315C);
                        holder.lengthView.setTextColor(0xFF20315C);
                        holder.countView.setTextColor(0xFF20315C);

                    }
                }
            }
        }

        // When no BookItemSelection was given, data rows never set a colour, so they keep the
        // layout default or the colour of the row the view last showed.
        return v;
    }

    /**
     * ViewHolder类，用于缓存列表项视图引用
     * 避免重复调用findViewById
     */
    private class ViewHolder {
        // 重量显示文本视图
        TextView weightView;
        // 长度显示文本视图
        TextView lengthView;
        // 数量显示文本视图
        TextView countView;
    }
}
