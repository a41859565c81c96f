/*
 * Edits one switch rule of a task and stores it through the alarm service. onCreate reads the task
 * id, picks the key and fills the form from the rule. Save stays disabled until the connector has
 * a service. save copies the form into the rule, fetches the task's plan, puts the rule under the
 * key and sends the plan back.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * Switch settings of a task ("ID"): the rule ("sv", an AlarmConfig; null gives a new one) used
 * when the task changes book, for one book ("alone", list position "pos") or the whole task (-1).
 * Saving stores it in the task's plan under that key, where getSwitchRule reads it.
 */
public class SwitchSetActivity extends FontScaleActivity {
    AlarmConfig config;
    int taskId;
    int key;
    AlarmServiceConnector remote;
    RadioButton[] modes;
    EditText startEdit, endEdit, stepEdit, thresholdEdit;
    CheckBox vibrateBox, soundBox;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_set);
        taskId = getIntent().getIntExtra("ID", -1);
        // Example: "alone" true with "pos" 2 gives key 2. "alone" false, or true with no "pos",
        // gives -1, the whole-task key.
        key = getIntent().getBooleanExtra("alone", false) ? getIntent().getIntExtra("pos", -1) : -1;
        config = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? getIntent().getParcelableExtra("sv", AlarmConfig.class)
                : getIntent().getParcelableExtra("sv");
        if (config == null) config = new AlarmConfig();
        modes = new RadioButton[]{findViewById(R.id.switchSetDaily), findViewById(R.id.switchSetWeekly),
                findViewById(R.id.switchSetMonthly), findViewById(R.id.switchSetYearly), findViewById(R.id.switchSetOnce)};
        startEdit = findViewById(R.id.switchSetStart);
        endEdit = findViewById(R.id.switchSetEnd);
        stepEdit = findViewById(R.id.switchSetStep);
        thresholdEdit = findViewById(R.id.switchSetThreshold);
        vibrateBox = findViewById(R.id.switchSetVibrate);
        soundBox = findViewById(R.id.switchSetSound);
        // The array order matches modes, so index i of both refers to the same repeat mode.
        boolean[] checked = {config.isRepeatDaily(), config.isRepeatWeekly(), config.isRepeatMonthly(),
                config.isRepeatYearly(), config.isRepeatOnce()};
        for (int i = 0; i < modes.length; i++) modes[i].setChecked(checked[i]);
        startEdit.setText(EditItem.formatNumber(config.getStartValue()));
        endEdit.setText(EditItem.formatNumber(config.getEndValue()));
        stepEdit.setText(EditItem.formatNumber(config.getStepValue()));
        thresholdEdit.setText(EditItem.formatNumber(config.getThreshold()));
        vibrateBox.setChecked(config.vibrateEnabled);
        soundBox.setChecked(config.soundEnabled);
        // Any message posted to this handler enables Save, whatever its content. The initial state
        // set below covers a service that is already present.
        remote = new AlarmServiceConnector(this, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                findViewById(R.id.switchSetSave).setEnabled(true);
            }
        });
        findViewById(R.id.switchSetSave).setEnabled(remote.service != null);
        findViewById(R.id.switchSetSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        try {
            // If a number below fails to parse, these flags have already been changed on config,
            // but save returns before anything reaches the service.
            config.setRepeatDaily(modes[0].isChecked());
            config.setRepeatWeekly(modes[1].isChecked());
            config.setRepeatMonthly(modes[2].isChecked());
            config.setRepeatYearly(modes[3].isChecked());
            config.setRepeatOnce(modes[4].isChecked());
            config.startValue = parse(startEdit);
            config.endValue = parse(endEdit);
            config.stepValue = parse(stepEdit);
            config.threshold = parse(thresholdEdit);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "输入错误", Toast.LENGTH_SHORT).show();
            return;
        }
        config.vibrateEnabled = vibrateBox.isChecked();
        config.soundEnabled = soundBox.isChecked();
        try {
            // In the fetched plan, only the entry under key is replaced. With no plan, nothing is
            // saved and the screen stays open.
            TimingPlan plan = remote.service.getConfig(taskId);
            if (plan == null) {
                Toast.makeText(this, "无任务", Toast.LENGTH_SHORT).show();
                return;
            }
            plan.switchRules.put(key, config);
            remote.service.setTimingPlan(plan, taskId);
        } catch (RemoteException e) {
            // A remote failure is only printed, and the screen still closes below.
            e.printStackTrace();
        }
        finish();
    }

    private static double parse(EditText edit) {
        // Blank text reads as 0. Other text that is not a number throws NumberFormatException,
        // which save catches. Example: " 2.5 " becomes 2.5.
        String s = edit.getText().toString().trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    @Override
    protected void onDestroy() {
        // Unbinds the connector created in onCreate when the screen goes away.
        remote.unbind();
        super.onDestroy();
    }
}
