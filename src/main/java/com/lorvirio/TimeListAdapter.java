/*
 * Backs an ExpandableListView with at most one group. The group row summarizes a CalcCache's
 * parent Item, its counts and its completion time, and the children list the cache's timestamps
 * one page at a time. Paging comes from the shared ExpandState: start and end bound the current
 * page, total is the number of entries, and while end is below total an extra footer child is
 * appended. Child position p maps to key start + p + 1 in both SparseArrays, and the count under
 * that key picks the row color. refresh posts through a Handler so that notifyDataSetChanged runs
 * on the looper thread that built the adapter.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间数据适配器,每组是一次计算单位,子项是具体的计算结果时间点
 */
public class TimeListAdapter extends BaseExpandableListAdapter {

    /**
     * 数据
     */
    private final CalcCache data;
    /**
     * 分组的展示状态
     */
    private final ScheduleAdapter.ExpandState groupState;
    /**
     * android 适合的上下文
     */
    private final Context context;
    /**
     * 刷新用
     */
    private final Handler handler;
    /**
     * 扩展文字
     */
    private final String appendText;
    /**
     * HH:mm:ss
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * yyyy年MM月dd日 HH:mm
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    /**
     * MM月dd日 HH:mm
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    /**
     * dd日 HH:mm
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd日 HH:mm");
    /**
     * 日期
     */
    private final Calendar calendar;
    /**
     * 当前年
     */
    private final int currentYear;
    /**
     * 当前月
     */
    private final int currentMonth;
    /**
     * 当前日
     */
    private final int currentDay;
    /**
     * 状态颜色
     */
    private final int[] colors;

