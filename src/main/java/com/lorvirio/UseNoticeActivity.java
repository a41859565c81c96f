package com.lorvirio;

import android.os.Bundle;
import android.widget.TextView;

/** 使用须知: a plain text screen, opened from the help screen. */
public class UseNoticeActivity extends FontScaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_text);
        TextView text = findViewById(R.id.plainText);
        text.setText("使用须知\n\n1. 米数由机台速度推算，请先设置或测量速度。\n"
                + "2. 退出时请从菜单选择是否关闭闹钟。\n3. 请保持闹钟服务在后台运行，必要时开启守护。");
    }
}
