/*
 * Holds hidden settings. One checkbox starts or stops LogService and sets
 * BootScreenActivity.verboseLog, and another sets BootScreenActivity.showAd. A button opens GouMai
 * and closes every activity in the task below this one. Back needs two presses within 2 seconds
 * unless a checkbox has been touched, in which case one press exits. Each time the screen becomes
 * visible, it shows the supported ABIs in a toast.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * 隐藏设置界面（日志服务开关等）
 */
public class HideActivity extends FontScaleActivity {


    /**
     * 日志意图
     */
    private Intent logIntent;


    /**
     * 检查交互
     */
    private boolean checkInteracted;

    /**
     * Uses the same explicit intent as stopLogService, so both act on one LogService.
     */
    private void startLogService() {
        startService(logIntent);
    }

    private void stopLogService() {
        stopService(logIntent);
    }

    private long lastBackPressTime = 0; // 上次按下返回键的时间

    @Override
    public void onBackPressed() {
        // For example, a first press at 10,000 ms shows the toast and stores 10,000. A press at
        // 11,500 is 1,500 ms later, which is within 2,000, so it exits. A press at 12,500 instead
        // is 2,500 ms later, so it shows the toast again and restarts the window.
        if (checkInteracted || SystemClock.elapsedRealtime() - lastBackPressTime <= 2000) {
            finish();
            super.onBackPressed();
        } else {
            lastBackPressTime = SystemClock.elapsedRealtime();

            // 第一次按下返回键，弹出提示
            Toast.makeText(this, "再按一次返回,退出", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.hide);

        logIntent = new Intent(this, LogService.class);

        Button b = findViewById(R.id.hideButton1);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HideActivity.this, GouMai.class);
                startActivity(intent);

                // Closes this activity and those below it in the task that share its affinity,
                // leaving GouMai on top.
                HideActivity.this.finishAffinity();
            }
        });

        CheckBox logCheckBox = findViewById(R.id.hideCheckBox1);
        boolean state;

        String name = LogService.class.getName();
        try {
            // If the running-service lookup fails, the checkbox starts unchecked.
            state = ServiceUtils.isServiceRunning(HideActivity.this, name);
        } catch (Exception e) {
            e.printStackTrace();
            state = false;
        }
        // Set before the listener is attached, so showing the current state does not start or stop
        // the service.
        logCheckBox.setChecked(state);
        logCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.hideCheckBox1) {
                    // Any toggle makes the next Back press exit at once.
                    checkInteracted = true;
                    BootScreenActivity.verboseLog = isChecked;
                    if (isChecked) {
                        startLogService();
                    } else {
                        stopLogService();
                    }
                }
            }

        });

        CheckBox showAdCheckBox = findViewById(R.id.hideCheckBox2);

        showAdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Marked interacted even before the id check, unlike the log checkbox above.
                checkInteracted = true;
                if (buttonView.getId() == R.id.hideCheckBox2) {
                    BootScreenActivity.showAd = isChecked;
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shown again each time the activity becomes visible, not only on creation.
        Toast.makeText(this, AbiUtil.joinSupportedAbis().toString(), Toast.LENGTH_LONG).show();
    }
}
