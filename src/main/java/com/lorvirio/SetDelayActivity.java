/*
 * Collects a delay as text from four fields and returns it under SetDelay with result 17701, or
 * returns 17702 on cancel. The first field's raw text comes first, then the hour, minute and
 * second fields are added as +Nh, +Nmin and +Ns terms. The joined text must match a pattern before
 * it is returned; otherwise a toast is shown and the screen stays open.
 */
package com.lorvirio;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SetDelayActivity extends FontScaleActivity{

	EditText m0Input;
	EditText hourInput;
	EditText minuteInput;
	EditText secondInput;
	Button confirmButton;
	Button cancelButton;
	
	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.set_delay_layout);
		hourInput=findViewById(R.id.editTextH);
		minuteInput=findViewById(R.id.editTextM);
		secondInput=findViewById(R.id.editTextS);
		m0Input=findViewById(R.id.editTextM0);
		Intent intent=getIntent();
		// An incoming m0 of -1, which is also the default when the extra is absent, leaves the
		// hint unset.
		double value = intent.getDoubleExtra("m0", -1);
		if(value!=-1){
			m0Input.setHint(new SpannableString(value+""));
		}
		confirmButton=findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View view){
					String m=m0Input.getText().toString();
					String h=hourInput.getText().toString();
					String min=minuteInput.getText().toString();
					String s=secondInput.getText().toString();
					StringBuilder sb=new StringBuilder();
					if(!TextUtils.isEmpty(m)){
						sb.append(m);
					}
					if(!TextUtils.isEmpty(h)){
						sb.append("+").append(h).append("h");
					}
					if(!TextUtils.isEmpty(min)){
						sb.append("+").append(min).append("min");
					}
					if(!TextUtils.isEmpty(s)){
						sb.append("+").append(s).append("s");
					}
					String result=sb.toString();
					// Strips the leading + that remains when the first field is empty: hours 1 and
					// seconds 30 give +1h+30s, returned as 1h+30s.
					if(result.startsWith("+")){
						result=result.substring(1);
					}
					// Accepts a number with an optional leading minus and an optional unit m, h,
					// min or s, followed by any number of such terms joined by + or -. All-empty
					// fields give an empty string, which fails.
					String regex="^(-)?\\d+(\\.\\d+)?(m|h|min|s)?(([+\\-])\\d+(\\.\\d+)?(m|h|min|s)?)*";
					if(result.matches(regex)){
						Intent intent=new Intent();
						intent.putExtra("SetDelay",result);
						setResult(17701,intent);
						finish();
					}else{
						Toast.makeText(SetDelayActivity.this,"非法",Toast.LENGTH_SHORT).show();
					}
				}
			});

		cancelButton=findViewById(R.id.cancle);
		cancelButton.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View view){
					Intent intent=new Intent();
					setResult(17702,intent);
					finish();
				}
			});
	}
}
