/*
 * Shows the alarm-time names for one alarm ip and opens SelectTinkActivity for the name the user
 * taps. The list comes from AlarmService through AIDL. onStart binds to the service. When the
 * connection arrives, the stub is stored and loadTinks fills the ListView from getTinkNames.
 * onDestroy unbinds, but only if binding succeeded. The bound flag and the reused connection
 * object keep binding and unbinding paired.
 */
package com.lorvirio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SetTinkActivity extends FontScaleActivity {
    /**
     * Read from the "ip" extra, where -1 means it is absent; it is used for the getTinkNames query
     * and forwarded to SelectTinkActivity.
     */
    private int alarmIp;
    /**
     * Holds the result of bindService, so it is true only when binding was accepted; it blocks a
     * second bind and an unbind without a bind.
     */
    private boolean bound;
    ListView tinkListView;
    /** 定义该Activity与后台Service交互的AidlTink实例 **/
    private AidlTink alarmService = null;
    /** 定义该Activity与后台Service的连接登录 **/
    private TinkServiceConnection connection = null;
    ArrayAdapter<String> tinkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        alarmIp = intent.getIntExtra("ip", -1);
        // An intent without an ip asks the activity to finish.
        if (-1 == alarmIp) this.finish();
        setContentView(R.layout.tinks);
        TextView tinksPrompt = findViewById(R.id.tinksTextView1);
        tinksPrompt.setText("闹钟时刻如下：");
        tinkListView = findViewById(R.id.tinksListView1);
        tinkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds the strings from getTinkNames, so the tapped item is one of
                // those names and is passed on as "naodian".
                String naodian = (String) adapterView.getAdapter().getItem(position);
                Intent intent = new Intent(SetTinkActivity.this, SelectTinkActivity.class);
                intent.putExtra("ip", alarmIp);
                intent.putExtra("naodian", naodian);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService is called only after a successful bind, and the flag is reset so the same
        // connection is not unbound twice.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; bindAlarmService returns at once
        // while already bound, so the list is loaded on the first connection.
        bindAlarmService();
    }

    /**
     * 该Activity与后台Service的连接登录
     **/
    private class TinkServiceConnection implements ServiceConnection {
        /**
         * Called from onServiceConnected after alarmService is set; if the remote call throws,
         * tinkList stays null and the current adapter is left unchanged.
         */
        private void loadTinks() {
            List<String> tinkList = null;
            try {
                tinkList = alarmService.getTinkNames(alarmIp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (tinkList != null) {
                tinkAdapter = new ArrayAdapter<>(SetTinkActivity.this,
                        android.R.layout.simple_list_item_1,
                        tinkList);
                tinkListView.setAdapter(tinkAdapter);
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only a component whose short class name ends in "AlarmService" is used; any other
            // connection is ignored and loads nothing.
            if (componentName.getShortClassName().endsWith("AlarmService")) {
                if (BootScreenActivity.debugLog) Log.w("计米器闹钟", getClass().getSimpleName() + " onServiceConnected()获得stub对象");
                alarmService = AidlTink.Stub.asInterface(iBinder);
                if (BootScreenActivity.debugLog)
                    Log.w("计米器闹钟", getClass().getSimpleName() + " stu=" + alarmService.getClass());
                loadTinks();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (BootScreenActivity.debugLog) Log.w("计米器闹钟", getClass().getSimpleName() + " onServiceDisconnected()删除stub对象");
            // The stub is dropped so it is not reused; the list loads again only when a new
            // onServiceConnected sets it.
            alarmService = null;
        }
    }

    /**
     * 绑定到AlarmService
     **/
    private void bindAlarmService() {
        if (bound) return;
        // The connection is created once and reused, so onDestroy unbinds the same instance that
        // was bound.
        if (connection == null) {
            if (BootScreenActivity.debugLog)
                Log.w("计米器闹钟", getClass().getSimpleName() + " new 绑定对象");
            connection = new TinkServiceConnection();
        }
        Intent serviceIntent = new Intent(this, AlarmService.class);
        serviceIntent.setAction("MHb_Tink");
        // BIND_AUTO_CREATE creates the service if needed; the returned boolean records whether the
        // bind was accepted.
        bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
        if (BootScreenActivity.debugLog)
            Log.w("计米器闹钟", getClass().getSimpleName() + " bindService(,,)绑定服务");
    }
}
