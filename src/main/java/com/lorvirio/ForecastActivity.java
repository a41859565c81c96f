/*
 * Shows the forecast schedule for one alarm in an expandable list, then hides the progress bar
 * once data arrives. onCreate reads the alarm id and creates an AlarmServiceConnector. When the
 * connector's handler gets message 4659, the activity binds ForecastService, registers itself as
 * the result listener and enqueues a request with code -1. When stations come back for that code,
 * buildAdapter asks the connector's remote service for groups, the selected book and item, and the
 * items. It uses them to build a ScheduleAdapter and pick the group to expand. onDestroy detaches
 * the listener and releases both connections.
 */
package com.lorvirio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import java.util.List;

/**
 * 预测结果展示
 */
public class ForecastActivity extends FontScaleActivity implements ForecastService.ResultListener {
    ProgressBar progressBar;
    ForecastService.LocalBinder localBinder;
    ServiceConnection connection;
    /**
     * Its service field stays null until the remote side is reachable, and buildAdapter checks
     * that before every call.
     */
    AlarmServiceConnector remote;
    /**
     * Holds -1 when the starting intent has no "id" extra.
     */
    int alarmId;
    private boolean serviceBound;

    /**
     * 服务
     */
    private ForecastService forecastService = null;

    ExpandableListAdapter listAdapter;
    ExpandableListView timeListView;

    /**
     * Written by buildAdapter and read by onStationsReady right after it. It holds -1 when the
     * selected book is not among the groups.
     */
    int groupIndex;

    /**
     * Returns false, leaving listAdapter unchanged, if the connector is not connected or the group
     * or item list cannot be fetched. A failed book or item lookup does not abort: it falls back
     * to 0. For example, if getBookAt throws, the selection becomes (0, itemAt) and groupIndex
     * becomes the position of 0 in groupItems.
     */
    private boolean buildAdapter(List<AlarmItem> stations) {
        if (remote == null || remote.service == null) {
            Log.e("预测", getClass().getSimpleName() + ".this.myAidlListService == null || myAidlListService.remoteService == null");
            return false;
        }

        // Raw list, so indexOf below compares elements with equals against the boxed book value.
        List groupItems;
        try {
            groupItems = remote.service.getItemsByGroup(alarmId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        int bookAt;
        try {
            bookAt = remote.service.getBookAt(alarmId);
        } catch (RemoteException e) {
            e.printStackTrace();
            bookAt = 0;
        }

        int itemAt;
        try {
            itemAt = remote.service.getItemAt(alarmId);
        } catch (RemoteException e) {
            e.printStackTrace();
            itemAt = 0;
        }

        IntPair selection = new IntPair(bookAt, itemAt);

        // bookAt is boxed to Integer here, so this searches for the value, not a position. The
        // result is -1 when it is absent, which the expandGroup check relies on.
        groupIndex = groupItems.indexOf(bookAt);


        List<AlarmItem> items;
        try {
            items = remote.service.getItemsFor(alarmId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        listAdapter = new ScheduleAdapter(this, stations, groupItems, selection, items);
        return true;
    }

    @Override
    public void onForecasted(boolean success, int reqCode) {
        // Only request code -1 belongs to this screen. A failed forecast closes it, while a
        // successful one waits for onStationsReady.
        if (reqCode == -1) {
            if (!success) {
                finish();
            }
        }
    }

    @Override
    public void onCalculated(boolean success, int reqCode) {

    }

    @Override
    public void onStationsReady(List<AlarmItem> list, int reqCode) {
        // Results for other request codes are ignored.
        if (reqCode != -1)
            return;
        // A null list leaves the progress bar showing and the list empty.
        if (list == null) {

            return;
        }

        // If the remote data cannot be read, the progress bar stays visible.
        if (!buildAdapter(list))
            return;
        progressBar.setVisibility(View.GONE);

        timeListView.setAdapter(listAdapter);
        if (groupIndex >= 0)
            timeListView.expandGroup(groupIndex, true);
        timeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Tapping a child collapses its group. Returning false leaves the click
                // unconsumed, so default handling still runs.
                timeListView.collapseGroup(groupPosition);
                return false;
            }
        });
    }

    @Override
    public void onForecastResults(List<WarnItem> warnings, int reqCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w("预测", getClass().getSimpleName() + "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast_layout);
        progressBar = findViewById(R.id.progressBar);
        timeListView = findViewById(R.id.timeExpandableListView1);

        final Intent intent = getIntent();


        alarmId = intent.getIntExtra("id", -1);
        // Retargets the launch intent itself, so the bind below still carries the "id" extra.
        intent.setClass(this, ForecastService.class);
        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                localBinder = (ForecastService.LocalBinder) service;

                forecastService = localBinder.getService();


                forecastService.setListener(ForecastActivity.this);

                // Request code -1 matches the filter in onForecasted and onStationsReady.
                ForecastRequest forecastRequest = new ForecastRequest(-1, alarmId, -1, null, null, 1, true, false, -1);
                forecastService.enqueue(forecastRequest);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
                localBinder = null;
                forecastService = null;
            }
        };

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 4659) {
                    // Binding is deferred until this message reaches the handler that only the
                    // connector holds. serviceBound records whether bindService accepted the
                    // request.
                    serviceBound = bindService(intent, connection, BIND_AUTO_CREATE);
                }
                return false;
            }
        });
        remote = new AlarmServiceConnector(this, handler);

    }

    @Override
    protected void onDestroy() {
        if (forecastService != null) {
            // Cleared first so the service no longer calls back into this finishing activity.
            forecastService.setListener(null);
        }

        if (remote != null) {
            remote.unbind();
            remote = null;
        }

        // False if the bind never happened or the service disconnected, so unbindService is
        // skipped then.
        if (serviceBound)
            unbindService(connection);
        connection = null;

        localBinder = null;
        forecastService = null;

        super.onDestroy();
    }
}
