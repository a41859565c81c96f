/*
 * Runs the guarding that keeps AlarmService alive. onCreate takes the wake lock, prepares the
 * intent for AlarmService, creates the connection and starts the periodic monitor. Each start
 * command starts and binds AlarmService once, optionally starts LogService, and puts this service
 * in the foreground. GuardConnection stores the AlarmService proxy in state shared with
 * GuardBinder. On an unexpected disconnect it rebinds and logs the OOM adj every 20 ms until
 * reconnect or for 30 minutes. Clients use GuardBinder: isActive reports that connection, and
 * setActive tears the guarding down and can also end the process.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps AlarmService running. It starts and binds it with
 * BIND_IMPORTANT, holds a partial wake lock, runs in the foreground, and logs the OOM adj every 20
 * minutes.
 */
public class GuardService extends Service {
    // 守护服务
    private boolean bindRequested;
    /**
     * Built once in onCreate; bindAlarmService adds the "isLog" extra on each use.
     */
    private Intent alarmIntent;
    /**
     * Set true only by GuardConnection on connect. isActive returns this flag.
     */
    boolean serviceConnected;
    GuardAidl alarmService;
    /**
     * Created on the first bind and returned to every later client.
     */
    private GuardBinder binder;
    private GuardConnection connection;
    PowerManager.WakeLock wakeLock;
    private Timer monitorTimer;

    /**
     * The lock is created once and acquired with no timeout. releaseWakeLock, called from
     * onDestroy, is the only release.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // 创建一个 PowerManager.WakeLock 对象并设置为 PARTIAL_WAKE_LOCK
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            }
        }

        if (wakeLock != null) {
            // 获得电量锁
            wakeLock.acquire();
            wakeLock.setReferenceCounted(true);

            // The held-state check is only logged when verbose logging is on.
            if (BootScreenActivity.verboseLog) {
                // 检查电量锁状态
                if (wakeLock.isHeld()) {
                    Log.w("守护", getClass().getSimpleName() + ":获得电量锁");
                } else {
                    Log.e("守护", getClass().getSimpleName() + ":未能获得电量锁");
                }
            }
        }
    }

    private void scheduleMonitor() {
        monitorTimer = new Timer();
        final int delay = 0;       // 首次执行，不延迟
        // 20 × 60 × 1000 = 1,200,000 ms. With delay 0, the first run is immediate, on the Timer's
        // own thread.
        final int interval = 20 * 60 * 1000;     // 间隔20分钟
        monitorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int adj = CrashHandler.getOomAdj();
                Log.w("守护", String.format("Guast:Task A execute,current time:%s\nadj=%d\n", new Date(), adj));

                CrashHandler.logMemoryUsageAndGc(false);
            }
        }, delay, interval);
    }


    @Override
    public void onCreate() {
        int adj = CrashHandler.getOomAdj();
        Log.w("守护", getClass().getSimpleName() + ":onCreate()   adj=" + adj);
        super.onCreate();

        acquireWakeLock();
        alarmIntent = new Intent("guard");

        // Explicit component, with action "guard".
        alarmIntent.setClass(this, AlarmService.class);
        // Must exist before onStartCommand, because bindAlarmService passes it to bindService.
        connection = new GuardConnection();
        scheduleMonitor();
    }

    @Override
    public void onDestroy() {
        Log.w("守护", getClass().getSimpleName() + ":onDestroy()");
        super.onDestroy();
        // Cleared first, so a client's isActive reports false from here on.
        serviceConnected = false;

        if (connection != null) {
            // Unbinds only if bindService accepted the request, because unbinding an unregistered
            // connection throws IllegalArgumentException.
            if (bindRequested) {
                unbindService(connection);
                bindRequested = false;
            }
            connection = null;
        }
        releaseWakeLock();
        // Ends the monitor timer's thread. Otherwise it would keep logging after the service is
        // gone.
        monitorTimer.cancel();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new GuardBinder();
        }
        return binder;
    }

    /**
     * bindRequested holds bindService's result, so a rejected bind lets the next call try again,
     * while a pending one is not repeated. Starting AlarmService before binding keeps it running
     * as a started service even after the binding ends.
     */
    private void bindAlarmService(boolean isLog) {
        if (!bindRequested) {
            Log.w("守护", "守护进程启动后台进程...");

            alarmIntent.putExtra("isLog", isLog || MyApplication.loggingEnabled);
            startService(alarmIntent);
            bindRequested = bindService(alarmIntent, connection, Context.BIND_IMPORTANT);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("守护", getClass().getSimpleName() + ":onStartCommand()");

        // A null intent leaves logging off and skips the LogService check below.
        boolean doLog = false;
        if (intent != null) {
            doLog = intent.getBooleanExtra("isLog", false);
        }
        bindAlarmService(doLog);

        if (intent != null) {
            boolean started = false;
            try {
                String logServiceName = LogService.class.getName();
                started = ServiceUtils.isServiceRunning(this, logServiceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.w("守护", getClass().getSimpleName() + ":intent.getExtra-isLog=" + doLog);

            // LogService starts only when asked and not already running. A failed lookup counts as
            // not running.
            if (doLog && !started) {
                Intent logServiceIntent = new Intent(this, LogService.class);
                startService(logServiceIntent);
            }
        }

        try {
            // A failure here is only printed. The AlarmService binding made above stays in place.
            startForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_NOT_STICKY: after the process is killed, the system does not recreate this service
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        NotificationCompat.Builder notificationBuilder;
        // Android O and later require a channel before posting. On older versions the builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "ID";
            String CHANNEL_ONE_NAME = "Name";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            String CHANNEL_ONE_ID = "ID";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);
        }
        // Every start command reuses id 1001, so repeated calls update one notification rather
        // than adding more.
        startForeground(1001, notificationBuilder.setAutoCancel(true).setContentTitle("计米器闹钟")
                .setContentText("守护中").setTicker("守护计米器闹钟")
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_launcher)
                .build());
    }

    /**
     * 系统内存紧张时记录内存情况并触发回收
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("守护", getClass().getSimpleName() + ":守护服务onTrimMemory  level=" + level);

        CrashHandler.logMemoryUsageAndGc(true);

    }

    private class GuardConnection implements ServiceConnection {
        /**
         * Exists only between a disconnect and either a reconnect or the 30-minute stop task.
         */
        Timer reconnectTimer;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connections whose class name does not end in "AlarmService" are ignored.
            if (name.getShortClassName().endsWith("AlarmService")) {
                alarmService = GuardAidl.GuardAidlStub.asInterface(service);
                serviceConnected = true;
                Log.w("守护", getClass().getSimpleName() + ":守护进程已经成功绑定: " + name + "\n守护中......");

                // A reconnect ends the post-disconnect monitoring early.
                if (reconnectTimer != null) {
                    Log.w("守护", getClass().getSimpleName() + ":timer.cancel");
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("守护", "与后台进程的绑定意外断开: " + name);
            // Cleared so bindAlarmService below starts and binds AlarmService again instead of
            // returning early.
            bindRequested = false;

            // 重新启动并绑定后台进程
            bindAlarmService(false);

            // The anonymous TimerTask can only capture effectively final locals, so the count
            // lives in a one-element array.
            final int[] counter = new int[1]; // 使用数组来存储计数器的值
            if (reconnectTimer == null) {
                reconnectTimer = new Timer();
            }
            TimerTask monitorTask = new TimerTask() {
                @Override
                public void run() {
                    Log.e("守护", CrashHandler.getOomAdj()+":断开后监控" + counter[0]++); // 使用数组元素来访问和修改计数器的值
                }
            };

            // Runs immediately, then every 20 ms, on the reconnect timer's thread.
            reconnectTimer.schedule(monitorTask, 0,20);

            // 在 onServiceDisconnected 方法中给 alarmService 赋值为 null
            // 以便在 setActive 方法中进行检查
            alarmService = null;

            //  用于在一段时间后停止定时器
            TimerTask stopMonitorTask = new TimerTask() {
                @Override
                public void run() {
                    // 重新连接时定时器可能已被取消
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel(); // 停止定时器
                        reconnectTimer = null;
                    }
                }
            };

            Timer stopTimer = new Timer();
            // Fires once after 1,800,000 ms, which is 30 minutes, to cancel the 20 ms logging if
            // no reconnect has already done so.
            stopTimer.schedule(stopMonitorTask, 1800000); // 一段时间后执行停止监控任务
        }
    }

