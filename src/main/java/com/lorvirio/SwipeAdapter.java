/*
 * List adapter that shows each item's toString in a row and turns horizontal drags on the row's
 * text into swipe or tap callbacks. getView reuses rows through a ViewHolder tag and attaches a
 * fresh touch listener each time, so the position and gesture state belong to the current binding.
 * The listener drags the text's parent with the finger. On release it calls onItemSwiped for
 * travel over 50 pixels and onItemTapped otherwise, then starts a Scroller run back toward offset
 * zero.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.List;

public class SwipeAdapter extends BaseAdapter {
    private final Context context;
    Scroller scroller;
    private ItemActionListener listener;
    /**
     * The adapter keeps the caller's list, so changes to it appear after notifyDataSetChanged.
     */
    public List items;

    public SwipeAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
        this.scroller = new Scroller(context);
    }

    private void onItemClicked(View view, int index) {
        if (this.listener != null && view.isEnabled()) {
            this.listener.onItemTapped(index);
        }
    }

    public ItemActionListener getListener() {
        return this.listener;
    }

    public void setListener(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when items move.
        return i;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        final SwipeAdapter.ViewHolder holder;
        // A row is inflated only when there is none to recycle; on reuse, the holder in the tag
        // avoids the findViewById calls.
        if (convertView == null) {
            holder = new SwipeAdapter.ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.tink_name, null);
            holder.nameView = convertView.findViewById(R.id.tinknameTextView1);
            convertView.setTag(holder);
        } else {
            holder = (SwipeAdapter.ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(this.getItem(index).toString());

        // 定义成 int[] 数组的形式是java中的数组特性, 避免在放到内部匿名内部类 MyOnTouch 里时出错, 相当于引用传递
        final int[] downX = {0};
        final float[] downRawX = new float[1];
        final boolean[] moved = {false};

        class MyOnTouch implements View.OnTouchListener {
            MyOnTouch() {

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The text view's parent is the view that gets scrolled, so the whole row moves
                // rather than the text alone.
                View rowView = (View) v.getParent();

                float currentRawX = event.getRawX();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX[0] = (int) event.getX();
                        downRawX[0] = currentRawX;
                        break;
                    // android滑动事件处理的机制之一：MotionEvent一次滑动所产生的事件组成一个事件流，一个 MotionEvent 事件输入流总是 ACTION_DOWN -（ACTION_MOVE）- ACTION_UP
                    case MotionEvent.ACTION_UP:
                        boolean isRemove = false;
                        // Travel is measured in raw screen x between down and up. Down at 100 and
                        // up at 160 is 60 pixels, over 50, so the row counts as swiped; up at 130
                        // is only 30 and counts as a tap.
                        if (moved[0]) {
                            if ((currentRawX - downRawX[0]) > 50 || (downRawX[0] - currentRawX) > 50) {
                                Log.w("张三",  "准备移除");

                                // A swipe checks the text view's enabled state, while a tap checks
                                // the row's, inside onItemClicked.
                                if (SwipeAdapter.this.listener != null && holder.nameView.isEnabled()) {
                                    SwipeAdapter.this.listener.onItemSwiped(index);
                                    Log.e("张三",  "移除");
                                }
                                isRemove = true;
                            }
                            else {
                                moved[0] = false;
                                SwipeAdapter.this.onItemClicked(rowView, index);
                            }
                        }
                        else {
                            moved[0] = false;
                            SwipeAdapter.this.onItemClicked(rowView, index);
                        }

                        rowView.scrollTo(SwipeAdapter.this.scroller.getCurrX(), SwipeAdapter.this.scroller.getCurrY());
                        // Starts a scroll from the row's current offset back to 0. The duration is
                        // 1 ms after a tap and Integer.MAX_VALUE ms after a swipe.
                        SwipeAdapter.this.scroller.startScroll(rowView.getScrollX(), rowView.getScrollY(), -rowView.getScrollX(), -rowView.getScrollY(), isRemove ? (Integer.MAX_VALUE) : 1);  // 重新赋前景色位置
                        rowView.invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (event.getX() - downX[0]);
                        // Scrolling by the negated delta moves the row's content the same way as
                        // the finger; y stays unchanged.
                        rowView.scrollBy(-deltaX, 0);
                        moved[0] = true;
                        break;
                    case MotionEvent.ACTION_CANCEL: // the list took the gesture over, so the row goes back
                        rowView.scrollTo(0, 0);
                        break;
                }
                // Consuming every event keeps the view's own click handling from running, so taps
                // reach the listener only through ACTION_UP above.
                return true;
            }
        }

        holder.nameView.setOnTouchListener(new MyOnTouch());

        return convertView;
    }

    private class ViewHolder {
        private TextView nameView;

        private ViewHolder() {
        }
    }

    public interface ItemActionListener {
        void onItemSwiped(int position);

        void onItemTapped(int position);
    }
}
