package com.lorvirio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a two-level list in which group 0 is an extra row with no data and group i shows
 * groups.get(i - 1). A group's children are numbered slots that start just after that group's
 * remainder. Each child row shows the slot number and a horizontal RecyclerView of the WarnItems
 * whose groupIndex and childIndex match that slot. Clicking an item in the inner list reports it
 * to the WarnSelectListener and opens a context menu. The add button stores the slot in
 * selectedGroup and selectedChild and then starts InputActivity for a result with request code 55,
 * leaving those fields for whoever handles that result.
 */
public class WarnExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Built on the first launch and reused for every later one.
     */
    private Intent intent;
    private final Context context;
    private WarnSelectListener warnListener;
    private final List<Item> groups;
    private final List<WarnItem> warns;
    private final int warnType;
    private final RecyclerView.ItemDecoration divider;
    private final String formatText;

    /**
     * selectedGroup holds the index into groups (group position minus one) and selectedChild holds
     * the slot number shown in the header, not the child position; both are set just before the
     * input screen starts.
     */
    int selectedGroup;
    int selectedChild;

    // 初始化适配器，传入上下文、组数据、警告数据和警告类型
    WarnExpandableAdapter(Context context, List<Item> groups, List<WarnItem> warns, int warnType) {
        this.context = context;
        this.groups = groups;
        this.warns = warns;
        this.warnType = warnType;
        // The format string takes two string arguments, which getChildView fills with the slot
        // number text and a suffix.
        this.formatText = context.getResources().getString(R.string.append_2); //格式化字符
        // One divider instance is shared by the RecyclerViews of all child rows.
        this.divider = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL); //分隔线
        // One item listener is shared by every inner adapter this class creates; long clicks are
        // ignored.
        this.itemListener = new WarnImageAdapter.ItemListener() {
            @Override
            public void onItemLongClick(View view, WarnItem item) {
            }

            // 单击选中某个警告，并弹出上下文菜单
            @Override
            public void onItemClick(View view, WarnItem item) {
                if (warnListener != null)
                    warnListener.onWarnSelected(item);
                // The context menu opens even when no select listener is set; getChildView
                // registers each RecyclerView for context menus.
                view.showContextMenu();
            }
        };
    }

    private void launchInputActivity() {
        // The extras are fixed, so the intent is filled only once.
        if (intent == null) {
            intent = new Intent();
            intent.setClass(context, InputActivity.class);
            intent.putExtra("string_data", "请输入提醒米数");
            intent.putExtra("int_data", InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        ((Activity)context).startActivityForResult(intent, 55);
    }

    @Override
    public List<WarnItem> getChild(int groupPosition, int childPosition) {
        return null;
    }

    void setListener(WarnSelectListener listener) {
        this.warnListener = listener;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) { //获取子元素id
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //convertView 用于提高listview效率。
        Item currentItem = getGroup(groupPosition);
        HeaderViewHolder headerViewHolder;
        LinearLayout linearLayout;
        if (convertView == null) {
            // 如果convertView为null，就创建新的布局和headerViewHolder
            headerViewHolder = new HeaderViewHolder();
            linearLayout = new LinearLayout(context);

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater the method returns a blank View with no holder, and that child
            // row shows nothing.
            if (inflater == null)
                return new View(context); //返回空视图
            inflater.inflate(R.layout.item_warn_child, linearLayout);
            headerViewHolder.weightView = linearLayout.findViewById(R.id.item_warnTextView1);
            headerViewHolder.recyclerView = linearLayout.findViewById(R.id.recyclerView);
            headerViewHolder.actionButton = linearLayout.findViewById(R.id.add);

            // 设置convertView的tag
            linearLayout.setTag(headerViewHolder);
        } else {
            // 否则就从convertView的tag找到headerViewHolder，以避免重复查找
            linearLayout = (LinearLayout)convertView;
            // A reused row brings its holder in its tag, so the findViewById lookups are skipped.
            headerViewHolder = (HeaderViewHolder)linearLayout.getTag();
        }


        // Slots are numbered from remainder + 1: with a remainder of 2, child positions 0, 1 and 2
        // become slots 3, 4 and 5.
        int number = currentItem.getRemainder() + childPosition + 1;
        if (headerViewHolder != null) {
            //格式化标题文本
            headerViewHolder.weightView.setText(String.format(formatText, "第" + number, "件"));
            //添加按钮：记录位置并打开输入界面
            headerViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subtracting one turns the list position into the groups index, which is the
                    // same value the filter below compares with WarnItem.groupIndex.
                    selectedGroup = groupPosition - 1;
                    // This stores the slot number, not childPosition.
                    selectedChild = number;
                    launchInputActivity();
                }
            });

            // 筛选属于当前子项的警告数据，并设置各项数据到布局中
            List<WarnItem> warnList = new ArrayList<>();

            // An item is kept when its groupIndex and childIndex match this slot and it either has
            // a label or its typeCode equals warnType; an item with no label and a different
            // typeCode is left out even when its slot matches.
            for (WarnItem warn : warns) {
                if (warn.groupIndex == groupPosition - 1 && warn.childIndex == number
                        && (warn.label != null || warn.typeCode == warnType))
                    warnList.add(warn);
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL); //水平
            // Each bind installs a new layout manager and, below, a new inner adapter, so a reused
            // row never shows the items of its earlier slot.
            headerViewHolder.recyclerView.setLayoutManager(layoutManager);
            //复用的视图已经有分隔线时不再重复添加
            if (headerViewHolder.recyclerView.getItemDecorationCount() == 0)
                headerViewHolder.recyclerView.addItemDecoration(divider);

            // 设置图片和文本的适配器，并注册上下文菜单和点击监听
            WarnImageAdapter adapter = new WarnImageAdapter(warnList, R.layout.warn_image_layout);
            headerViewHolder.recyclerView.setAdapter(adapter);
            ((Activity)context).registerForContextMenu(headerViewHolder.recyclerView);

            // The inner adapter installs click handlers only if a listener is set when it binds
            // its rows.
            adapter.setListener(itemListener);
        }
        return linearLayout;
    }


    @Override
    public int getChildrenCount(int groupPosition) { //应该就是各子元素的个数。
        // Group 0 has no data and so never has children.
        if (groupPosition == 0)
            return 0;

        Item group = groups.get(groupPosition - 1);
        if (group == null)
            return 0;

        // With a count of 5 and a remainder of 2, the group has 3 children (slots 3 to 5); a
        // locked group, or a count that does not exceed the remainder, has none.
        int count = group.getCount() - group.getRemainder();
        return group.locked || count <= 0 ? 0 : count;
    }

    @Override
    public Item getGroup(int groupPosition) { //第0组没有对应的数据，返回null
        return groupPosition != 0 ? groups.get(groupPosition - 1) : null;
    }

    @Override
    public int getGroupCount() {
        return groups.size() + 1; //多出的第0组没有对应的数据
    }

    // 获得指定组的id
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    // 获得指定组的页面显示
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ItemRow itemRow;
        // A recycled view without a tag is treated like a missing one and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item, null);
            itemRow = new ItemRow(convertView, true);
            convertView.setTag(itemRow);
        } else {
            itemRow = (ItemRow)convertView.getTag();
        }

        // When groups is empty every group row, including row 0, is bound with enable false.
        boolean enable = groups.size() > 0;

        if (itemRow != null) {
            // For group 0 getGroup returns null, so the row is bound with a null Item.
            itemRow.bind(getGroup(groupPosition), false, false, enable);
        }
        return convertView;
    }

    // ID不稳定
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions and so are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true; //表示子item是可以选择的
    }

    /**
     * 选中警告时的回调
     */
    public interface WarnSelectListener {
        void onWarnSelected(WarnItem warnItem);
    }


    /**
     * Assigned in the constructor and handed to every inner adapter in getChildView.
     */
    WarnImageAdapter.ItemListener itemListener;
}
