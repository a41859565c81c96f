/*
 * Shows the current name of the sound passed as "tink" and, on the confirm button, sends the
 * trimmed new name with the sound's tag through the AidlTink binder, then finishes with RESULT_OK.
 * The binding starts in onCreate and ends in onDestroy. Until it connects, service is null and
 * confirm does nothing, so the user can press again.
 */
package com.lorvirio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
    ParcelableItem tink;
    EditText nameEdit;
    private final TinkConnection connection = new TinkConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tink_rename);
        tink = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getIntent().getParcelableExtra("tink", ParcelableItem.class) : getIntent().getParcelableExtra("tink");
        nameEdit = findViewById(R.id.renameEdit);
        if (tink != null) nameEdit.setText(tink.name);
        connection.bind(this);
        Button confirm = findViewById(R.id.renameConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // A sound without a tag is refused before the name is checked, so this toast shows
                // even for an empty name.
                if (tink == null || tink.tag == null) {
                    Toast.makeText(TinkRenameActivity.this, "内置铃声不能改名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty() || connection.service == null) return;
                try {
                    connection.service.updateTink(name, tink.tag);
                } catch (RemoteException e) {
                    // A failed remote call is only logged, and RESULT_OK still follows, so the
                    // list reloads either way.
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
