/*
 * Lets the user edit two separator characters, restricted to a fixed set of symbols. On save, each
 * is reduced to a single character with a default. The pair is stored in the "separator"
 * preferences and also returned to the caller with result code 1636.
 */
package com.lorvirio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SeparatorActivity extends FontScaleActivity {

	EditText separator0Edit,separator1Edit;
	Button saveButton;
	String separator0,separator1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.separator);
		separator0Edit= findViewById(R.id.separator0);
		separator1Edit= findViewById(R.id.separator1);
		saveButton= findViewById(R.id.separatorSave);
		Intent i=getIntent();
		separator0=i.getStringExtra("separator0");
		separator1=i.getStringExtra("separator1");
		separator0Edit.setText(separator0);
		separator1Edit.setText(separator1);
		// Typed input is limited to these twelve symbols.
		separator0Edit.setKeyListener(DigitsKeyListener.getInstance("@#$%&*/|:=+-"));
		separator1Edit.setKeyListener(DigitsKeyListener.getInstance("@#$%&*/|:=+-"));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// After DurationParser.removeSpaces, only the first character is kept: "+-"
				// becomes "+", and an empty field falls back to "*" or "/".
				separator0=DurationParser.removeSpaces(separator0Edit.getText().toString());
				separator1=DurationParser.removeSpaces(separator1Edit.getText().toString());
				separator0= (!TextUtils.isEmpty(separator0)) ? separator0.substring(0, 1) : "*" ;
				separator1= (!TextUtils.isEmpty(separator1)) ? separator1.substring(0, 1) : "/" ;
				SharedPreferences sp=getSharedPreferences("separator", MODE_PRIVATE);
				SharedPreferences.Editor ed=sp.edit();
				ed.putString("separator0", separator0);
				ed.putString("separator1", separator1);
				// The values are written asynchronously and also placed in the result, so the
				// caller can use them without reading the preferences.
				ed.apply();

				Intent i=new Intent();
				i.putExtra("separator0", separator0);
				i.putExtra("separator1", separator1);
				setResult(1636, i);
				finish();
			}
		});
	}

}
