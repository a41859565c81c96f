/*
 * Shows a list of WarnItems, each row with a button carrying the label, a note, and two checkboxes
 * for the enabled and important flags. Each checkbox stores its row position as a tag. One shared
 * check listener reads that tag, finds the item, and writes the new state into it. Only the
 * enabled toggle notifies the ChangeCallback. Tapping the button opens that button's context menu.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class WarnAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResId;
    private final List<WarnItem> items;
    private final CompoundButton.OnCheckedChangeListener checkListener;
    private final View.OnClickListener clickListener;
    private ChangeCallback listener;

    WarnAdapter(Context context, int resource, List items) {
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        // items is the same list handed to super, so the check listener changes the very objects
        // the ArrayAdapter displays.
        this.items = items;
        // A single instance of each listener serves every row; rows are told apart by tag and view
        // id, not by separate listener objects.
        clickListener = new ContextMenuClickListener();
        checkListener = new CheckChangeListener();
    }


    @Override
    public WarnItem getItem(int position) {
        return (WarnItem)super.getItem(position);
    }

    void setListener(ChangeCallback listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated on every call, so no listener from an
        // earlier row is attached when the checkboxes are filled.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        Button button = view.findViewById(R.id.warn_describe);
        TextView noteView = view.findViewById(R.id.warn_text);
        CheckBox enableBox = view.findViewById(R.id.warn_enable);
        CheckBox importanceBox = view.findViewById(R.id.warn_importance);
        WarnItem item = getItem(position);
        if (item != null) {
            button.setText(item.label);
            noteView.setText(item.note);
            // The checked states are set before the listeners are attached, so filling a row does
            // not fire onCheckedChanged or the callback.
            enableBox.setChecked(item.enabled);
            importanceBox.setChecked(item.important);
            button.setOnClickListener(clickListener);
            enableBox.setTag(position);
            importanceBox.setTag(position);
            enableBox.setOnCheckedChangeListener(checkListener);
            importanceBox.setOnCheckedChangeListener(checkListener);
        }
        return view;
    }

    public interface ChangeCallback {
        void onChanged();
    }

    class ContextMenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.showContextMenu();
        }
    }

    class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        @SuppressLint("NonConstantResourceId")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag set in getView holds the row position, which indexes straight into items.
            int position = (int)buttonView.getTag();
            WarnItem item = WarnAdapter.this.items.get(position);
            // The view id decides which flag changes, because both checkboxes share this listener.
            switch (buttonView.getId()) {
                case R.id.warn_enable:
                    item.enabled = isChecked;
                    // Only enabled changes notify the callback; importance changes are stored
                    // without notice.
                    if (listener != null)
                        listener.onChanged();
                    break;
                case R.id.warn_importance:
                    item.important = isChecked;
                    break;
            }
        }
    }
}
