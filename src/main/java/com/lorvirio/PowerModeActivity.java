/*
 * Lets the user switch the alarm service's power mode between 1 and 0 through a remote interface.
 * onCreate starts AlarmService and binds to it. Once connected, the current mode is read and shown
 * in the radio group, and the radio listener keeps powerMode in step with the selection. The mode
 * is sent back only in onDestroy, so a change takes effect when the screen closes, and only if the
 * connection is still live.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class PowerModeActivity extends FontScaleActivity {
    int powerMode;//选中的模式
    RadioButton radioMode1;
    RadioButton radioMode2;

    /**
     * Whatever the check returns, startAndBindService runs next; if the check throws,
     * serviceRunning stays false.
     */
    private void checkServiceRunning(){
        //检查服务是否在运行
        try {
            serviceRunning = ServiceUtils.isServiceRunning(this,AlarmService.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (BootScreenActivity.debug)
            Log.w("计米器闹钟", serviceRunning ? "我有服务在运行" : "没有服务运行");
        //启动并绑定服务
        startAndBindService();
    }

    private AlarmService2 alarmService = null;
    private boolean bound;
    private AlarmServiceConnection connection = null;
    private boolean serviceRunning = false;

    private void startAndBindService() {
        // One connection object is kept, so unbindService in onDestroy receives the same instance
        // that was bound.
        if (connection == null) {
            connection = new AlarmServiceConnection();
            if (BootScreenActivity.debug) Log.w("计米器闹钟", "new 绑定对象");
        }
        // setClass makes the intent explicit, which bindService requires; the "PowerMode" action
        // travels with it to the service.
        Intent serviceIntent = new Intent("PowerMode");
        serviceIntent.setClass(this, AlarmService.class);
        // A failed start is reported to the user but does not skip the bind attempt below.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(serviceIntent);
            } else startForegroundService(serviceIntent);
        } catch (SecurityException e) {
            Toast.makeText(
                    this,
                    "无权访问服务或" + "服务找不到",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Toast.makeText(
                    this,
                    "应用程序处于服务不能" + "启动的状态(例如在允许服务的状态中不处于前台)",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure falls back to an explicit broadcast to MyBroadcastReceiver, which
            // starts AlarmService itself. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach
            // the receiver even when the app is in the stopped state.
            e.printStackTrace();
            if (BootScreenActivity.debug)
                Log.e("计米器闹钟", getClass().getSimpleName() + "startService()失败，尝试第二方案");
            Toast.makeText(this, "采用第二方案启动闹钟服务", Toast.LENGTH_SHORT).show();
            //启动服务方案2
            Intent broadcastIntent=new Intent(this,MyBroadcastReceiver.class);
            broadcastIntent.setAction("com.mhb.alarm_DEMO_START_ALARMSERVICE");
            broadcastIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(broadcastIntent);
        }
        try {
            // Without BIND_AUTO_CREATE the bind does not create the service and relies on the
            // start above; bound records whether the system accepted the request.
            bound = bindService(serviceIntent, connection, BIND_IMPORTANT);
        }catch (SecurityException e){
            Toast.makeText(
                    this,
                    "无权绑定服务或" + "服务找不到",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (BootScreenActivity.debug) Log.w("计米器闹钟", "bindService(,,)绑定服务" + bound);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_mode);
        radioMode1= findViewById(R.id.powerModeRadioButton1);
        radioMode2= findViewById(R.id.powerModeRadioButton2);

        //模式选择监听
        RadioGroup radioGroup= findViewById(R.id.powerModeRadioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){//获取选中RadioButton的id
                    case R.id.powerModeRadioButton1:
                        powerMode=1;
                        break;
                    case R.id.powerModeRadioButton2:
                        powerMode=0;
                        break;
                }
            }
        });
        //检查服务
        checkServiceRunning();
    }

    @Override
    protected void onDestroy() {
        try {
            // powerMode follows the radio group. The setChecked calls in onServiceConnected fire
            // the group listener, so an alarm count above zero gives 1, otherwise 0. If the
            // service never connects, nothing is sent.
            if (alarmService != null) alarmService.setPowerMode(powerMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // unbindService is called only after a bind the system accepted, because unbinding a
        // connection that was never registered throws.
        if(bound) {
            unbindService(connection);
        }
        connection=null;
        super.onDestroy();
    }

    private class AlarmServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //构造显示
            //客户端进行了绑定(bindService())才会执行此方法
            if (name.getShortClassName().endsWith("AlarmService")) {
                if (BootScreenActivity.debug) Log.w("计米器闹钟", "onServiceConnected()获得stub对象");
                //调用者需要引用并转换提供的对象
                alarmService = AlarmService2.Stub.asInterface(service);
                //此时进入实时通信阶段
                int count=0;
                if (BootScreenActivity.debug) Log.w("计米器闹钟", "stu=" + alarmService.getClass());

                try {
                    // If the remote call fails, count stays 0 and the screen shows mode 0.
                    count=alarmService.getPowerMode();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // A negative count checks neither button, so powerMode keeps its current value,
                // which is 0 unless the user has picked a button.
                radioMode1.setChecked(count>0);
                radioMode2.setChecked(count==0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            /*此方法仅在Service连接意外中断的时候才被调用,在正常断开的时候,将不会被调用*/
            if (BootScreenActivity.debug) Log.w("计米器闹钟", "onServiceDisconnected()删除stub对象");
            // With the stub cleared, onDestroy skips setPowerMode.
            alarmService = null;//释放内存
        }
    }
}
