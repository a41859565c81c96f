/*
 * Inflates the title bar into itself and forwards clicks of its back and confirm buttons to one
 * registered listener, such as TiaoZheng's onBack and onConfirm. Clicks made before a listener is
 * set do nothing.
 */
package com.lorvirio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Title bar of the editor screens: a back control and a confirm control. */
public class TitleLayout extends LinearLayout {

    public interface OnTitleClickListener {
        void onConfirm();

        void onBack();
    }

    /**
     * Only one listener is held: a new call to setOnTitleClickListener replaces it, and null
     * silences both buttons.
     */
    private OnTitleClickListener listener;

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View mainView = LayoutInflater.from(context).inflate(R.layout.title_layout, this);
        Button back = mainView.findViewById(R.id.title_back);
        Button confirm = mainView.findViewById(R.id.title_confirm);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBack();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onConfirm();
            }
        });
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.listener = listener;
    }
}
