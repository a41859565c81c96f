/*
 * Expandable list adapter over AlarmItem groups in which each item row hosts its own nested
 * ExpandableListView, fed by a TimeListAdapter, that reveals the item's times one page of
 * childLimit at a time. Child 0 of every group is a header row. getChild maps later rows through
 * groupIndexes, while getChildView reads the row's Item from allGroups by display position. An
 * ExpandState per row holds the visible window, which the nested list's click listener advances
 * and its expand listener resets; both recompute the nested list's height from dimension
 * resources. The shared selection marks the checked group's title.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.List;

public class ScheduleAdapter extends BaseExpandableListAdapter{
    /**
     * Page size: how many time rows the nested list reveals per step.
     */
    private final int childLimit = 100;
    private final Context context;
    private final List<AlarmItem> groups;
    private final List<Integer> groupIndexes;
    private final IntPair selection;
    private final List<AlarmItem> allGroups;
    ScheduleAdapter(Context context, List<AlarmItem> groups, List<Integer> groupIndexes, IntPair selection, List<AlarmItem> allGroups){
        this.context = context; this.groups = groups; this.groupIndexes = groupIndexes; this.selection = selection; this.allGroups = allGroups;
    }
    /**
     * Starts collapsed at one header height, with no dividers or group indicator.
     */
    private ExpandableListView createListView(){
        ExpandableListView list = new ExpandableListView(context);
        list.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2)));
        list.setDividerHeight(0);
        list.setChildDivider(null);
        list.setGroupIndicator(null);
        return list;
    }
    @Override
    public AlarmItem getGroup(int groupPosition) {return groups.get(groupIndexes.get(groupPosition));}
    @Override
    public int getGroupCount() {return groupIndexes.size();}
    @Override
    public long getGroupId(int groupPosition) {return groupPosition;}
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {return childPosition>0;}
    @Override
    public boolean hasStableIds() {return true;}
    @Override
    public int getChildrenCount(int groupPosition) {
        AlarmItem un = this.groups.get(groupIndexes.get(groupPosition));
        int s = un.items.size();
        // Adds one row for the header when the group has items; an empty group has no children.
        return s>0?s+1:0;
    }
    @Override
    public CalcCache getChild(int groupPosition, int childPosition) {
        // Returns null for the header, for an out-of-range index and for items that are not
        // CalcCache.
        if(!(childPosition > 0)) return null;
        AlarmItem g = groups.get(groupIndexes.get(groupPosition));
        if (childPosition - 1 >= g.items.size()) return null;
        Item obj = g.items.get(childPosition-1);
        return (obj instanceof CalcCache) ? (CalcCache) obj : null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {return childPosition;}
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TitleViewHolder titleViewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.book_title,null);
            titleViewHolder = new TitleViewHolder(convertView);
            convertView.setTag(titleViewHolder);
        }else{
            titleViewHolder = (TitleViewHolder) convertView.getTag();
        }
        int i = groupIndexes.get(groupPosition);
        int s = selection.start;
        // selection.start is a groups index, compared with i; -1 never matches.
        boolean checked = s==i && s>=0;
        titleViewHolder.bind(getGroup(groupPosition),checked);

        return convertView;
    }
    @SuppressLint("InflateParams")
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(childPosition<=0){
            // Child 0 用于 表头
            HeaderViewHolder viewHolder;
            // An untagged recycled view is inflated afresh.
            if(convertView == null || convertView.getTag() == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_time_group, null);
                viewHolder = new HeaderViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }
            if(viewHolder != null) viewHolder.bindHeader();
        }else{
            Item item=null;
            try{
                // Read from allGroups by display position; an index past either list is logged and
                // leaves item null.
                item = allGroups.get(groupPosition).items.get(childPosition - 1);
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }

            if(item==null) // 子项读取失败时返回空视图
                return new View(context);
            // Single-element array so the anonymous listeners can share a flag; it is set after
            // paging, so the next expand returns to the first page.
            final boolean[] expanded = new boolean[1];
            final int count = item.getCount();
            final int remainder = item.getRemainder();
            // Overrides the framework's value: the row is final when the item is locked or its
            // remainder reaches its count, and a final row's expanded height then counts no time
            // rows.
            isLastChild = item.locked || remainder>=count;
            final CalcCache entity = getChild(groupPosition,childPosition);

            // count becomes the total, and remainder becomes the lowest start of the window.
            final ExpandState expand = new  ExpandState(count, remainder, isLastChild);
            final TimeListAdapter timeAdapter = new TimeListAdapter(context,entity, expand);

            // 嵌套的时间列表视图
            final ExpandableListView list = createListView();
            list.setAdapter(timeAdapter);
            final boolean finalIsLastChild = isLastChild;
            list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    if (expanded[0]) {
                        Log.w("计米器闹钟", "entity.init()");
                        expanded[0]=false;
                        expand.reset();
                        timeAdapter.refresh();
                    }
                    int  headerHeight = (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2);
                    // Expanded height is the header, plus one parent_expandable_list_height per
                    // visible time, plus one more header height while times remain, plus 60. For
                    // example, with a 40 px header, 30 px rows and window 0..100 of 250: 40 + 3000
                    // + 40 + 60 = 3140.
                    int timeList = finalIsLastChild?0:((expand.end-expand.start)* (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height));
                    int more = (expand.end>=expand.total||finalIsLastChild)? 0: (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2);
                    int expandHeight = headerHeight+timeList+more;
                    Log.w("计米器闹钟","展开高度="+expandHeight);
                    list.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,expandHeight+60));
                }
            });
            list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    // Back to the collapsed single-header height.
                    list.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2)));
                }
            });
            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // childPosition counts inside the nested list. A click at or past the last
                    // visible time while times remain pages forward, and any other click collapses
                    // the nested group. For example, with window 0..100 of 250, clicking child 100
                    // moves the window to 100..200.
                    if(expand.end<expand.total && childPosition>=expand.end-expand.start){
                        // 延伸列表：子视图尾部索引小于总数
                        expand.expandBy(childLimit);
                        if(expand.canExpand()){
                            expanded[0] = true;
                            int  headerHeight = (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2);
                            int timeList = finalIsLastChild?0:((expand.end-expand.start)* (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height));
                            int more = expand.end>=expand.total? 0: (int) context.getResources().getDimension(R.dimen.parent_expandable_list_height2);
                            int expandHeight = headerHeight+timeList+more;
                            list.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,expandHeight+60));
                            timeAdapter.refresh();
                        }
                    }else{
                        list.collapseGroup(groupPosition);
                    }
                    // Returns false, so the click is not consumed.
                    return false;
                }
            });
            // A new nested list is built for every item row, so convertView is never reused for
            // these rows.
            return list;
        }
        return convertView;
    }
    /**
     * Visible window [start, end) over total times. clamp moves start up to shown and down to
     * total, and lifts end to at least start+childLimit, capped at total.
     */
    class ExpandState{
        int start,end,total,shown;
        boolean partial;
        ExpandState(int total,int shown,boolean partial){
            this.total=total; this.shown=shown; this.partial=partial;
            reset();
        }
        void reset(){
            // With total 250 and shown 30, reset gives start 30 and end 130: start is lifted to
            // shown and end to 30+100.
            start=0; end=childLimit;
            clamp();
        }
        boolean canExpand(){return start<total;}
        void clamp(){
            int s = start>=shown ? Math.min(start,total) : shown;
            int e = end>total?total : ((end<s+childLimit)? Math.min(s+childLimit,total) : end);
            start = s;
            end = e;
        }
        void expandBy(int count){
           // The next page begins where the last ended, and clamp trims end to total; for example,
           // start 200 and end 300 of 250 becomes 200..250.
           start = end;
           end = start + count;
           clamp();
        }
    }
}
