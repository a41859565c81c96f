package com.lorvirio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alarm.ui.ParcelableItem;

/**
 * Renames a recorded sound ("tink", tag = its file) through the AidlTink binder, and returns a
 * data intent so the list reloads.
 */
public class TinkRenameActivity extends FontScaleActivity {
    AidlTink service;
    ParcelableItem tink;
    EditText nameEdit;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = AidlTink.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tink_rename);
        tink = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getIntent().getParcelableExtra("tink", ParcelableItem.class) : getIntent().getParcelableExtra("tink");
        nameEdit = findViewById(R.id.renameEdit);
        if (tink != null) nameEdit.setText(tink.name);
        bindService(new Intent(this, AlarmService.class).setAction("MHb_Tink"), connection, BIND_AUTO_CREATE);
        Button confirm = findViewById(R.id.renameConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (tink == null || tink.tag == null) {
                    Toast.makeText(TinkRenameActivity.this, "内置铃声不能改名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty() || service == null) return;
                try {
                    service.updateTink(name, tink.tag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
