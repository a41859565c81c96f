/*
 * Decides whether the app may go on to the main screen, and when started with a positive month
 * extra runs a code purchase first. Once the service connector signals ready, control runs
 * checkPhonePermission, checkLicense, buyMonths and purchase. Purchase loads or requests a random
 * code, keeps it per month slot in a private file, and shows it with a button. The button opens
 * InputActivity, and onActivityResult either runs a file-deleting command or asks the service to
 * verify the typed code. Daily purchase attempts are counted in a separate file. Failures end in a
 * toast, finish and a delayed process kill.
 */
package com.lorvirio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import alarm.ui.PermissionActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class JianChaActivity extends PermissionActivity
{
	/**
	 * Last record read from or written to the code file; saveCodeRecord updates it in place, so
	 * slots for other month counts survive a rewrite.
	 */
	LabelHolder codeRecord = null;
	/**
	 * In-memory attempt record: the date of the last attempt, with the attempt count kept as its
	 * offset.
	 */
	AlarmTime strictRecord;
	private final String dataFileName = "odata";
	private final String codeFileName = "ocode";
	private final String strictFileName = "astrict";
	boolean purchaseMode;
	/**
	 * Stays 1 unless the launch intent carries a positive "month" extra.
	 */
	private int month = 1;
	private final int requestCode = 6;
	boolean fetched = false;
	AlarmServiceConnector connection;
	TextView titleText, hintText;
	ImageView codeImage;
	Button fetchButton;
	long lastBackTime = 0;
	private String randomCode;
	static float scale;

	@Override
	public void onBackPressed()
    {
		long time = SystemClock.elapsedRealtime();
		// Two presses within 2000 ms leave; a lone press only arms the timer and shows a toast.
		if(time - lastBackTime > 2000)
		{
			lastBackTime = time;
			Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
		}
		else goToMain();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jiancha);
		titleText = findViewById(R.id.jianchaTextView1);
		hintText = findViewById(R.id.jianchaTextView2);
		codeImage = findViewById(R.id.jianchaImg);
		fetchButton = findViewById(R.id.jianchaButton);
		fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v)
            {
				requestInputCode();
			}
		});
		// Runs before the service can signal ready, because checkLicense later reads purchaseMode
		// and month set here.
		readMonthExtra();
		Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message)
            {
				// the connector signals a ready service with this code
				if(message.what == 4659)
					checkPhonePermission();
				return false;
			}
		});
		// The handler is passed in so that the connector's ready message starts the permission and
		// license chain; connection.service is called later in that chain.
		connection = new AlarmServiceConnector(this, handler);
	}

	private void requestInputCode()
	{
		titleText.setText(null);
		hintText.setText(null);
		codeImage.setVisibility(View.GONE);
		fetchButton.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.putExtra("string_data", "您的随机码是：" + randomCode + "\n请输入获取的验证码");
		intent.setClass(this, InputActivity.class);
		startActivityForResult(intent, requestCode);
	}

	private void readMonthExtra()
	{
		int m = getIntent().getIntExtra("month", 0);
		// A zero, negative or missing month leaves purchase mode off, so checkLicense goes
		// straight to the main screen.
		if(!(m > 0)) return;
		purchaseMode = true;
		month = m;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled input, a false "Y/N" flag or an empty result all go to the main screen
		// without verifying; the request code is not checked.
		if(intent == null)
		{
			goToMain();
			return;
		}
		String string = intent.getBooleanExtra("Y/N", false) ? intent.getStringExtra("result") : "";
		if(TextUtils.isEmpty(string))
		{
			goToMain();
			return;
		}
		switch(string)
		{
			case "delDataFile0":
				deleteFile(dataFileName);
				break;
			case "delCodeFile1":
				deleteFile(codeFileName);
				break;
			case "delAllFile3":
				// The non-short-circuit & makes both deletions run even if the first fails; the
				// flag is true only when both files were removed.
				boolean fileDelete = deleteFile(dataFileName) & deleteFile(codeFileName);
				if(BootScreenActivity.debug)
					Log.w("计米器闹钟", fileDelete ? "已经删除文件" : "未能删除文件");
				break;
			default:
				// Any other text is taken as the verification code; a RemoteException leaves check
				// false and takes the failure path.
				boolean check = false;
				try
				{
					check = connection.service.verifyCode(randomCode, string, month);
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
				if(check)
				{
					if(BootScreenActivity.debug)
						Log.w("计米器闹钟", "验证码正确");
					goToMain();
				}
				else
				{
					titleText.setText("验证码错误");
					if(BootScreenActivity.debug)
						Log.e("计米器闹钟", "验证码错误");
					exitWithMessage("验证码错误");
				}
		}
	}
	
	@Override
	protected void onDestroy()
    {
		if(connection != null)
		{
			connection.unbind();
			connection = null;
		}
		super.onDestroy();
	}
	
	private void goToMain()
	{
		// The stored "fs" float, default 1, is copied into the static scale before MainActivity
		// starts.
		SharedPreferences preferences = getSharedPreferences("noEnableTixing", 0);
		scale = preferences.getFloat("fs", 1);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void checkPhonePermission()
	{
		String permission = Manifest.permission.READ_PHONE_STATE;
		// The first Runnable runs once READ_PHONE_STATE is granted and goes on to the license
		// check; the second ends the app.
		requestPermission(1, permission, new Runnable() {
			@Override
			public void run()
			{
				if(BootScreenActivity.debug)
					Log.w("计米器闹钟", "已经获得读取设备信息权限");
				checkLicense();
			}
		}, new Runnable() {
			@Override
			public void run()
			{
				if(BootScreenActivity.debug)
					Log.e("计米器闹钟", "未获得读取设备信息权限");
				exitWithMessage("请赋予“读取识别码”权限");
			}
		});
	}

	private void exitWithMessage(String msg)
	{
		Log.e("李明", msg);
		// An empty message skips the toast, but finish and the delayed kill still happen.
		if(!TextUtils.isEmpty(msg))
			Toast.makeText(this, (msg.equals("") ? "" : msg + "，") + "即将自动退出！", Toast.LENGTH_SHORT).show();
		finish();
		scheduleExit();
	}

	private void scheduleExit()
	{
		Timer timer = new Timer();
		// The kill runs on the Timer's own thread 4000 ms after finish, leaving time for the toast
		// to show.
		timer.schedule(new TimerTask() {
			public void run()
			{
				killProcess();
			}
		}, 4000);
	}

	private void killProcess()
	{
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	private void checkLicense()
	{
		// The date check comes first; in purchase mode the attempt limit is checked before any
		// code is fetched.
		if(!isSignatureValid()) exitWithMessage("软件签名过期");
		else if(purchaseMode)
		{
			if(!isAttemptsExceeded()) buyMonths(month);
			else exitWithMessage("请改天再购买");
		}
		else goToMain();
	}
	
	// counts today's attempts; more than three on the same day are refused
	private boolean isAttemptsExceeded()
	{
		// With no record file yet, the file is created with count 1 and the attempt is allowed.
		if(!getFileStreamPath(strictFileName).exists())
		{
			saveStrictRecord(Calendar.getInstance(), 1);
			return false;
		}
		FileInputStream in = null;
		ObjectInputStream ois = null;
		try
		{
			in = openFileInput(strictFileName);
			ois = new ObjectInputStream(in);
			strictRecord = (AlarmTime) ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// An unreadable record allows the attempt and leaves the count unchanged.
			return false;
		}
		finally
		{
	        try
            {
	            if(ois != null)
	            	ois.close();
	            else if(in != null)
	    			in.close();
            }
            catch(IOException e)
            {
	            e.printStackTrace();
            }
		}
		if(strictRecord == null) return false;
		Calendar calendar = strictRecord.getCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month1 = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar y = Calendar.getInstance();
		int year1 = y.get(Calendar.YEAR);
		int month2 = y.get(Calendar.MONTH);
		int day1 = y.get(Calendar.DAY_OF_MONTH);
		// A record from another day resets the count to 1. On the same day the stored count goes
		// 1, 2, 3, 4 over four attempts; the fifth sees 4 > 3 and is refused without a write.
		if(day != day1 || month1 != month2 || year != year1)
		{
			saveStrictRecord(y, 1);
			return false;
		}
		int b = strictRecord.getOffset();
		if(b > 3) return true;
		saveStrictRecord(y, b + 1);
		return false;
	}
	
	private boolean saveCodeRecord(String code, int month)
	{
		if(codeRecord == null)
			codeRecord = new LabelHolder();
		int day = currentDay();
		// Today's day of month is stored for isCodeExpired. The slot comes from monthToIndex, so
		// 12, 24 and 99 map to slots 0, 1 and 2.
		codeRecord.setIndex(day);
		codeRecord.setName(monthToIndex(month), code);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			fos = openFileOutput(codeFileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(codeRecord);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
	        try
	        {
	        	if(oos != null)
	    			oos.close();
	        	else if(fos != null)
	    			fos.close();
	        }
	        catch(IOException e)
	        {
		        e.printStackTrace();
	        }
		}
	}

	private boolean fetchNewCode(int month)
	{
		String code = null;
		try
		{
			// On a RemoteException the code stays null, so nothing is saved and false is returned.
			code = connection.service.createRandomCode(this.month);
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		if(BootScreenActivity.debug)
			Log.w("计米器闹钟", "新创建随机验证码" + code);
		if(!TextUtils.isEmpty(code))
			return saveCodeRecord(code, month);
		return false;
	}

	private void purchase(int mon)
	{
		if(BootScreenActivity.debug)
			Log.w("计米器闹钟", "现在要购买" + mon + "个月");
		// A new code is fetched when there is no readable code file, when the stored code is from
		// another day (after deleting the file), or when there is no code for this month count;
		// otherwise the stored code is reused.
		if(loadCodeRecord())
		{
			if(isCodeExpired(codeRecord))
			{
				if(BootScreenActivity.debug)
					Log.w("计米器闹钟", "购买时验证码过期");
				if(!deleteCodeFile())
				{
					exitWithMessage("");
					return;
				}
				fetchNewCode(mon);
			}
			else if(!hasCodeForMonth(month))
			{
				if(BootScreenActivity.debug)
					Log.w("计米器闹钟", "没有要购买的验证码");
				fetchNewCode(mon);
			}
		}
		else
		{
			if(BootScreenActivity.debug)
				Log.w("计米器闹钟", "购买时没有验证码");
			fetchNewCode(mon);
		}
		// Rereads the file, so a failed fetch or save shows up here as an empty code and ends the
		// purchase with a silent exit.
		randomCode = getCodeForMonth(month);
		if(TextUtils.isEmpty(randomCode))
		{
			exitWithMessage("");
			return;
		}
		if(BootScreenActivity.debug)
			Log.w("计米器闹钟", "读取到" + month + "个月，随机码" + randomCode);
		String text = getResources().getString(R.string.append_2);
		// Fills the two placeholders of the append_2 string resource with the random-code line and
		// the number line.
		titleText.setText(String.format(text, "请发送随机码：" + randomCode, "  到12300000000，"));
		codeImage.setImageResource(R.drawable.wtt);
		hintText.setText("获取验证码。\n......获取验证码后，");
		codeImage.setVisibility(View.VISIBLE);
		fetchButton.setVisibility(View.VISIBLE);
	}
	
	private boolean isSignatureValid() // 签名有效
	{
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Passes only while the current year lies in the range written here; outside it
		// checkLicense exits.
		return year >= 2023 && year < 2038;
	}
	
	// a stored code is only valid on the day it was created
	private boolean isCodeExpired(LabelHolder record)
	{
		// A null record counts as expired; otherwise the stored day of month must equal today's,
		// so a stored 5 is still valid when today is the 5th.
		if(record == null) return true;
		int day = currentDay();
		return record.getIndex() != day;
	}
	
	boolean saveStrictRecord(Calendar time, int offset)
	{
		if(BootScreenActivity.debug)
			Log.w("计米器闹钟", "密码次数" + offset);
		// Reuses the record read by isAttemptsExceeded, replacing its date and count before the
		// whole object is written back.
		if(strictRecord == null)
			strictRecord = new AlarmTime();
		strictRecord.setCalendar(time);
		strictRecord.setOffset(offset);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
        try
        {
        	fos = openFileOutput(strictFileName, MODE_PRIVATE);
        	oos = new ObjectOutputStream(fos);
        	oos.writeObject(strictRecord);
        	return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            if(BootScreenActivity.debug)
            	Log.e("计米器闹钟", getClass().getSimpleName() + "文件writeError");
        }
        finally
        {
	        try
	        {
	        	if(oos != null)
	        		oos.close();
	        	else if(fos != null)
	        		fos.close();
	        }
	        catch(IOException e)
	        {
		        e.printStackTrace();
	        }
        }
        // Reached only after a write error, telling the caller the count was not stored.
        return false;
	}

	private boolean deleteCodeFile()
	{
		return deleteFile(codeFileName);
	}
	
	private boolean loadCodeRecord()
	{
		// A missing file returns false and leaves codeRecord as it was; on success the field is
		// replaced by the file's contents.
		if(!getFileStreamPath(codeFileName).exists()) return false;
		FileInputStream fis = null;
        ObjectInputStream tis = null;
		try
		{
			fis = openFileInput(codeFileName);
			tis = new ObjectInputStream(fis);
			codeRecord = (LabelHolder) tis.readObject();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
	        try
	        {
	        	if(tis != null)
	    			tis.close();
	        	else if(fis != null)
	    			fis.close();
	        }
	        catch(IOException e)
	        {
		        e.printStackTrace();
	        }
		}
	}
	
	private boolean hasCodeForMonth(int month)
	{
		// Checks the three slots that monthToIndex can address and compares the month count parsed
		// from each code; codeRecord must already be loaded.
		for(int i = 0;i < 3;i++)
		{
			int currentMonth = parseMonthFromCode(codeRecord.getName(i));
			if(currentMonth == month) return true;
		}
		return false;
	}
	
	private int monthToIndex(int month)
	{
        switch(month)
        {
            case 12:
                return 0;
            case 24:
                return 1;
            case 99:
                return 2;
        }
        // Any other month count gives -1, which is outside the slots 0 to 2.
        return -1;
	}
	
	private String getCodeForMonth(int month)
	{
		// Always rereads the file rather than trusting the in-memory record; it returns null for a
		// missing file or an empty slot.
		if(!loadCodeRecord()) return null;
		if(codeRecord != null)
		{
			String resultCode = codeRecord.getName(monthToIndex(month));
			if(!TextUtils.isEmpty(resultCode))
				return resultCode;
		}
		return null;
	}
	
	// the month count sits in the third- and fourth-last digits of the decoded code
	private int parseMonthFromCode(String target)
	{
		if(TextUtils.isEmpty(target)) return 0;
		// The decoded number becomes a string. For "1242403" the substring from len-4 to len-2 is
		// "24", so 24 is returned. An empty slot gives 0, which no purchase month matches because
		// purchase mode needs a positive month.
		String code = Base62Codec.decode(target, true, 0) + "";
		int len = code.length();
		code = code.substring(len - 4, len - 2);
		return Integer.parseInt(code);
	}
	
	private int currentDay()
    {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	private void buyMonths(int month)
	{
		// Clears the fetch flag and any earlier code, so purchase shows only the code it loads
		// now.
		fetched = false;
		randomCode = null;
		purchase(month);
	}
}
