/*
 * Proposes corrected length and weight coefficients from the last finished product, lets the user
 * edit them, and returns the task's plan with them. onCreate closes the screen at once when the
 * plan or the product is missing. Otherwise onConfirm writes the typed values into that same plan
 * object and marks which of the two were given.
 */
package com.lorvirio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Coefficient correction (修正): from the task's last finished product ("old": itemWeight, itemLength
 * and the metres counted) it proposes the length coefficient
 * (metres - startOffset) / length and the weight coefficient metres / (weight + endOffset),
 * lets them be edited, and returns 1876 with "onSchedule" and "isTrue" like ZhibiaoActivity.
 */
public class TiaoZheng extends FontScaleActivity implements TitleLayout.OnTitleClickListener {
    TimingPlan schedule;
    /**
     * Index 0 marks the length coefficient as given and index 1 the weight coefficient. onConfirm
     * only ever sets them, so flags that arrive true stay true.
     */
    boolean[] validFlags;
    EditText ratioEdit;
    EditText ceilingEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiaozheng);
        TitleLayout title = findViewById(R.id.title);
        title.setOnTitleClickListener(this);
        Intent intent = getIntent();
        schedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("onSchedule", TimingPlan.class)
                : intent.getParcelableExtra("onSchedule");
        AlarmEntry old = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("old", AlarmEntry.class)
                : intent.getParcelableExtra("old");
        validFlags = intent.getBooleanArrayExtra("isTrue");
        if (schedule == null || old == null) {
            finish();
            return;
        }
        // A missing or shorter array becomes two false flags, which keeps indexes 0 and 1 in
        // onConfirm in range.
        if (validFlags == null || validFlags.length < 2) validFlags = new boolean[2];
        ratioEdit = findViewById(R.id.tiaozhengRatio);
        ceilingEdit = findViewById(R.id.tiaozhengCeiling);
        TextView info = findViewById(R.id.tiaozhengInfo);
        info.setText(String.format(Locale.getDefault(), "上件产品：重量%s，长度%s，计米%s米\n原系数：长度%s，重量%s",
                EditItem.formatNumber(old.itemWeight), EditItem.formatNumber(old.itemLength), EditItem.formatDecimal(old.metres),
                EditItem.formatDecimal(schedule.ratio), EditItem.formatDecimal(schedule.ceiling)));
        // Example: 32 m counted, start offset 2 and length 30 give (32 - 2) / 30 = 1.0. A length
        // of zero or less keeps the plan's ratio instead of dividing by it.
        double ratio = old.itemLength > 0 ? (old.metres - schedule.startOffset) / old.itemLength : schedule.ratio;
        // Example: 32 m, weight 2 and end offset 2 give 32 / 4 = 8.0. When weight plus offset is
        // zero or less, the plan's ceiling is kept.
        double ceiling = old.itemWeight + schedule.endOffset > 0 ? old.metres / (old.itemWeight + schedule.endOffset) : schedule.ceiling;
        // Locale.US writes a dot as the decimal mark, which Double.parseDouble in onConfirm reads
        // back; a comma from another locale would not parse.
        ratioEdit.setText(String.format(Locale.US, "%.4f", ratio));
        // An infinite value leaves the field empty, so confirming it untouched keeps the plan's
        // ceiling and leaves its flag as it came.
        ceilingEdit.setText(Double.isInfinite(ceiling) ? "" : String.format(Locale.US, "%.4f", ceiling));
    }

    @Override
    public void onConfirm() {
        try {
            String r = ratioEdit.getText().toString().trim();
            String c = ceilingEdit.getText().toString().trim();
            if (!r.isEmpty()) {
                schedule.ratio = Double.parseDouble(r);
                validFlags[0] = true;
            }
            if (!c.isEmpty()) {
                schedule.ceiling = Double.parseDouble(c);
                validFlags[1] = true;
            }
        } catch (NumberFormatException e) {
            // The screen stays open and no result is set. A ratio parsed before a failing ceiling
            // is already stored in the plan object, with its flag set.
            Toast.makeText(this, "输入错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("onSchedule", schedule);
        intent.putExtra("isTrue", validFlags);
        setResult(1876, intent);
        finish();
    }

    @Override
    public void onBack() {
        finish();
    }
}
