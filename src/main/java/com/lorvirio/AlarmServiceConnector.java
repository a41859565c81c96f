/*
 * Starts AlarmService when a running check reports it is not up, then binds to it with
 * BIND_IMPORTANT and stores the AIDL proxy in service once the connection arrives. Both
 * constructors bind at once, so creating the object is the connect request. The connection
 * callback runs later and, if a Handler was given, sends a message with what 4659 to tell the
 * owner that service is usable. unbind releases the binding and clears context, which ends the
 * object's use.
 */
package com.lorvirio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/** Service 连接器 */
class AlarmServiceConnector {
    /**
     * Null until onServiceConnected fills it, and null again after onServiceDisconnected, so
     * callers check for null before each use.
     */
    AidlListService service = null;

    /**
     * Created lazily in startAndBind and cleared in unbind, so a repeated unbind skips
     * unbindService.
     */
    private AlarmConnection connection  = null;
    private boolean         serviceRunning       = false;
    private Context         context     ;
    /**
     * Stays null with the one-argument constructor, and then no connect message is sent.
     */
    private Handler         handler     ;

    AlarmServiceConnector(Context context) {
        this.context = context;
        startAndBind();
    }

    AlarmServiceConnector(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        startAndBind();
    }

    /**
     * Starts the service only if the running check says it is not running, using a foreground
     * start on API 26 and later. It then binds in every case. A failed check leaves serviceRunning false,
     * so a start is attempted.
     */
    private void startAndBind() {
        if (connection == null) {
            connection = new AlarmConnection();
        }
        // 服务未运行时先启动服务，然后绑定服务
        Intent intent = new Intent("list");
        // The explicit class makes the intent target AlarmService, and the same intent is used for
        // both start and bind.
        intent.setClass(context, AlarmService.class);
        try {
            serviceRunning = ServiceUtils.isServiceRunning(context, AlarmService.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!serviceRunning) {
                ComponentName serviceName;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    serviceName = context.startService(intent);
                } else {
                    // From API 26 a service started this way must call startForeground soon after,
                    // as the platform requires.
                    serviceName = context.startForegroundService(intent);
                }
                // The bindService result is only logged.
                serviceRunning = serviceName != null;
                if (MyApplication.loggingEnabled) {
                    Log.d("计米器闹钟", this.getClass().getSimpleName() + "   start服务:" + serviceName);
                }
            }
            // Binding is attempted whether or not the start succeeded; the proxy arrives later
            // through AlarmConnection, not from this call.
            boolean isSuccess = context.bindService(intent, connection, Context.BIND_IMPORTANT);
            Log.i("计米器闹钟", this.getClass().getSimpleName() + "  bindService(,,)绑定服务=" + isSuccess);
        } catch (SecurityException e) {
            Toast.makeText(context, "无权访问服务或服务找不到", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Toast.makeText(context, "应用程序处于服务不能启动的状态(例如在允许服务的状态中不处于前台)", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("计米器闹钟", this.getClass().getSimpleName() + "service()失败");
        }
    }

    void unbind() {
        if (connection != null) {
            if (MyApplication.loggingEnabled) Log.e("计米器闹钟", this.getClass().getSimpleName() + "/unbindService");
            // unbindService must be given the same connection object that was bound.
            context.unbindService(connection);
            connection = null;
        }
        context = null;
    }


    /** Service 连接器 */
    private class AlarmConnection implements ServiceConnection {
        @Override
        public void onBindingDied (ComponentName name) {
            // Only logs; the service field keeps its old value here.
            if (MyApplication.loggingEnabled) Log.e("计米器闹钟", this.getClass().getSimpleName() + "  /Died:" + name);
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder so that calls on service go through the AIDL
            // interface.
            AlarmServiceConnector.this.service = AidlListService.Stub.asInterface(service);
            if (handler != null) {
                Message msg = new Message();
                // Receivers must match this what code to know that service has just been set.
                msg.what = 4659;

                handler.sendMessage(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlarmServiceConnector.this.service = null;
            if (MyApplication.loggingEnabled) Log.e("计米器闹钟", this.getClass().getSimpleName() + " / disconnected:" + name);
        }
    }
}
