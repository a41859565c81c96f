/*
 * Expandable list adapter that shows a chosen subset of AlarmItem groups with their items.
 * groupIndexes maps each display position to an index in groups, and each group's child rows are a
 * header at position 0 followed by its items. The shared IntPair selection names the checked group
 * and item by those indices, and the optional highlighted list paints more titles green. refresh
 * posts to a Handler so notifyDataSetChanged runs on the thread that created the adapter.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

class GroupedAdapter extends BaseExpandableListAdapter{
    private final Context context;
    private final List<AlarmItem> groups;
    private final List<Integer> groupIndexes;
    private final IntPair selection;
    private List<Integer> highlighted;
    private final boolean checkable;
    /**
     * Bound to the looper of the thread that constructs the adapter; constructing it on a thread
     * without a looper throws.
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            notifyDataSetChanged();
            return true;
        }
    });

    /**
     * Leaves highlighted null, so only the selected group is painted green.
     */
    GroupedAdapter(Context context, List<AlarmItem> groups, List<Integer> groupIndexes, boolean checkable,IntPair selection) {
        this.context = context;
        this.groups = groups;
        this.groupIndexes = groupIndexes;
        this.checkable = checkable;
        this.selection = selection;
    }

    GroupedAdapter(Context context, List<AlarmItem> groups, List<Integer> groupIndexes, boolean checkable, IntPair selection,List<Integer> highlighted) {
        this.context = context;
        this.groups = groups;
        this.groupIndexes = groupIndexes;
        this.checkable = checkable;
        this.selection = selection;
        this.highlighted = highlighted;
    }

    void refresh(){
        refreshHandler.sendMessage(new Message());
    }
    @Override
    public Object getGroup(int groupPosition) {
        // Maps a display position to a groups index: with groupIndexes [4, 7], position 1 returns
        // groups.get(7).
        return groups.get(groupIndexes.get(groupPosition));
    }
    @Override
    public int getGroupCount() {
        return groupIndexes.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return childPosition>0;
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        int s = groups.get(groupIndexes.get(groupPosition)).items.size();
        // Adds one row for the header when the group has items: 3 items give 4 children, and an
        // empty group gives none.
        return s>0?s+1:0;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        AlarmItem g = groups.get(groupIndexes.get(groupPosition));
        // Child 1 is items[0]; the header and positions past the last item give null.
        if(childPosition>0 && childPosition-1<g.items.size()) return g.items.get(childPosition-1);
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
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
        // selection.start is a groups index, so it is compared with i rather than groupPosition;
        // -1 never matches.
        boolean checked = s==i && s>=0;
        boolean isHighlighted = highlighted!=null && highlighted.contains(i);
        titleViewHolder.bindWithFlags((AlarmItem) getGroup(groupPosition),checked,isHighlighted);
        return convertView;
    }
    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ItemRow itemRow;
        if(convertView == null || convertView.getTag()==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item,null);
            itemRow = new ItemRow(convertView,checkable);
            convertView.setTag(itemRow);
        }else{
            itemRow = (ItemRow) convertView.getTag();
        }
        int i = groupIndexes.get(groupPosition);
        int s = selection.start;
        boolean groupChecked = i==s;
        // selection.end is an item index, so child end+1 is checked; for example, end 2 checks
        // child 3, and the header never is.
        boolean childChecked = groupChecked && s>=0 && childPosition>0 && childPosition-1==selection.end;
        // getChildrenCount is 0 or items+1, so this holds whenever the group has at least one
        // item.
        boolean multiChild = getChildrenCount(groupPosition)>1;
        if(itemRow != null) itemRow.bind((Item) getChild(groupPosition,childPosition),groupChecked,childChecked,multiChild);
        return convertView;
    }
}
