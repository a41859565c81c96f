/*
 * Reacts to four broadcast actions, matched by their action string. Two turn the shared logging
 * flag in MyApplication on or off, one starts AlarmService, and one cancels a posted notification.
 * An intent with no action, or with any other action, does nothing.
 */
package com.lorvirio;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.isEmpty covers both a null and an empty action, so the switch on the string
        // below cannot throw.
        if(!TextUtils.isEmpty(intent.getAction())){
            switch (intent.getAction()){
                case "com.mhb.alarm_DemoUser_Log.start2":
                    MyApplication.loggingEnabled =true;
                    break;
                case "com.mhb.alarm_DemoUser_Log.stop2":
                    MyApplication.loggingEnabled =false;
                    break;
                case "com.mhb.alarm_DEMO_START_ALARMSERVICE":
                    Intent serviceIntent = new Intent(context,AlarmService.class);
                    // From API 26 a start from a broadcast must use startForegroundService, and
                    // the started service must then call startForeground promptly.
                    if(Build.VERSION.SDK_INT< Build.VERSION_CODES.O)
                        context.startService(serviceIntent);
                    else
                        context.startForegroundService(serviceIntent);
                    break;
                case "com.example.alarm_unregisterReceiverYES": {
                    //取消注册时
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // Cancelling an id that is not currently shown has no effect.
                        notificationManager.cancel(2);
                        //取消id为2的通知
                    }
                    break;
                }
            }
        }
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
}
