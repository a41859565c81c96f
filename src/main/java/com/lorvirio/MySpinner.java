/*
 * Builds a spinner from a button and a ListPopup: the button shows the current value, and tapping
 * it opens a list drawn by a SwipeAdapter. setAdapter must run before any other method, since it
 * sets items and creates the popup. Swipes remove entries and taps select them, and each event is
 * passed on to the optional ItemListener.
 */
package com.lorvirio;

import alarm.ui.ListPopup;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class MySpinner extends LinearLayout {

    Button valueButton;
    View mainView;
    Context context;
    List items;
    ListPopup popup;
    SwipeAdapter adapter;
    ItemListener itemListener;

    public void showDropDown(){
        popup.setWidth(mainView.getWidth());
        popup.showAsDropDown(valueButton);
    }

    public MySpinner(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;
        initViews();
    }

    private void initViews(){
        // Inflating with this as the parent attaches the layout and returns this view itself, so
        // mainView is the spinner.
        mainView = LayoutInflater.from(context).inflate(R.layout.myspinner_layout, this);
        valueButton = mainView.findViewById(R.id.myspinner_val);
    }

    public void setAdapter(SwipeAdapter adapter){
        this.adapter = adapter;
        this.items = adapter.items;
        // A listener already set on the adapter is kept, and the remove and select handling below
        // is then not installed.
        if(adapter.getListener() == null){
            //配置点击和滑动监听
            this.adapter.setListener(new SwipeAdapter.ItemActionListener() {
                @Override
                public void onItemSwiped(int position){
                    // The last item can never be swiped away: with 3 items, positions 0 and 1 can
                    // be removed but 2 cannot.
                    if(position >= items.size() - 1)return;
                    items.remove(position);
                    MySpinner.this.adapter.notifyDataSetChanged();
                    if(itemListener != null) itemListener.onItemRemoved(MySpinner.this, position);
                }

                @Override
                public void onItemTapped(int position){
                    // Tapping the last item changes the shown value only when it is the only item;
                    // otherwise the text and popup stay as they are, but the listener is still
                    // told.
                    if(position < items.size() - 1 || (items.size() == 1 & position == 0)){
                        valueButton.setText(items.get(position).toString());
                        popup.dismiss();
                    }
                    if(itemListener != null) itemListener.onItemSelected(MySpinner.this, position);
                }
            });
        }
        this.popup = new ListPopup<>(context, items, this.adapter);

        valueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });

        //设置默认列表项
        if(items.size()>0) setSelection(0);
    }

    public void setOnItemListener(ItemListener listener){
        itemListener = listener;
    }

    //设置当前项
    public void setSelection( int position){
        if(position < items.size()) valueButton.setText(items.get(position).toString());
    }

    //设置当前值
    public void setSpinnerVal( String value){
        if( (value == null || value.equals("")) && items != null) {
            int size = items.size();
            // A null or empty value shows the last item instead, and this cast needs that item to
            // be a String.
            if(size > 0) value = (String) items.get(size - 1);
        }
        valueButton.setText(value);
    }

    public interface ItemListener{
        void onItemSelected(MySpinner v, int position);
        void onItemRemoved(MySpinner v, int position);
    }
}
