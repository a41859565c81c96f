/*
 * Shows a full-width popup window whose content is a list view backed by the adapter passed in.
 * The constructor stores the context, items and adapter, then inflates the layout and wires the
 * list to the adapter in one pass.
 */
package alarm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorvirio.R;
import com.lorvirio.SwipeAdapter;

import java.util.List;

public class ListPopup<T> extends PopupWindow {
    ListView listView;
    Context context;
    private final List<T> items;
    private final SwipeAdapter adapter;

    public ListPopup(Context context,List<T> items, SwipeAdapter swipeAdapter) {
        super(context);
        this.context = context;
        this.items = items;
        this.adapter = swipeAdapter;
        // initView reads the context and adapter fields, so both must be assigned before this
        // call.
        initView();
    }

    @SuppressLint("PrivateResource")
    private void initView() {
        // Inflated with a null parent, so the layout root's own layout params are not applied; the
        // width and height set on the popup below decide its size.
        View contentView = LayoutInflater.from(context).inflate(R.layout.tinks, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key input, such as the back key, while it is shown.
        setFocusable(true);
        // Fully transparent background.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView = contentView.findViewById(R.id.tinksListView1);
        // A transparent hint keeps the list transparent while scrolling instead of filling it with a cache
        // colour.
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Divider colour and thickness come from resources; getDimensionPixelSize rounds the
        // dimension to whole pixels.
        listView.setDivider(new ColorDrawable(context.getColor(R.color.deepskyblue)));
        listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.mtrl_btn_elevation));
        listView.setAdapter(adapter);
    }
}
