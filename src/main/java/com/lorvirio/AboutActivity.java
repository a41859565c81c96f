/*
 * Inflates the plain_text layout and fills its one TextView with a fixed description string built
 * in code; the screen keeps no state and takes no input.
 */
package com.lorvirio;

import android.os.Bundle;
import android.widget.TextView;

/** 关于: a plain text screen. */
public class AboutActivity extends FontScaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_text);
        TextView text = findViewById(R.id.plainText);
        text.setText("计米器闹钟\n\n三个机台，每台两个计米器：按速度计算米数，到达设定值时响铃、通知和振动；"
                + "任务书按产品自动设定米数，并可预测完成时间。");
    }
}
