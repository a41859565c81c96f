/*
 * Edits one entry passed in as the "setV" bundle: name, v, qian and width, plus two linking flags.
 * v is stored in one unit and shown multiplied by 60/1000. While a flag is on, editing one field
 * rewrites another. vQianRatio keeps shown v proportional to qian, and vWidthProduct keeps shown v
 * inversely proportional to width. recalculate refreshes both coefficients from the fields when a
 * field gains focus or a flag is switched on. Saving writes the values back into the same bundle
 * and returns it with result code 1122.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.Locale;

public class SetV_Activity extends FontScaleActivity {
    /**
     * Mirrors the two checkboxes into vRelevant and qRelevant, which the watchers and recalculate
     * read.
     */
    class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.v_relevancy_checkBox:
                    vRelevant = isChecked;
                    break;
                case R.id.q_relevancy_checkBox:
                    qRelevant = isChecked;
                    break;
            }
            // Turning a link on takes fresh coefficients from the current field values; turning it
            // off leaves them as they are.
            if (isChecked) recalculate();
        }
    }

    /**
     * Handles save and cancel. The save case has no break, so it falls into the cancel case and
     * both end by finishing.
     */
    class ClickListener implements View.OnClickListener {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button2://保存设置
                    currentV = vEdit.getText().toString();
                    currentQian = qianEdit.getText().toString();
                    currentWidth = widthEdit.getText().toString();
                    argsBundle.putString("name", nameEdit.getText().toString());
                    // v and qian are written only when their text differs from the text first
                    // shown; "" and "." are skipped so parseDouble is not given them.
                    if (!currentV.equals(originalV)
                            && !currentV.equals("")
                            && !currentV.equals(".")) {//用户更新了母带速度
                        // Converts the shown value back to the stored unit, for example 3 shown
                        // becomes 3 × 1000 / 60 = 50.
                        double newV = Double.parseDouble(currentV) * 1000.d / 60.d;
                        argsBundle.putDouble("v", newV);
                    }
                    if (!currentQian.equals(originalQian)
                            && !currentQian.equals("")
                            && !currentQian.equals(".")) {//用户更新了牵引力数据
                        argsBundle.putDouble("qian", Double.parseDouble(currentQian));
                    }
                    // Width is written whenever it is parseable, even if unchanged.
                    if (!currentWidth.equals("")
                            && !currentWidth.equals(".")) {//若宽度非空
                        double width = Double.parseDouble(widthEdit.getText().toString());
                        argsBundle.putDouble("width", width);
                    }
                    argsBundle.putBoolean("v_relevancy", vCheckBox.isChecked());
                    argsBundle.putBoolean("q_relevancy", qCheckBox.isChecked());
                    if (null != launchIntent) {//返回结果
                        launchIntent.putExtra("setV", argsBundle);
                        // The launching intent is reused as the result carrier; without it nothing
                        // is returned, but the screen still closes.
                        setResult(1122, launchIntent);
                    }
                case R.id.button1://取消
                    SetV_Activity.this.finish();
                    break;
            }
        }
    }

    /**
     * Each watcher is attached only while its own field has focus. A watcher's setText on another,
     * unfocused field therefore does not fire that field's watcher, which keeps v and qian from
     * endlessly rewriting each other.
     */
    class FocusListener implements View.OnFocusChangeListener {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d("计米器闹钟", v + "获得焦点");
                recalculate();
            }
            switch (v.getId()) {
                case R.id.v_edit:
                    if (hasFocus) {
                        vEdit.addTextChangedListener(vWatcher);
                    } else {
                        vEdit.removeTextChangedListener(vWatcher);
                    }
                    break;
                case R.id.qianyin_edit:
                    if (hasFocus) {
                        qianEdit.addTextChangedListener(qianWatcher);
                    } else {
                        qianEdit.removeTextChangedListener(qianWatcher);
                    }
                    break;
                case R.id.width_k_edit:
                    if (hasFocus) {
                        widthEdit.addTextChangedListener(widthWatcher);
                    } else {
                        widthEdit.removeTextChangedListener(widthWatcher);
                    }
                    break;
            }
        }
    }

    /*依据牵引力关联更新母带速度*/
    class QianWatcher implements TextWatcher {
        /**
         * Sets v from qian as vQianRatio × qian. With ratio 2, typing 2 into qian shows 4.0000 in
         * v.
         */
        double qianValue, vValue;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (vRelevant) {//关联设置为打开
                if (vQianRatio > 0) {
                    currentQian = qianEdit.getText().toString();
                    if (!currentQian.equals("")
                            && !currentQian.equals(".")
                    ) {//牵引力输入为非空
                        qianValue = Double.parseDouble(currentQian);
                        vValue = vQianRatio * qianValue;
                        vEdit.setText(String.format(Locale.US, "%.4f", vValue));
                    }
                }
            }
        }
    }

    /*依据母带速度关联更新牵引力数值*/
    class VWatcher implements TextWatcher {
        /**
         * Sets qian from v as v / vQianRatio. With ratio 2, typing 3 into v shows 1.50 in qian.
         */
        double qianValue, vValue;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // This direction is gated by qRelevant, while the qian→v and width→v directions use
            // vRelevant.
            if (qRelevant) {
                currentV = vEdit.getText().toString();
                if (vQianRatio > 0
                        && !currentV.equals("")
                        && !currentV.equals(".")
                ) {//关联系数有效并且母带水平转速输入为非空
                    vValue = Double.parseDouble(currentV);
                    qianValue = vValue / vQianRatio;
                    qianEdit.setText(String.format(Locale.US, "%.2f", qianValue));
                }
            }
        }
    }

    /*依据名义计米器母带宽度关联更新母带速度*/
    class WidthWatcher implements TextWatcher {
        /**
         * Sets v from width as vWidthProduct / width. With product 6, typing 3 into width shows
         * 2.0000 in v.
         */
        double widthValue, vValue;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (vRelevant) {
                if (vWidthProduct > 0) {
                    currentWidth = widthEdit.getText().toString();
                    if (!currentWidth.equals("")
                            && !currentWidth.equals(".")
                    ) {//宽度输入为非空
                        widthValue = Double.parseDouble(currentWidth);
                        // A width of zero is skipped to avoid dividing by it.
                        if (widthValue > 0) {//名义计米器宽度有效
                            vValue = vWidthProduct / widthValue;
                            vEdit.setText(String.format(Locale.US, "%.4f", vValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Linking flags: vRelevant lets qian and width drive v, and qRelevant lets v drive qian.
     */
    private boolean vRelevant, qRelevant;
    /**
     * Coefficients in shown units; zero means unset, and each watcher does nothing until its
     * coefficient is positive.
     */
    double vWidthProduct, vQianRatio;
    /**
     * originalV and originalQian keep the first formatted text, so save can tell whether the user
     * changed it.
     */
    String originalV, originalQian, currentV, currentQian, currentWidth;
    private EditText nameEdit, vEdit, qianEdit, widthEdit;
    private CheckBox vCheckBox, qCheckBox;
    private Button cancelButton, okButton;
    Intent launchIntent;
    private Bundle argsBundle;
    private TextWatcher vWatcher, qianWatcher, widthWatcher;

    private void bindListeners() {
        ClickListener clickListener = new ClickListener();
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        FocusListener focusListener = new FocusListener();
        vEdit.setOnFocusChangeListener(focusListener);
        qianEdit.setOnFocusChangeListener(focusListener);
        widthEdit.setOnFocusChangeListener(focusListener);

        CheckedListener checkedListener = new CheckedListener();
        vCheckBox.setOnCheckedChangeListener(checkedListener);
        qCheckBox.setOnCheckedChangeListener(checkedListener);
    }

    private void initViews() {
        nameEdit = findViewById(R.id.name_edit);
        vEdit = findViewById(R.id.v_edit);
        qianEdit = findViewById(R.id.qianyin_edit);
        widthEdit = findViewById(R.id.width_k_edit);
        vCheckBox = findViewById(R.id.v_relevancy_checkBox);
        qCheckBox = findViewById(R.id.q_relevancy_checkBox);
        cancelButton = findViewById(R.id.button1);
        okButton = findViewById(R.id.button2);
        launchIntent = getIntent();
        // When there is no bundle, the fields stay empty and the watchers are not created.
        argsBundle = launchIntent.getBundleExtra("setV");//本活动依赖一个有效的intent对象
        if (null == argsBundle) return;
        String name = argsBundle.getString("name");
        double v = argsBundle.getDouble("v");
        double qian = argsBundle.getDouble("qian");
        double width = argsBundle.getDouble("width");
        vRelevant = argsBundle.getBoolean("v_relevancy");
        qRelevant = argsBundle.getBoolean("q_relevancy");
        // Double.NEGATIVE_INFINITY marks an unknown v; in that case neither coefficient is set and
        // v stays blank.
        if (v != Double.NEGATIVE_INFINITY) {
            // For example, a stored v of 50 is shown as 50 / 1000 × 60 = 3.
            double shownV = v / 1000.d * 60.d;
            // With shown v 3 and qian 1.5, the ratio is 2; either flag enables it, since both
            // directions use it.
            if (qian > 0 && (qRelevant | vRelevant)) vQianRatio = shownV / qian;
            // With shown v 3 and width 2, the product is 6.
            if (width > 0 && vRelevant) {
                vWidthProduct = shownV * width;
            }
        }
        if (null != name) nameEdit.setText(name);
        if (v != Double.NEGATIVE_INFINITY)
            vEdit.setText(originalV = currentV = String.format(Locale.US, "%.4f", v / 1000.d * 60.d));
        // A negative qian or width is left blank; zero is shown as 0.00.
        if (qian >= 0)
            qianEdit.setText(originalQian = currentQian = String.format(Locale.US, "%.2f", qian));
        if (width >= 0) widthEdit.setText(currentWidth = String.format(Locale.US, "%.2f", width));
        vCheckBox.setChecked(vRelevant);
        qCheckBox.setChecked(qRelevant);
        // The watchers are created here but attached later, by FocusListener.
        vWatcher = new VWatcher();
        qianWatcher = new QianWatcher();
        widthWatcher = new WidthWatcher();

    }

    /**
     * The back key does nothing, so the screen closes only through the save or cancel button.
     */
    @Override
    public void onBackPressed() {
        // 返回键不做处理
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_v_layout);
        initViews();
        bindListeners();
    }

    /**
     * Parses all three fields, treating "" and "." as 0, and updates the coefficients only from
     * positive inputs. Otherwise the previous coefficients are kept.
     */
    void recalculate() {
        if (vRelevant || qRelevant) {
            double widthValue, vValue, qianValue;

            currentV = vEdit.getText().toString();
            if (!currentV.equals("") && !currentV.equals("."))
                vValue = Double.parseDouble(currentV);
            else vValue = 0;
            currentQian = qianEdit.getText().toString();
            if (!currentQian.equals("") && !currentQian.equals("."))
                qianValue = Double.parseDouble(currentQian);
            else qianValue = 0;
            currentWidth = widthEdit.getText().toString();
            if (!currentWidth.equals("") && !currentWidth.equals("."))
                widthValue = Double.parseDouble(currentWidth);
            else widthValue = 0;
            // A non-positive v leaves both coefficients untouched, so a cleared v field does not
            // reset the links.
            if (vValue > 0) {
                if (qianValue > 0)
                    vQianRatio = vValue / qianValue;
                // The width product is refreshed only while vRelevant is on, the only flag under
                // which WidthWatcher uses it.
                if (vRelevant && widthValue > 0) {
                    vWidthProduct = vValue * widthValue;
                }
            }
        }

    }
}
