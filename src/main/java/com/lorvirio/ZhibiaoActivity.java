/*
 * Lets the user edit a TimingPlan passed in the "onSchedule" extra, together with the "isTrue"
 * flags array, and returns both with result code 1348 on confirm. onCreate reads the extras and
 * attaches one RadioCheckListener to the mode, repeat and rounding groups; bindSchedule then fills
 * the views from the plan. The radio listener writes mode, repeat and rounding into the plan as
 * soon as they change, while the coefficient, offset and limit fields are parsed only in
 * onConfirm. In either mode, fillDerivedValue computes the other mode's coefficient from the
 * entered one, and validFlags records which of the two is currently valid.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class ZhibiaoActivity extends FontScaleActivity implements TitleLayout.OnTitleClickListener {
    /**
     * Mirrors schedule.repeat; set in bindSchedule and by RadioCheckListener, like rounding below.
     */
    boolean repeat;
    boolean rounding = false;
    boolean weightMode; //  指标模式: true - 重量; false - 长度
    TimingPlan schedule;
    /**
     * Replaced in onCreate by the caller's array, which is changed in place and sent back in
     * onConfirm.
     */
    boolean[] validFlags = new boolean[2]; // 有效值标识,0-长度系数 1-重量系数
    RadioButton lengthModeButton;
    RadioButton weightModeButton;
    RadioButton noRepeatButton;
    RadioButton repeatButton;
    RadioButton roundingButton;
    RadioButton noRoundingButton;
    TextView coefficientLabel; // 系数描述文本
    TextView supplementLabel; // 补加项描述文本
    EditText valueEdit; // 长度/重量系数输入
    EditText supplementEdit; // 补加项输入
    LinearLayout weightLayout;
    LinearLayout limitLayout;
    CheckBox limitCheck; // 指标区间开启
    EditText minEdit; // 指标下限
    EditText maxEdit; // 指标上限

    @Override
    public void onConfirm() {
        if (schedule == null) {
            finish();
            return;
        }

        String ratioStr = valueEdit.getText().toString();
        String offsetStr = supplementEdit.getText().toString();
        // An empty field falls back to its tag, which FocusHintListener set to the field's text
        // when it gained focus, so focusing a field and typing nothing keeps the old value.
        if (TextUtils.isEmpty(ratioStr))  ratioStr  = valueEdit.getTag().toString();
        if (TextUtils.isEmpty(offsetStr)) offsetStr = supplementEdit.getTag().toString();
        // Any parse failure shows the error toast and returns without finishing, so the user can
        // correct the input; plan fields assigned before the failure stay changed.
        try {
            double ratio  = Double.parseDouble(ratioStr);
            double offset = Double.parseDouble(offsetStr);
            // Weight mode stores ceiling and endOffset and marks index 1 valid; length mode stores
            // ratio and startOffset and marks index 0 valid.
            if (weightMode) {
                schedule.ceiling   = ratio;
                schedule.endOffset = offset;
                validFlags[1] = true;

                // Limits are read only in weight mode with limitEnabled set; otherwise lowerBound
                // and upperBound keep their values.
                if (schedule.limitEnabled) {
                    String minText = minEdit.getText().toString();
                    String maxText = maxEdit.getText().toString();
                    if (TextUtils.isEmpty(minText)) {
                        Object tag = minEdit.getTag();
                        if (tag != null) minText = tag.toString();
                    }
                    if (TextUtils.isEmpty(maxText)) {
                        Object tag = maxEdit.getTag();
                        if (tag != null) maxText = tag.toString();
                    }
                    // Double.MIN_VALUE is the smallest positive double, not the most negative one;
                    // these two values mean no limit, and bindSchedule shows them as empty fields.
                    double min = Double.MIN_VALUE;
                    double max = Double.MAX_VALUE;
                    if (!TextUtils.isEmpty(minText)) min = Double.parseDouble(minText);
                    if (!TextUtils.isEmpty(maxText)) max = Double.parseDouble(maxText);
                    // Reversed input is accepted: min 10 and max 5 store lowerBound 5 and
                    // upperBound 10.
                    schedule.lowerBound = Math.min(min, max);
                    schedule.upperBound = Math.max(min, max);
                }
            } else {
                schedule.ratio       = ratio;
                schedule.startOffset = offset;
                validFlags[0] = true;
            }
        } catch (Exception e) {
            showInputError();
            return;
        }

        // Derives the other mode's coefficient. In weight mode validFlags[1] was just set, so
        // whether ratio gets filled depends only on the plan's primary and secondary data, and
        // validFlags[0] takes that result.
        boolean filled = fillDerivedValue(schedule);
        if (weightMode) {
            validFlags[0] = filled;
        } else {
            validFlags[1] = filled;
        }

        Intent intent = new Intent();
        intent.putExtra("onSchedule", schedule);
        intent.putExtra("isTrue", validFlags);
        // The caller must match result code 1348 and read the plan from "onSchedule" and the flags
        // from "isTrue".
        setResult(1348, intent);
        finish();
    }

    @Override
    public void onBack() {
        // Finishes without setResult, so no plan or flags go back to the caller.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zhibiao);

        TitleLayout title = findViewById(R.id.title);
        title.setOnTitleClickListener(this);

        // 控件
        RadioGroup modeGroup = findViewById(R.id.zhibiaoRadioGroup1);
        RadioGroup repeatGroup = findViewById(R.id.zhibiaoRadioGroup2);
        RadioGroup roundingGroup = findViewById(R.id.zhibiaoRadioGroup3);
        lengthModeButton  = findViewById(R.id.zhibiaoRadioButton1);
        weightModeButton  = findViewById(R.id.zhibiaoRadioButton2);
        noRepeatButton  = findViewById(R.id.zhibiaoRadioButton3);
        repeatButton   = findViewById(R.id.zhibiaoRadioButton4);
        roundingButton   = findViewById(R.id.zhibiaoRadioButton5);
        noRoundingButton  = findViewById(R.id.zhibiaoRadioButton6);
        coefficientLabel  = findViewById(R.id.zhibiaoTextView1);
        supplementLabel   = findViewById(R.id.zhibiaoTextView2);
        valueEdit         = findViewById(R.id.zhibiaoEditText1);
        supplementEdit    = findViewById(R.id.zhibiaoEditText2);
        weightLayout      = findViewById(R.id.constraintLayout1);
        limitLayout       = findViewById(R.id.constraintLayout2);
        limitCheck        = findViewById(R.id.constraintRadioButton);
        minEdit           = findViewById(R.id.constraintV1);
        maxEdit           = findViewById(R.id.constraintV2);

        // 获取数据
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed getParcelableExtra is used, and the untyped form is deprecated
            // there.
            schedule = getIntent().getParcelableExtra("onSchedule", TimingPlan.class);
        } else {
            schedule = getIntent().getParcelableExtra("onSchedule");
        }
        validFlags  = getIntent().getBooleanArrayExtra("isTrue");

        // 配置控件
        RadioCheckListener listener = new RadioCheckListener();
        // One listener serves all three groups and tells them apart by group id.
        modeGroup.setOnCheckedChangeListener(listener);
        repeatGroup.setOnCheckedChangeListener(listener);
        roundingGroup.setOnCheckedChangeListener(listener);

        // The listeners are attached before bindSchedule, so its setChecked calls on the radio
        // buttons can already run RadioCheckListener.
        bindSchedule();
    }

    private void bindSchedule() {
        // Without a plan no view is filled and no focus listener is set; onConfirm then just
        // finishes.
        if (schedule == null) return;

        FocusHintListener focusListener = new FocusHintListener();
        valueEdit.setOnFocusChangeListener(focusListener);
        supplementEdit.setOnFocusChangeListener(focusListener);
        minEdit.setOnFocusChangeListener(focusListener);
        maxEdit.setOnFocusChangeListener(focusListener);

        // 指标模式
        weightMode = schedule.weightMode;
        // A successful derivation marks both coefficients valid; it uses the plan's stored mode
        // and the caller's flags.
        if (fillDerivedValue(schedule)) {
            validFlags[0] = true;
            validFlags[1] = true;
        }
        weightModeButton.setChecked(weightMode);
        lengthModeButton.setChecked(!weightMode);
        // 文本描述
        coefficientLabel.setText(weightMode ? "重量系数" : "长度系数");
        supplementLabel .setText(weightMode ? "补加重量" : "补加长度");
        // 输入值
        String leftVal  = String.format(Locale.getDefault(), "%.5f", weightMode ? schedule.ceiling   : schedule.ratio);
        String rightVal = String.format(Locale.getDefault(), "%.2f", weightMode ? schedule.endOffset : schedule.startOffset);
        valueEdit.setText(leftVal);
        supplementEdit.setText(rightVal);
        // Blue marks the current mode's coefficient as valid, red as not valid.
        valueEdit.setTextColor(validFlags[weightMode ? 1 : 0] ? Color.BLUE : Color.RED);

        repeat = schedule.repeat;
        (schedule.repeat ? repeatButton : noRepeatButton).setChecked(true);
        rounding = schedule.rounding;
        (schedule.rounding ? roundingButton : noRoundingButton).setChecked(true);

        // 是否启用区间
        limitCheck.setChecked(schedule.limitEnabled);
        // 事件
        limitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox writes limitEnabled straight into the plan; INVISIBLE hides the
                // limit fields but keeps their space.
                limitLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                schedule.limitEnabled = isChecked;
            }
        });
        limitLayout.setVisibility(schedule.limitEnabled ? View.VISIBLE : View.INVISIBLE);
        // 区间范围
        String min = schedule.lowerBound > Double.MIN_VALUE ? String.format(Locale.getDefault(), "%.5f", schedule.lowerBound) : "";
        String max = schedule.upperBound < Double.MAX_VALUE ? String.format(Locale.getDefault(), "%.5f", schedule.upperBound) : "";
        minEdit.setText(min);
        maxEdit.setText(max);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 以指标模式填充派生值
    private boolean fillDerivedValue(TimingPlan plan) {
        // Returns false, leaving the plan unchanged, unless primary has at least one item and
        // secondary has a positive weight W and length L. Weight mode sets ratio = ((W +
        // endOffset) * ceiling - startOffset) / L, and length mode sets ceiling = (L * ratio +
        // startOffset) / (W + endOffset), so one formula undoes the other. For example, L 100, W
        // 50, ratio 2, startOffset 10 and endOffset 0 give ceiling (200 + 10) / 50 = 4.2, and back
        // ((50 + 0) * 4.2 - 10) / 100 = 2.
        if (plan.primary == null || plan.primary.items == null || plan.primary.items.size() < 1
            || plan.secondary == null || plan.secondary.getWeight() <= 0 || plan.secondary.getLength() <= 0) {
            return false;
        }
        // Derives only from the mode the plan is in, and only when that mode's own coefficient is
        // flagged valid; otherwise it returns false.
        if (plan.weightMode && validFlags[1]) {
            plan.ratio = ((plan.secondary.getWeight() + plan.endOffset) * plan.ceiling - plan.startOffset) / plan.secondary.getLength();
        } else if (!plan.weightMode && validFlags[0]) {
            plan.ceiling = (plan.secondary.getLength() * plan.ratio + plan.startOffset) / (plan.secondary.getWeight() + plan.endOffset);
        } else {
            return false;
        }
        return true;
    }

    private void showInputError() {
        Toast.makeText(this, "指标设置有误,未生效", Toast.LENGTH_LONG).show();
    }

    // 单选事件处理
    private class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
        @SuppressLint({"SetTextI18n", "ResourceAsColor", "NonConstantResourceId"})
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (schedule == null) return;

            switch (group.getId()) {
                // 指标模式
                case R.id.zhibiaoRadioGroup1:
                    // This runs before weightMode changes, with schedule.weightMode still holding the
                    // previous mode. The value shown for the new mode is therefore derived from
                    // the old one.
                    if (fillDerivedValue(schedule)) {
                        validFlags[0] = true;
                        validFlags[1] = true;
                    }
                    // An id that matches neither button leaves weightMode unchanged.
                    switch (checkedId) {
                        case R.id.zhibiaoRadioButton1:
                            weightMode = false;
                            break;
                        case R.id.zhibiaoRadioButton2:
                            weightMode = true;
                            break;
                    }
                    if (weightMode) {
                        coefficientLabel.setText("重量系数");
                        supplementLabel .setText("补加重量");

                        // The new mode's values come from the plan, including any value
                        // fillDerivedValue just computed.
                        valueEdit.setText(String.format(Locale.getDefault(), "%.5f", schedule.ceiling));
                        valueEdit.setTextColor(validFlags[1] ? Color.BLUE : Color.RED);

                        supplementEdit.setText(String.format(Locale.getDefault(), "%.2f", schedule.endOffset));
                    } else {
                        coefficientLabel.setText("长度系数");
                        supplementLabel.setText("补加长度");

                        valueEdit.setText(String.format(Locale.getDefault(), "%.5f", schedule.ratio));
                        valueEdit.setTextColor(validFlags[0] ? Color.BLUE : Color.RED);

                        supplementEdit.setText(String.format(Locale.getDefault(), "%.2f", schedule.startOffset));
                    }
                    // The plan's mode is updated only now, after the derivation and the display.
                    schedule.weightMode = weightMode;
                    // Weight-only views are shown just in weight mode; INVISIBLE keeps their space
                    // in the layout.
                    weightLayout.setVisibility(schedule.weightMode ? View.VISIBLE : View.INVISIBLE);
                    break;
                case R.id.zhibiaoRadioGroup2:
                    switch (checkedId) {
                        case R.id.zhibiaoRadioButton3:
                            repeat = false;
                            break;
                        case R.id.zhibiaoRadioButton4:
                            repeat = true;
                            break;
                    }
                    // Written into the plan at once; onConfirm sends the plan back without reading
                    // the radio buttons again.
                    schedule.repeat = repeat;
                    break;

                case R.id.zhibiaoRadioGroup3:
                    switch (checkedId) {
                        case R.id.zhibiaoRadioButton5:
                            rounding = true;
                            break;
                        case R.id.zhibiaoRadioButton6:
                            rounding = false;
                            break;
                    }
                    // Written into the plan at once, the same way as repeat.
                    schedule.rounding = rounding;
                    break;
            }
        }
    }

    // edittext焦点处理
    class FocusHintListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if (!hasFocus) {
                // The tag was set when focus was gained, so it exists here.
                String tag = editText.getTag().toString();
                editText.setHint(tag);
            } else {
                String tag = editText.getText().toString();
                editText.setText("");
                editText.setHint(tag);
                editText.setTag(tag);
            }
        }
    }
}
