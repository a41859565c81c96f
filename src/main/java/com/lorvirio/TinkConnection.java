package com.lorvirio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** A binding to AlarmService's AidlTink binder; service is null until connected. */
class TinkConnection implements ServiceConnection {
    AidlTink service;
    /** Runs once the binder has arrived, when set. */
    Runnable onConnected;

    void bind(Context context) {
        context.bindService(new Intent(context, AlarmService.class).setAction("MHb_Tink"), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = AidlTink.Stub.asInterface(binder);
        if (onConnected != null) onConnected.run();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
