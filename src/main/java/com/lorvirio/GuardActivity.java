/*
 * Shows one switch that turns the guard service on or off. onCreate binds GuardService through its
 * AIDL stub. Once connected, it reads isActive into guardEnabled and sets the switch to match.
 * Checking the switch starts GuardService, and unchecking it asks the bound service to deactivate.
 * guardEnabled remembers the last known state, so a toggle acts only when it differs. The binding
 * is released in onDestroy.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * 守护活动类
 */
public class GuardActivity extends FontScaleActivity {
    Switch guardSwitch;
    ServiceConnection serviceConnection;
    /**
     * Starts false, so before the connection arrives the switch is treated as off.
     */
    boolean guardEnabled;
    GuardInterface guardService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        guardSwitch = findViewById(R.id.LogSwitch1);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                guardService = GuardInterface.GuardStub.asInterface(service);
                try {
                    // If the remote call fails, guardEnabled keeps its previous value and the
                    // switch is set to that.
                    guardEnabled = guardService.isActive();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // If this changes the switch, the listener runs with isChecked equal to guardEnabled, so
                // it neither starts nor stops anything.
                guardSwitch.setChecked(guardEnabled);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                guardService = null;
            }

        };
        Intent bindIntent = new Intent(this, GuardService.class);

        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);

        guardSwitch.setText("守护");

        guardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.getId() == R.id.LogSwitch1) {
                    Log.w("守护", getClass().getSimpleName() + "setChecked:" + isChecked);
                    // Acts only on a real change. For example, checking while guardEnabled is
                    // false starts the service, and checking again while it is already true does
                    // nothing.
                    if (isChecked && !guardEnabled) {
                        Log.w("守护", getClass().getSimpleName() + ":startService(GA->GS");
                        Intent guardIntent = new Intent(GuardActivity.this, GuardService.class);
                        startService(guardIntent);

                    } else if (!isChecked && guardEnabled) {
                        Log.i("守护", getClass().getSimpleName() + ":stopService(GA->GS");
                        stopGuard();

                    }
                    // Recorded even when nothing was started or stopped, so the next toggle
                    // compares against the switch's latest state.
                    guardEnabled = isChecked;
                }
            }

            private void stopGuard() {
                Log.w("守护", getClass().getSimpleName() + ":stopService(GA_>GS)");
                try {
                    // false unbinds and stops the guard service without ending its process. With no
                    // connection yet, or after it was lost, onServiceConnected shows its real state.
                    if (guardService != null) guardService.setActive(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate. The service is not stopped here, so a started
        // guard keeps running.
        unbindService(serviceConnection);
    }
}
