/*
 * Lets the user edit a machine's alarm label, its disabled moments and the kzq flag. It then
 * writes them onto the launching intent, so the caller's own extras come back alongside them.
 */
package com.lorvirio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Alarm-time settings of a machine: its label of alarm moments ("toSetTixing"), the moments
 * switched off ("noEnableTixing") and kzq. Returns 75 with "result", "noEnable", "isKzqgaibian"
 * and "kzq" on the launching intent.
 */
public class SetWarnActivity extends FontScaleActivity {
    EditText labelEdit;
    EditText noEnableEdit;
    CheckBox kzqBox;
    boolean oldKzq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_warn);
        final Intent intent = getIntent();
        labelEdit = findViewById(R.id.setWarnLabel);
        noEnableEdit = findViewById(R.id.setWarnNoEnable);
        kzqBox = findViewById(R.id.setWarnKzq);
        labelEdit.setText(intent.getStringExtra("toSetTixing"));
        noEnableEdit.setText(intent.getStringExtra("noEnableTixing"));
        // Kept so the caller can later be told whether the box was toggled. A missing extra counts
        // as false.
        oldKzq = intent.getBooleanExtra("kzq", false);
        kzqBox.setChecked(oldKzq);
        Button confirm = findViewById(R.id.setWarnConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = DurationParser.removeSpaces(labelEdit.getText().toString());
                // An empty label is sent as "/" rather than an empty string, while the disabled
                // list may come back empty.
                intent.putExtra("result", label.isEmpty() ? "/" : label);
                intent.putExtra("noEnable", DurationParser.removeSpaces(noEnableEdit.getText().toString()));
                // True only when the box ends in a different state from where it started. For
                // example, unchecked at start and checked at Save gives true.
                intent.putExtra("isKzqgaibian", kzqBox.isChecked() != oldKzq);
                intent.putExtra("kzq", kzqBox.isChecked());
                setResult(75, intent);
                finish();
            }
        });
    }
}
