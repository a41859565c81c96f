/*
 * Keeps a one-pixel window at the top-left corner and, each time it resumes, checks whether the
 * screen is interactive: when on it finishes itself, when off it may start PlayerMusicService. A
 * broadcast with action "com.mhb.alarm_FinishActivity" also finishes it. The exiting flag
 * separates deliberate finishes from any other destruction. onDestroy always stops the music
 * service and, while exiting is still false, launches a fresh instance.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 保活
 * 单像素activity，亮屏时结束自身
 * 此activity主要是检测屏幕状态，灭屏时开启音乐，销毁时停止音乐
 */
public class KeepLiveActivity extends FontScaleActivity {
    /**
     * Set to true just before each deliberate finish(), so onDestroy can tell those apart from the
     * activity being destroyed another way.
     */
    private boolean exiting;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives the finish
     * broadcast while this instance exists.
     */
    protected BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MyApplication.loggingEnabled) {
                Log.w("保活", "LiveActivity->onReceive->finish");
            }
            exiting = true;
            finish();
        }
    };

    /**
     * 检查屏幕状态，如果是灭屏，那么不要停止音乐
     */
    private void checkScreen() {
        if (MyApplication.loggingEnabled) {
            Log.w("保活", "LiveActivity->checkScreen检查屏幕状态");
        }
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);// Api>=20时
        // Stays false when PowerManager is unavailable, which sends control into the screen-off
        // branch.
        boolean screenOn = false;
        if (manager != null) {
            screenOn = manager.isInteractive();
            if (MyApplication.loggingEnabled) {
                Log.w("保活", "检查到屏幕状态为:" + (screenOn ? "亮" : "灭"));
            }
        }

        if (screenOn) {// 亮
            if (MyApplication.loggingEnabled) {
                Log.e("保活", "LiveActivity->checkScreen->finish");
            }
            exiting = true;
            finish();// 结束之
        } else {// 灭
            try {
                // Music starts only when currentPowerMode is positive and the service is not playing
                // or not running, so a running player is not started twice.
                if (AlarmService.currentPowerMode > 0 && (!PlayerMusicService.playing || !ServiceUtils.isServiceRunning(this, PlayerMusicService.class.getName())))
                    this.startService(new Intent(this, PlayerMusicService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);// 左上角
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        // A 1x1 window anchored at (0,0) keeps the activity in the foreground while taking up
        // almost no screen.
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        registerReceiver(finishReceiver, new IntentFilter("com.mhb.alarm_FinishActivity"));

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        if (MyApplication.loggingEnabled) {
            Log.e("保活", "保活_onDestory");
        }
        PlayerMusicService.stopped = true;
        stopService(new Intent(this, PlayerMusicService.class));

        //如果此activity是非主动结束的，直接被干掉的话重启它
        if (!exiting) {
            // Reached only when exiting is false, so a deliberate finish never relaunches the
            // activity.
            Intent intent = new Intent(this, KeepLiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i("保活", "SinglePixelActivity被干掉了，我要重启它");
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the check on every resume means that returning with the screen on ends the
        // activity right away.
        checkScreen();
    }
}
