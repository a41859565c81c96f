/*
 * Supplies a spinner with category strings from a shared CategoryList and shows each one in a
 * plain TextView, which is reused when the spinner passes one back. The adapter keeps a reference
 * to the list, so its count and items follow the list's current contents.
 */
package com.lorvirio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class ScheduleSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final ScheduleControllerActivity.CategoryList categoryList;

    ScheduleSpinnerAdapter(Context context, ScheduleControllerActivity.CategoryList categoryList) {
        this.context = context;
        this.categoryList = categoryList;
    }

    @Override
    public int getCount() {
        return categoryList.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryList.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            tv = new TextView(context);
        } else {
            tv = (TextView)convertView;
        }
        tv.setTextSize(20);
        // Position 0 always shows a fixed label instead of categories.get(0), while getItem(0)
        // still returns the stored entry.
        tv.setText(position > 0 ? categoryList.categories.get(position) : "所有的");
        return tv;
    }
}
