package com.lorvirio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The records of a timer under a header row, the newest first. Position 0 is the header, so
 * getItem(0) is null and record i of n sits at position n - i; Record's insert at the pressed
 * record's index lands directly below it.
 */
class RecordAdapter extends ArrayAdapter<RecordItem> {
    private final int layoutResId;
    private final List<RecordItem> records;

    RecordAdapter(Context context, int resource, List<RecordItem> records, boolean selectable) {
        super(context, resource, records);
        this.layoutResId = resource;
        this.records = records;
    }

    @Override
    public RecordItem getItem(int position) {
        return position > 0 ? records.get(records.size() - position) : null;
    }

    @Override
    public int getCount() {
        return records.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        TextView weightView = v.findViewById(R.id.item3TextView1);
        TextView lengthView = v.findViewById(R.id.item3TextView2);
        TextView girthView = v.findViewById(R.id.item3TextView3);
        RecordItem item = getItem(position);
        if (item == null) {
            weightView.setText("重量");
            lengthView.setText("长度");
            girthView.setText("计米长度");
        } else {
            weightView.setText(EditItem.toInputText(item.weight));
            lengthView.setText(EditItem.toInputText(item.length));
            girthView.setText(EditItem.formatNumber(item.girth));
        }
        return v;
    }
}
