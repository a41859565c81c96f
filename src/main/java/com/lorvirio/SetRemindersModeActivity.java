/*
 * Shows the two flags of the boolean array extra mode in two check boxes and keeps the array in
 * step as they change. On Back it returns the edited array under result with result code -5.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SetRemindersModeActivity extends FontScaleActivity{

	CheckBox checkBox1;
	CheckBox checkBox2;
	Intent intent;
	boolean[] yn=new boolean[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mode);
		checkBox1=findViewById(R.id.modeCheckBox1);
		checkBox2=findViewById(R.id.modeCheckBox2);
		// The mode extra must hold at least two values; the received array replaces the default
		// and is edited in place.
		yn=getIntent().getBooleanArrayExtra("mode");
		checkBox1.setChecked(yn[0]);
		checkBox2.setChecked(yn[1]);
		checkBox1.setOnCheckedChangeListener(new ModeChangeListener());
		checkBox2.setOnCheckedChangeListener(new ModeChangeListener());
		intent=getIntent();
	}

	@Override
	public void onBackPressed(){
		if(intent!=null){
			// The launching intent is reused as the result, so its other extras travel back too.
			intent.putExtra("result",yn);
			setResult(-5,intent);
		}
		finish();
	}

	private class ModeChangeListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		@SuppressLint("NonConstantResourceId")
		public void onCheckedChanged(CompoundButton button, boolean checked){
			switch(button.getId()){
				case R.id.modeCheckBox1:
					yn[0]=checked;
					break;
				case R.id.modeCheckBox2:
					yn[1]=checked;
					break;
			}
		}

	}
}