    /**
     * @param data 准备[时间][计数]
     */
    TimeListAdapter(Context context, CalcCache data, ScheduleAdapter.ExpandState groupState) {
        this.context = context;
        this.data = data;
        this.groupState = groupState;
        this.calendar = Calendar.getInstance();
        // Today's year, month and day are captured once here, and formatTime compares against
        // them, so they stay fixed for the adapter's lifetime even if the date changes.
        this.currentYear = calendar.get(Calendar.YEAR);
        this.currentMonth = calendar.get(Calendar.MONTH);
        this.currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Six colors indexed directly by a stored count, so each count shown must be between 0 and
        // 5.
        this.colors = new int[]{context.getColor(R.color.color0), context.getColor(R.color.color1), context.getColor(R.color.color2)
                , context.getColor(R.color.color3), context.getColor(R.color.color4), context.getColor(R.color.color5)};
        // A Handler built without an explicit Looper binds to the calling thread's looper, so the
        // callback runs on that thread.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                notifyDataSetChanged();
                return true;
            }
        });
        this.appendText = context.getResources().getString(R.string.append_2);
    }

    /**
     * @param time 时间点
     * @return 根据当前日期和指定日期之间的关系, 转换成合适的显示
     */
    private String formatTime(Long time) {
        // Reuses the shared calendar to split the time into year, month and day, and the widest
        // unit that differs from today picks the pattern. For example, a time in the current month
        // on another day shows as dd日 HH:mm, and one from another year gets the full date.
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat format;
        if (year != currentYear) {// 跨年
            format = fullDateFormat;
        } else if (month != currentMonth) {// 跨月
            format = monthDayFormat;
        } else if (day != currentDay) {// 跨日
            format = dayFormat;
        } else {
            format = timeFormat;
        }
        return format.format(new Date(time));
    }

    /**
     * 通过Handler通知刷新界面
     */
    void refresh() {
        Message message = new Message();
        handler.sendMessage(message);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Long time = null;
        // Returns null for the footer child. Otherwise the key is start + childPosition + 1, read
        // only when it is below the array's size; for example, start 20 and child 0 read key 21.
        if (groupState.end >= groupState.total || childPosition < groupState.end - groupState.start) {// 不是页脚
            if (groupState.start + childPosition + 1 < data.timestamps.size()) {
                time = data.timestamps.get(groupState.start + childPosition + 1);
            }
        }
        return time;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        LinearLayout row;
        boolean needChild = true;// 需要子项
        // The footer is the child at index end - start and exists only while end is below total.
        // For example, start 0, end 20 and total 50 make child 20 the footer.
        if (groupState.end < groupState.total && childPosition >= groupState.end - groupState.start) {// 显示加载 页脚
            needChild = false;
        }
        // Data rows and the footer share one view type, so a recycled row of the other kind is
        // built again.
        if (convertView == null || (((HeaderViewHolder) convertView.getTag()).weightView != null) != needChild) {
            holder = new HeaderViewHolder();
            row = new LinearLayout(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li == null) {
                Log.e("计米器闹钟", "扩展li=null");
                return null;
            }
            if (needChild) {// 标准数据
                li.inflate(R.layout.item_time_child, row);
                holder.weightView = row.findViewById(R.id.item_2timeTextView1);
                holder.lengthView = row.findViewById(R.id.item_2timeTextView2);
            } else {// 页脚
                li.inflate(R.layout.footer_nextpage, row);
            }
            // The footer also gets a holder with weightView left null, which is how the recycle
            // check tells the two kinds apart.
            row.setTag(holder);
        } else {
            row = (LinearLayout) convertView;
            holder = (HeaderViewHolder) row.getTag();
        }
        if (needChild) {
            SparseArray<Long> times = this.data.timestamps;
            SparseArray<Integer> counts = this.data.counts;
            int target = groupState.start + childPosition + 1;
            Long time = times.get(target);
            Integer count = counts.get(target);
            // A key missing from either array returns the row without setting its texts or colors.
            if (time == null || count == null || holder == null) {// 缺少数据
                return row;
            }
            //数据集中保存的是自0开始的,显示是从1开始的
            holder.weightView.setText(String.format(appendText, "第" + target, "件"));
            holder.lengthView.setText(formatTime(time));
            holder.weightView.setBackgroundColor(colors[count]);
            holder.lengthView.setBackgroundColor(colors[count]);
        }
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A partial group has no children. Otherwise the count is end - start, plus one for the
        // footer while entries remain: start 0, end 20, total 50 gives 21, and start 40, end 50,
        // total 50 gives 10.
        int size = 0;// 最小是0
        if (!groupState.partial) {
            if (groupState.end < groupState.total) {// 中间显示,包含一个子项页脚
                size = groupState.end - groupState.start + 1;
            } else {// 最后一页
                size = groupState.end - groupState.start;
            }
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data;
    }

    @Override
    public int getGroupCount() {
        // One group while data is set and none when it is null, so the list only ever asks for
        // group 0.
        return data != null ? 1 : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;
        LinearLayout linearLayout;
        // Only a null convertView is inflated; a recycled group row is reused with its stored
        // holder.
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            linearLayout = new LinearLayout(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (li != null) {
                li.inflate(R.layout.item_time_group, linearLayout);
                viewHolder.rowView = linearLayout;
                viewHolder.weightView = linearLayout.findViewById(R.id.item_timeTextView1);
                viewHolder.lengthView = linearLayout.findViewById(R.id.item_timeTextView2);
                viewHolder.countView = linearLayout.findViewById(R.id.item_timeTextView3);
                viewHolder.doneTimeView = linearLayout.findViewById(R.id.item_timeTextView4);
                linearLayout.setTag(viewHolder);
            } else {
                return null;
            }
        } else {
            linearLayout = (LinearLayout) convertView;
            viewHolder = (HeaderViewHolder) linearLayout.getTag();
        }
        Item item = this.data.parent;
        viewHolder.weightView.setText(EditItem.formatNumber(item.getWeight()));
        viewHolder.lengthView.setText(EditItem.formatNumber(item.getLength()));
        int total = groupState.total;
        int shown = groupState.shown;
        // Not partial: shown 0 gives total alone, otherwise total-shown. Partial: total-total
        // while shown is below total, otherwise total-shown. For example, total 50 with shown 30
        // shows 50-30, or 50-50 when partial.
        viewHolder.countView.setText(!groupState.partial ? (shown == 0 ? total + "" : total + "-" + shown) : (shown < total ? total + "-" + total : total + "-" + shown));
        // Key total is the highest key the child mapping reaches on the last page, where end
        // equals total; a missing key shows an empty string.
        Long time = this.data.timestamps.get(groupState.total);// 完成时间,注意要使用末尾值
        viewHolder.doneTimeView.setText(time == null ? "" : formatTime(time));
        viewHolder.weightView.setTextColor(Color.RED);
        viewHolder.lengthView.setTextColor(Color.RED);
        viewHolder.countView.setTextColor(Color.RED);
        viewHolder.doneTimeView.setTextColor(Color.RED);
        // A partial group uses the bar background; any other uses the dropdown background.
        viewHolder.rowView.setBackgroundResource(!groupState.partial ? R.drawable.dropdown : R.drawable.bar);
        return linearLayout;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
