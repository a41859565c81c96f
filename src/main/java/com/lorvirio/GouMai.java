/*
 * Lets the user pick a 12, 24 or 99 month option and, on confirm, opens JianChaActivity with that
 * number as the "month" extra, then closes itself. Before that, onCreate checks for an unregister
 * action in the launch intent. When it finds one, it broadcasts a confirming action to
 * MyBroadcastReceiver and removes the sticky stop broadcast if one is present.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class GouMai extends FontScaleActivity {
    RadioButton option12Button;
    RadioButton option24Button;
    RadioButton option99Button;
    /**
     * Stays 0 until a radio button is checked, which keeps the confirm button inert.
     */
    private int selectedMonth;
    Button confirmButton;

    /**
     * Does nothing unless the activity was started with the unregister action. The confirming
     * action is the same string with "YES" appended.
     */
    private void handleUnregisterIntent() {
        // 检查Intent是否为卸载接收器请求
        if ("com.example.alarm_unregisterReceiver".equals(getIntent().getAction())) {
            Intent intent = new Intent(this, MyBroadcastReceiver.class); // 创建卸载接收器Intent
            intent.setAction("com.example.alarm_unregisterReceiver" + "YES"); // 设置Action
            sendBroadcast(intent); // 发送广播

            // 清除粘性广播
            Intent stickyIntent = registerReceiver(null, new IntentFilter("com.mhb.alarm:stopBroadcast"));
            if (stickyIntent != null && "com.mhb.alarm:stopBroadcast".equals(stickyIntent.getAction())) {
                removeStickyBroadcast(stickyIntent); // 移除粘性广播
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goumai);
        handleUnregisterIntent();

        RadioGroup optionRadioGroup = findViewById(R.id.maiRadioGroup1);
        option12Button = findViewById(R.id.maiRadioButton1);
        option24Button = findViewById(R.id.maiRadioButton2);
        option99Button = findViewById(R.id.maiRadioButton3);

        optionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.maiRadioButton1:
                        selectedMonth = 12;
                        break;
                    case R.id.maiRadioButton2:
                        selectedMonth = 24;
                        break;
                    case R.id.maiRadioButton3:
                        selectedMonth = 99;
                        break;
                    default:
                        // Any other id, such as -1 when the group's check is cleared, resets the
                        // choice so confirm does nothing.
                        selectedMonth = 0;
                        break;
                }
            }
        });

        confirmButton = findViewById(R.id.maiButton1);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before a choice are ignored.
                if (selectedMonth > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("month", selectedMonth);
                    intent.setClass(GouMai.this, JianChaActivity.class);
                    startActivity(intent);
                    // Finishing means Back from the next screen does not return here.
                    finish();
                }
            }
        });
    }

}
