/*
 * Lets the user set two on/off flags with check boxes and hands them back to the caller when back
 * is pressed. Both flags arrive as boolean extras and are copied into checkStates. One shared
 * listener keeps that array up to date. The array goes back as a two-element extra on the same
 * intent that started the activity.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class InterceptActivity extends FontScaleActivity
{
	public final int resultCode = 788;
	CheckBox interceptBox, quietBox;
	/**
	 * Index 0 follows the intercept box and index 1 the quiet box; any other view id reaching the
	 * listener is ignored.
	 */
	private final boolean[] checkStates = new boolean[2];
	Intent intent;

	private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@SuppressLint("NonConstantResourceId")
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked)
		{
            switch (view.getId())
            {
                case R.id.intercept:
                    checkStates[0] = isChecked;
                    break;
                case R.id.quiet:
                    checkStates[1] = isChecked;
                    break;
            }
        }
	}

	@Override
	public void onBackPressed()
    {
		// Super is not called, so with no intent a back press does nothing and the activity stays
		// open.
		if(intent == null) return;
		intent.putExtra("isCheckeds", checkStates);
		setResult(resultCode, intent);
		finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ting);
		interceptBox = findViewById(R.id.intercept);
		quietBox = findViewById(R.id.quiet);
		intent = getIntent();
		checkStates[0] = intent.getBooleanExtra("result", false);
		checkStates[1] = intent.getBooleanExtra("result2", false);
		interceptBox.setChecked(checkStates[0]);
		quietBox.setChecked(checkStates[1]);
		CheckChangeListener listener = new CheckChangeListener();
		// Listeners attach after setChecked, so setting the initial state does not call back into
		// them.
		interceptBox.setOnCheckedChangeListener(listener);
		quietBox.setOnCheckedChangeListener(listener);
    }
}
