package com.lorvirio;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows one image-and-text cell for each WarnItem in a list it holds by reference. bind chooses
 * the text from note, then label, then the distance with a metre suffix, picks the icon by whether
 * a label is set, and picks the background colour by the enabled flag. Click and long-click
 * handlers are attached at bind time, only when a listener is set, and pass the cell view and its
 * bound item to that listener.
 */
public class WarnImageAdapter extends RecyclerView.Adapter<WarnImageAdapter.ImageViewHolder> {

    private final int layoutResId;
    private final List<WarnItem> items;
    private ItemListener listener;

    WarnImageAdapter(List<WarnItem> items, int layoutResId) {
        this.layoutResId = layoutResId;
        // The list is stored without copying, so the adapter always reads the caller's current
        // list.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        WarnItem item = items.get(position); //item是一个数据。 接着就是填充数据
        holder.bind(item);

        // With no listener at bind time no handlers are attached, and handlers from an earlier
        // bind of the same holder are left in place.
        if (listener != null) {  //点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is the one captured at this bind, so the callback receives the data the
                    // cell was showing when it was bound.
                    listener.onItemClick(holder.itemView, item);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {  //长按
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(holder.itemView, item);
                    // Returning true consumes the long press, so it is not also delivered as a
                    // click.
                    return true;
                }
            });
        }

    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {  //这里的加载 可以理解为生成ImageViewHolder对象
        // attachToRoot is false because the RecyclerView attaches the view itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ImageViewHolder(rootView); //返回一个Holder
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public interface ItemListener {
        void onItemLongClick(View view, WarnItem item);

        void onItemClick(View view, WarnItem item);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        View rootView;  //每个item
        ImageView image;
        TextView text;

        ImageViewHolder(View itemView) {
            super(itemView); //必须显式调用父类的构造方法
            this.rootView = itemView;
            image = itemView.findViewById(R.id.warn_image);
            text = itemView.findViewById(R.id.warn_text);
        }

        void bind(WarnItem item) {

            //两个三元运算符。 如果为空字符串 或 null 那么就走第二个。 如果第二个中添加了标签了，就赋值标签，否则就直接赋值距离
            text.setText(!TextUtils.isEmpty(item.note) ? item.note :! TextUtils.isEmpty(item.label) ? item.label : item.distance + "米");
            // A labelled item shows the ringtone icon and an unlabelled one shows the phone icon.
            int imageId = !TextUtils.isEmpty(item.label) ? R.drawable.ringtones : R.drawable.phone133;
            image.setImageResource(imageId);
            // The background colour shows the enabled state.
            image.setBackgroundResource(item.enabled ? R.color.color3 : R.color.color1);
        }
    }
}