    /**
     * Its handler runs on the main looper, so the exit request from setActive is carried out on
     * the main thread.
     */
    public class GuardBinder extends GuardInterface.GuardStub {
        final int killMessage = 444;
        Handler handler;

        public GuardBinder() {
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == killMessage) {
                        Log.e("守护", "GuardService所在进程自杀");
                        System.exit(0);
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean isActive() {
            return serviceConnected;
        }

        /**
         * If AlarmService is connected, it first calls isGuarded on it, and a RemoteException
         * returns with nothing torn down. Otherwise it unbinds AlarmService, clears
         * serviceConnected, leaves the foreground and stops itself. With true, it also stops
         * LogService when logging is enabled and posts the exit message, so the process ends only
         * after this call has returned.
         */
        @Override
        public void setActive(boolean shutdown) {
            if (alarmService != null) {
                try {
                    alarmService.isGuarded();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
            }

            if (connection != null) {
                if (bindRequested) {
                    unbindService(connection);
                    bindRequested = false;
                }

                serviceConnected = false;
                Log.e("守护", getClass().getSimpleName() + ":守护进程主动解除守护");
            }

            // STOP_FOREGROUND_REMOVE exists from Android N. Older versions use the boolean form,
            // where true also removes the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 退出前台并移除通知
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();

            if (shutdown) {
                if (MyApplication.loggingEnabled) {
                    Intent logServiceIntent = new Intent(GuardService.this, LogService.class);
                    stopService(logServiceIntent);
                }
                Message msg = new Message();
                msg.what = killMessage;
                handler.sendMessage(msg);
            }
        }
    }
}
