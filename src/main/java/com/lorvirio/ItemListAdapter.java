/*
 * Flat list adapter that renders AlarmEntry records as table rows under a fixed header row at
 * position 0, in stored or reverse order. Each row shows a countdown ordinal, weight, length,
 * metre count and a finish time whose format drops the parts it shares with the date the adapter
 * was built. That date and one Calendar are set up in the constructor and reused by formatDate.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ItemListAdapter extends BaseAdapter{
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat
            timeFormat = new SimpleDateFormat("HH:mm:ss"),
            fullDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm"),
            monthDayFormat = new SimpleDateFormat("MM月dd日 HH:mm"),
            dayFormat = new SimpleDateFormat("dd日 HH:mm");

    Context context;
    private final int layoutRes;
    private final List<AlarmEntry> items;
    private final boolean reversed;
    private final String indexFormat;
    private final Calendar calendar;
    /**
     * Captured once, so short formats compare against the day the adapter was created, not the day
     * a row is drawn.
     */
    private final int currentYear, currentMonth, currentDay;
    ItemListAdapter(Context context, int layoutRes, List<AlarmEntry> items, boolean reversed){
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        this.reversed = reversed;
        indexFormat = context.getResources().getString(R.string.current_int);
        calendar = Calendar.getInstance();
        currentYear  = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DATE);
    }
    /**
     * Chooses the shortest format that still places the time: another year shows the full date,
     * another month shows month and day, another day of this month shows day and time, and today
     * shows HH:mm:ss. Zero gives an empty string.
     */
    private String formatDate(Long timestamp){
        if(timestamp==0) return "";
        calendar.setTimeInMillis(timestamp);
        int year  = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        Date d = new Date(timestamp);
        SimpleDateFormat f;
        if(year!=currentYear) f = fullDateFormat;
        else if(month!=currentMonth) f = monthDayFormat;
        else if(date!=currentDay) f = dayFormat;
        else f = timeFormat;
        return f.format(d);
    }
    @Override
    public AlarmEntry getItem(int id) {
        int len = items.size();
        if(id<=0) return null;
        // Position 1 is items[0] in stored order or items[len-1] when reversed; for example, with
        // len 5 reversed, position 2 gives items[3].
        return reversed ? items.get(len - id) : items.get(id - 1);
    }
    @Override
    public int getCount() {
        // One row more than items, for the header.
        return items.size()+1;
    }
    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int id, View view, ViewGroup parent) {
        RowHolder holder;
        if(view==null){
            view = LayoutInflater.from(context).inflate(layoutRes,null);
            holder = new RowHolder();
            holder.index  = view.findViewById(R.id.itemTextView0);
            holder.weight = view.findViewById(R.id.itemTextView1);
            holder.length = view.findViewById(R.id.itemTextView2);
            holder.metres = view.findViewById(R.id.itemTextView3);
            holder.finishTime = view.findViewById(R.id.itemTextView4);
            view.setTag(holder);
        }else{
            holder = (RowHolder) view.getTag();
        }
        if(id>0){
            AlarmEntry item = getItem(id);
            if(item==null) return view;
            // The ordinal counts down from the item count: with 5 items getCount is 6, so position
            // 1 shows 5 and position 5 shows 1.
            holder.index .setText(String.format(indexFormat,getCount()-id));
            // A zero weight or length is shown blank rather than as 0.
            holder.weight.setText(item.itemWeight==0?"":EditItem.formatNumber(item.itemWeight));
            holder.length.setText(item.itemLength==0?"":EditItem.formatNumber(item.itemLength));
            // Metres are always shown, zero included, unlike weight and length.
            holder.metres.setText(EditItem.formatDecimal(item.metres));
            holder.finishTime.setText(formatDate(item.timestamp));
        }else if(id==0){
            holder.index .setText("次序");
            holder.weight.setText("重量(千克)");
            holder.length.setText("长度(米)");
            holder.metres.setText("计米数(米)");
            holder.finishTime.setText("完成时间");
        }else {return view;}
        return view;
    }

    /**
     * Caches a row's five TextViews in the view tag so recycled rows skip findViewById.
     */
    private class RowHolder {
        TextView index, weight, length, metres, finishTime;
        RowHolder(){} // 创建的Holder类对象设为私有，确保只在当前类（即宿主类）内部使用
    }
}
