/*
 * Sets up process-wide state once when the app starts. It keeps the application context in a
 * static field for code without its own context, installs the crash handler, and records whether
 * the device can vibrate. Other classes read these static fields, so they hold their defaults
 * until onCreate has run.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

public class MyApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    //是否android8+，即当前版本SDK在api26或以上
    final static boolean isAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    //设备支持震动
    static boolean hasVibrator;
    //是否记录日志
    static boolean loggingEnabled=false;
    /**
     * Returns null until onCreate has assigned the context.
     */
    public static Context getAppContext() {//变相提供应用context
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //创建时
        appContext = getApplicationContext();
        CrashHandler.getInstance().init(getApplicationContext());

        //初始化
        Vibrator vibrator;
        // From API 31 the vibrator is reached through VibratorManager; older levels read the
        // vibrator service directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager)getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        }
        else vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
        //获取震动器
        if(vibrator!=null) hasVibrator=vibrator.hasVibrator();//获取当前机支持震动否
    }
}
