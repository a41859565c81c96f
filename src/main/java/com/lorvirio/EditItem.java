/*
 * Edits one Item's weight, length, count, remainder and locked flag, then returns it. onCreate
 * takes the Item and the action from the launching intent. onConfirm parses the fields back into
 * the Item and returns it with result 1429, while onBack returns nothing. Under the "Command"
 * action, a broadcast receiver adds one to the remainder field each time the service reports on
 * this task's ID. The static formatters are also used by other screens.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.Locale;

/**
**更改通道
*/
public class EditItem extends FontScaleActivity implements TitleLayout.OnTitleClickListener {
	EditText weightEdit;
	EditText lengthEdit;
	EditText countEdit;
	EditText maxEdit;
	CheckBox lockedCheckBox;

	/**
	 * When the "Item" extra is absent, fillFields leaves the fields empty and a new Item takes its
	 * place.
	 */
	Item item;
	String action;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item2);

		TitleLayout titleLayout = findViewById(R.id.title);
		titleLayout.setOnTitleClickListener(this);
		
		weightEdit = findViewById(R.id.item2EditWeight);
		lengthEdit = findViewById(R.id.item2EditLenght);
		countEdit = findViewById(R.id.item2EditNum);
		maxEdit = findViewById(R.id.item2EditNum2);
		lockedCheckBox = findViewById(R.id.item2CheckBox1);

		Intent intent = getIntent();
		item = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("Item", Item.class) : intent.getParcelableExtra("Item");
		action = intent.getAction();
		
		//显示
		fillFields();
		if (item == null) item = new Item();
		// Comparing from the literal keeps a null action from throwing; the receiver stays
		// registered until onDestroy.
		if ("Command".equals(action)) {
			registerMaxReceiver();
		}
		
		lockedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is written at once, yet the Item only reaches the caller when onConfirm
				// returns it.
				item.locked = isChecked;
			}
		});

	}


	/**
	 * 显示参数
	 */
	private void fillFields() {
		if (item == null) return;		
		
		weightEdit.setText(formatNumber(item.getWeight()));
		lengthEdit.setText(formatNumber(item.getLength()));
		countEdit.setText(String.format(
				getResources().getString(R.string.current_int), item.getCount()));
		maxEdit.setText(String.format(
				getResources().getString(R.string.current_int), item.getRemainder()));

		lockedCheckBox.setChecked(item.locked);
	}

	/**
	 * Whole values drop the decimal part: 5.0 gives "5", while 2.5 gives "2.5".
	 */
	public static String formatNumber(double d) {
		return d % 1 == 0 ? ((int) d) + "" : d + "";
	}

	/**
	 * Text for an input field: like formatNumber, with 0 left blank.
	 */
	public static String toInputText(double d) {
		return d == 0 ? "" : formatNumber(d);
	}

	//保存_返回
	@Override
	public void onConfirm() {
		// A blank field or a lone "." stores 0 rather than reaching the parser. A blank count, by
		// contrast, leaves the count as it was.
		item.setWeight(weightEdit.getText().toString().equals("")||weightEdit.getText().toString().equals(".") ? 0: Double.parseDouble(weightEdit.getText().toString()));
		item.setLength(lengthEdit.getText().toString().equals("")||lengthEdit.getText().toString().equals(".") ? 0: Double.parseDouble(lengthEdit.getText().toString()));
		item.setRemainder(maxEdit.getText().toString().equals("")? 0:Integer.parseInt(maxEdit.getText().toString()));

		if (!countEdit.getText().toString().equals(""))
			item.setCount(Integer.parseInt(countEdit.getText().toString()));


		Intent intent = new Intent();
		intent.putExtra("Item", (Parcelable) item);
		// The class only names a target; setResult delivers the intent to whichever activity
		// started this one.
		switch (action) {
		case "Command":
			intent.setClass(this, Command.class);
			break;
		case "ScheduleControllerActivity":
			intent.setClass(this, ScheduleControllerActivity.class);
			break;
		}

		setResult(1429, intent);
		finish();
	}
	//取消_返回
	@Override
	public void onBack() {
		finish();
	}

	MaxReceiver maxReceiver;
	void registerMaxReceiver() {
		maxReceiver = new MaxReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mhb.service.SETMAXGUANGBO");
		registerReceiver(maxReceiver, filter);
	}
	public class MaxReceiver extends BroadcastReceiver {
		int taskId;
		MaxReceiver() {
			// The task id comes from the launching intent's "ID" extra, and is -1 when absent.
			taskId = getIntent().getIntExtra("ID", -1);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action == null || !action.equals("com.mhb.service.SETMAXGUANGBO"))
				return;
			double[] d = intent.getDoubleArrayExtra("ServiceSetMax");
			if (d == null || d.length < 1) return;
			// d[0] carries the task id, counted from 0. Only a broadcast for this task bumps the
			// shown remainder by one.
			if ((int) d[0] != taskId) return;

			// A blank field counts as 0, so "3" becomes 4 and an empty field becomes 1.
			int i = (maxEdit.getText().toString().equals("")? 0:Integer.parseInt(maxEdit.getText().toString())) + 1;
			maxEdit.setText(String.format(
					getResources()
					.getString(R.string.current_int), i));
		}
	}
	


	
	@Override
	protected void onDestroy() {
		// The receiver is only set under the "Command" action, so other modes have nothing to
		// unregister.
		if (maxReceiver != null)
			unregisterReceiver(maxReceiver);
		super.onDestroy();
	}


	public static String formatDecimal(double value) {
		// Whole values print without decimals; others are rounded to two places in the default
		// locale, so 2.456 gives "2.46", or "2,46" where a comma is the separator.
		if (value % 1.0 == 0.0) {
			return "" + (int) value;
		} else {
			return String.format(
					Locale.getDefault(),
					"%.2f",
					value);
		}
	}
	

}
