package com.lorvirio;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import alarm.ui.ParcelableItem;

import java.util.HashMap;

/**
 * 铃声列表适配器类
 * 负责将铃声数据展示在ListView中，提供视图复用功能
 * 继承自BaseAdapter，实现自定义的列表数据绑定逻辑
 */
class SoundListAdapter extends BaseAdapter {
    // 上下文对象，用于加载布局资源和系统服务
    Context context;
    // 布局资源ID，指定列表项的XML布局文件
    private final int layoutResId;
    // 铃声数据映射表，存储所有可用的铃声信息，键为铃声ID，值为ParcelableItem对象
    private final HashMap<Integer, ParcelableItem> items;
    // 当前选中的铃声项，用于高亮显示和状态标识
    private final ParcelableItem selected;

    /**
     * 适配器构造函数
     * 初始化上下文、布局资源、铃声数据和选中项
     * @param context 上下文对象
     * @param layoutResId 列表项布局资源ID
     * @param items 铃声数据映射表
     * @param selected 当前选中的铃声项
     */
    SoundListAdapter(Context context, int layoutResId, HashMap<Integer, ParcelableItem> items, ParcelableItem selected) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.selected = selected;
    }

    /**
     * 获取列表项数量
     * @return 铃声总数
     */
    @Override
    public int getCount() {
        // The row count equals the map size, which matches positions only while the keys run from
        // 0 without gaps.
        return items.size();
    }

    /**
     * 根据位置获取列表项
     * @param position 列表项位置
     * @return 对应位置的铃声项对象
     */
    @Override
    public Object getItem(int position) {
        // position is used as a map key. A missing key yields null, and getView then leaves the
        // row's text unchanged.
        return items.get(position);
    }

    /**
     * 获取列表项ID
     * 直接返回位置索引作为ID
     * @param position 列表项位置
     * @return 列表项ID
     */
    @Override
    public long getItemId(int position) {
        // ID = 位置
        return position;
    }

    /**
     * 获取列表项视图
     * 实现视图复用机制
     * @param position 列表项位置
     * @param convertView 可复用的视图对象
     * @param parent 父容器
     * @return 配置好的列表项视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LinearLayout itemLayout;

        // 视图复用机制：检查是否有可复用的视图
        if (convertView == null) {
            // 创建新的LinearLayout作为列表项容器
            itemLayout = new LinearLayout(context);

            // 获取布局填充器，用于加载XML布局文件
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return null;

            // 填充布局到LinearLayout中
            inflater.inflate(layoutResId, itemLayout);

            // 创建ViewHolder并缓存视图引用，避免重复查找
            holder = new ViewHolder();
            holder.label = itemLayout.findViewById(R.id.tinknameTextView1);
            itemLayout.setTag(holder); // 将ViewHolder与视图关联
        } else {
            // 复用已有的视图
            itemLayout = (LinearLayout) convertView;
            // 从缓存中获取ViewHolder
            holder = (ViewHolder) itemLayout.getTag();
        }

        // 获取当前位置的铃声项数据
        ParcelableItem rowItem = (ParcelableItem) getItem(position);

        // 绑定数据到视图
        if (rowItem != null) {
            // 设置铃声名称，如果名称为空则显示"【】"
            holder.label.setText(TextUtils.isEmpty(rowItem.name) ? "【】" : rowItem.name);
            
            // 根据铃声状态设置文本颜色（仅在有选中项时）
            int color = 0xFF0F6F10;  // 默认：深绿色
            // selected is final, so for one adapter either every row gets a color or none does and
            // the layout color stays.
            if (selected != null) {

                // The selected row is matched by sound ID (value), not by object identity.
                if (rowItem.enabled) {
                    // 启用的铃声
                    if (rowItem.value != selected.value)
                        // 不是当前选中项：蓝色
                        color = 0xFF28AED5;
                    else
                        // 当前选中项：深绿色
                        color = 0xFF0F6F10;
                } else
                    // 禁用的铃声：半透明蓝色
                    color = 0x2028AED5;

                // 0x20 alpha is 32 out of 255, about 12.5% opacity, so disabled sounds appear
                // faint.
                holder.label.setTextColor(color);
            }
        }

        return itemLayout;
    }

    /**
     * ViewHolder类，用于缓存列表项视图引用
     * 避免重复调用findViewById
     */
    private class ViewHolder {
        // 铃声名称显示文本视图
        TextView label;
    }
}
