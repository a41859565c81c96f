package alarm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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

    public ListPopup(Context context,List<T > LazzyModeAdapter, SwipeAdapter swipeAdapter) {
        super(context);
        this.context = context;
        this.items = LazzyModeAdapter;
        this.adapter = swipeAdapter;
        initView();
    }

    @SuppressLint("PrivateResource")
    private void initView() {
        View inflate = LayoutInflater.from(context).inflate(R.layout.tinks, null);
        setContentView(inflate);
        // Full width, height wrapping the list; focusable so the popup takes key input.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 0x000000 has alpha 0, so the background is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x000000));
        listView = inflate.findViewById(R.id.tinksListView1);
        // Hint 0 keeps the list transparent while scrolling instead of filling it with a cache
        // colour.
        listView.setCacheColorHint(0);
        listView.setDivider(new ColorDrawable(context.getColor(R.color.deepskyblue)));
        listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.mtrl_btn_elevation));
        listView.setAdapter(adapter);
    }
}
