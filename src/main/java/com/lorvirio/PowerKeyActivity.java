/*
 * Lets the user pick on or off with two radio buttons and returns the choice to the activity that
 * started it. When an "int_data" name is passed, it is shown as the text and the starting value
 * comes from "kzq"; otherwise the starting value comes from "powerKey". The confirm button writes
 * the choice under both keys into the launching intent and returns it with result code 1127.
 * Leaving any other way returns the default cancelled result with no data.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class PowerKeyActivity extends FontScaleActivity {
    RadioButton radioOn;
    RadioButton radioOff;
    TextView powerTextView;
    Button confirmButton;
    Intent intent;
    boolean powerKeyOn;//记住最后选择

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_key);
        radioOn = findViewById(R.id.powerRadioButton1);
        radioOff = findViewById(R.id.powerRadioButton2);

        //获得调用者传递的参数
        intent=getIntent();
        String name=intent.getStringExtra("int_data");//获得活动名
        if(name!=null){
            //显示活动名
            powerTextView= findViewById(R.id.powerText);
            powerTextView.setText(name);
            powerKeyOn =intent.getBooleanExtra("kzq",false);
        }
        else powerKeyOn =intent.getBooleanExtra("powerKey",false);//此时活动名为null,是开关机设置
        // These calls also fire the group listener, which sets powerKeyOn to the value it already
        // has.
        radioOn.setChecked(powerKeyOn);
        radioOff.setChecked(!powerKeyOn);//根据值显示模式

        //开关机/开关控制器选择监听
        RadioGroup radioGroup= findViewById(R.id.powerRadioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){//获取选中RadioButton的id
                    case R.id.powerRadioButton1:
                        powerKeyOn =true;
                        break;
                    case R.id.powerRadioButton2:
                        powerKeyOn =false;
                        break;
                }
            }
        });


        //确认选择
        confirmButton= findViewById(R.id.powerButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(intent!=null) {
                    // Both keys get the same value, so a caller can read the choice under
                    // whichever key it passed in.
                    intent.putExtra("powerKey", powerKeyOn);
                    intent.putExtra("kzq",powerKeyOn);
                    setResult(1127,intent);
                }
                finish();
            }
        });
    }
}
