/*
 * Main screen of a metre counter with three groups of two timers each. Every button press, menu
 * choice and returned input is turned into a call on a bound AIDL service, alarmService, and into
 * a matching change to the views. initViews starts and binds the service, and loadServiceState
 * copies speeds, targets, labels and flags from the service into local arrays once the connection
 * arrives. Child screens are opened through startActivityForCode, which tags each intent with a
 * request code that the returned intent must carry back; handleActivityResult then dispatches on
 * the result code and that request code together. Timers are numbered 1 to 6 as 2 * group + track,
 * with a zero-based group and a one-based track, and most of the index arithmetic below converts
 * between that form and zero-based forms.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the click, long-click and confirm-dialog listener for every button, so
 * onClick, onLongClick and onConfirmed each branch on a view id or a message string rather than
 * using separate listener objects.
 */
@SuppressWarnings(value = "unchecked")
public class MainActivity extends FontScaleActivity implements View.OnLongClickListener, ConfirmDialogFragment.ConfirmListener, View.OnClickListener {

	/**
	 * One state object per group. The groups array built in initViews holds these same three
	 * objects in order, so code can reach a group through either the field or groups[index].
	 */
	WarnState                                       group1;
	WarnState                                       group2;
	WarnState                                       group3;
	/**
	 * Each group has a reset button, a timer button and a command button for each of its two
	 * tracks, suffix 1 for the first track and 2 for the second; valueButtons arranges them by
	 * index.
	 */
	Button                                          group1ResetButton1, group1Timer1Button, group1Command1Button;
	Button                                          group1ResetButton2, group1Timer2Button, group1Command2Button;
	Button                                          group2ResetButton1, group2Timer1Button, group2Command1Button;
	Button                                          group2ResetButton2, group2Timer2Button, group2Command2Button;
	Button                                          group3ResetButton1, group3Timer1Button, group3Command1Button;
	Button                                          group3ResetButton2, group3Timer2Button, group3Command2Button;
	Button                                          group1Button;
	Button                                          group2Button;
	Button                                          group3Button;
	Button                                          mainButton1, mainButton2, mainButton3, mainButton4, mainButton5, mainButton6;
	Button                                          labelButton1, labelButton2, labelButton3;
	/**
	 * Group label buttons in zero-based group order; setTimerName and loadServiceState write group
	 * labels here by that index.
	 */
	Button[]                                        nameButtons         = new Button[3];
	SwitchCompat                                    alarmSwitch1, alarmSwitch2, alarmSwitch3, alarmSwitch4, alarmSwitch5, alarmSwitch6;
	/**
	 * Indexed [group][track], both zero-based, so the switch for one-based timer n is
	 * alarmSwitches[(n - 1) / 2][(n - 1) % 2]; timer 4 uses alarmSwitches[1][1].
	 */
	SwitchCompat                                    alarmSwitches[][];
	/**
	 * Running flag per timer at index timerId - 1. It decides whether a reading is drawn blue or
	 * gray in applyMeasuredValue, onGroupButtonClick and applyTypedValue, and which readings
	 * refreshTimerTexts pulls. loadServiceState replaces the whole array with the one from
	 * getRunningFlags.
	 */
	boolean[]                                       alarmEnabled        = new boolean[6];
	WarnState[]                                     groups;
	/**
	 * Indexed [group][row][cell][item]. Row 0 holds only the group button, at [0][0]. Rows 1 and 2
	 * are the two tracks: cell 0 is the reset button, cell 1 the switch, and cell 2 holds the
	 * timer button (item 0, showing the reading) and the command button (item 1, showing the
	 * target). So timer 4 shows its reading at [1][2][2][0] and its target at [1][2][2][1].
	 */
	Button[][][][]                                  valueButtons        = new Button[3][][][];
	/**
	 * Six shortcut buttons; mOnClick finds the one-based timer number as the array index plus one.
	 */
	Button[]                                        mainButtons         = new Button[6];
	TextView                                        mainTextView;
	/**
	 * One name per group, sent as the tag of every updateMax call; loadServiceState fills it from
	 * getMomentLabel of timers 1, 3 and 5, the first track of each group.
	 */
	String[]                                        timerNames          = {"/", "/", "/"};
	/**
	 * Per-group flags read from the setV bundle and mirrored to the service with setVRelevancy.
	 */
	private boolean[]                               vRelevancy          = new boolean[3];
	/**
	 * Per-group flag; when set, applyMeasuredValue scales the group's startValue by the ratio of
	 * new to old speed.
	 */
	private boolean[]                               qRelevancy          = new boolean[3];
	/**
	 * Two flags per zero-based shortcut, filled by applyCheckedFlags and sent to the service with
	 * setIntercept and setQuiet; the intercept context items pass both into InterceptActivity as
	 * its starting state.
	 */
	private boolean[]                               interceptEnabled    = new boolean[6];
	private boolean[]                               interceptSecondary  = new boolean[6];
	/**
	 * When set for a zero-based command index, that command button opens Command directly instead
	 * of asking for a max value. handleTypedValue sets it, and result code 25686 with action qi
	 * clears it.
	 */
	boolean[]                                       bookChecked         = new boolean[6];
	/**
	 * Per-timer task flag from result code 25686. exitKeepTimerMenuId keeps the process alive
	 * while any entry is true, checkZeroWarning asks only when it is set, and the whole array goes
	 * to Command as command_array.
	 */
	private boolean[]                               timerEnabled        = new boolean[6];
	/**
	 * While false, formatElapsedTime returns null, which also hides the record items of the timer
	 * context menus.
	 */
	private boolean                                 powerKeyEnabled     = true;
	/**
	 * Replaced by the array returned with result code -5 and by getReminderModes; the whole array
	 * is sent to SetRemindersModeActivity as mode.
	 */
	boolean[]                                       reminderModes       = new boolean[]{true, true};
	LinearLayout                                    interruptLayout;
	TextView                                        interruptText;
	/**
	 * 启动页面返回的结果
	 */
	ActivityResultLauncher<Intent>                  intentLauncher;
	/**
	 * 已绑定服务则为true，未绑定或解除绑定为false
	 */
	private boolean                                 isBound;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; handleResult rebinds when it
	 * finds it null.
	 */
	private AlarmService2                           alarmService        = null;
	/**
	 * Reused by startAlarmService while non-null. unbindAlarmService sets it to null so that the
	 * next bind creates one carrying a new handler.
	 */
	private AlarmServiceConnection                  serviceConnection   = null;
	/**
	 * Set by checkAlarmService from ServiceUtils and only logged.
	 */
	private boolean                                 isServiceRunning    = false;
	/**
	 * elapsedRealtime of the last tap that isDoubleClick did not count as a second tap.
	 */
	long                                            lastClickTime       = 0;
	/**
	 * Titles passed as string_data to the input screens by openInputActivity; setCurrentValueHint
	 * is static and is also used by openShortcutValueInput.
	 */
	String                                          setMaxValueHint     = "设置最大值\n   (可以小数，可以加减)";
	static String                                   setCurrentValueHint = "设置当前值\n   (可以小数，可以加减)";
	String                                          setRefreshIntervalHint = "设置米数刷新最小时间间隔，初始值：1（秒）";
	/** 米数刷新速度，刷新的最小时间间隔，单位：秒。初始为1秒 */
	double                                          refreshSpeed        = 1;
	/**
	 * Registered in initViews and unregistered in onDestroy, so it receives for the activity's
	 * whole lifetime, unlike guangboReceiver.
	 */
	ServiceEventReceiver                            serviceEventReceiver;
	/**
	 * Action that the default branch of ServiceEventReceiver matches in order to show the
	 * interruption bar.
	 */
	final String                                    interruptWarningAction = "com.sample.alarm.service_InterruptWarning";
	/**
	 * Created in initViews but registered only between onStart and onStop.
	 */
	GuangboReceiver                                 guangboReceiver;
	/**
	 * Menu item ids. Several of them double as request codes for startActivityForCode, so results
	 * come back to handleActivityResult carrying these values.
	 */
	private final int                               ringtoneMenuId      = 280;
	private final int                               ringtoneRecordMenuId = 281;
	/**
	 * Record time from the last formatElapsedTime call that found a record, or -1 before any;
	 * applyStoredTime does nothing while it is -1.
	 */
	private long                                    lastTimerStart      = -1;
	final int                                       helpMenuId = 512;
	final int                                       aboutMenuId = 768;
	final int                                       exitMenuId = 1024;
	final int                                       alarmTimeMenuId = 272;
	final int                                       firstTimerMenuId = 273;
	final int                                       secondTimerMenuId = 274;
	final int                                       thirdTimerMenuId = 275;
	final int                                       taskListMenuId = 276;
	final int                                       ringtoneManageMenuId = 277;
	/**
	 * The bell ids are negative; each id must stay distinct from every other item id switched on
	 * in onContextItemSelected.
	 */
	final int                                       bellSoundMenu1Id = -273;
	final int                                       bellSoundMenu2Id = -274;
	final int                                       bellSoundMenu3Id = -275;
	final int                                       bellSoundMenu4Id = -276;
	final int                                       bellSoundMenu5Id = -277;
	final int                                       bellSoundMenu6Id = -278;
	final int                                       otherMenuId = -533;
	final int                                       powerModeMenuId = 533;
	final int                                       powerKeyMenuId = 534;
	final int                                       logMenuId = 535;
	final int                                       fontSizeMenuId = 34339;
	final int                                       refreshSpeedMenuId = 288;
	final int                                       reminderModeMenuId = 304;
	final int                                       exitKeepTimerMenuId = 1368;
	final int                                       exitStopTimerMenuId = 1369;
	final int                                       restoreRecord1Id = 1401;
	final int                                       restoreRecord2Id = 1408;
	final int                                       restoreRecord3Id = 1409;
	final int                                       restoreRecord4Id = 1410;
	final int                                       restoreRecord5Id = 1411;
	final int                                       restoreRecord6Id = 1412;
	/**
	 * Reset ids lead to confirmRestore with reset true; the restore ids above lead to it with
	 * reset false.
	 */
	final int                                       resetShortcut1Id = 1657;
	final int                                       resetShortcut2Id = 1664;
	final int                                       resetShortcut3Id = 1665;
	final int                                       resetShortcut4Id = 1666;
	final int                                       resetShortcut5Id = 1667;
	final int                                       resetShortcut6Id = 1668;
	/**
	 * These ids are 0 to 5, the same numbers that onContextItemSelected passes to
	 * openShortcutValueInput as zero-based timer indexes.
	 */
	final int                                       setShortcut1Id = 0;
	final int                                       setShortcut2Id = 1;
	final int                                       setShortcut3Id = 2;
	final int                                       setShortcut4Id = 3;
	final int                                       setShortcut5Id = 4;
	final int                                       setShortcut6Id = 5;
	final int                                       interceptMenu1Id = 1669;
	final int                                       interceptMenu2Id = 1670;
	final int                                       interceptMenu3Id = 1671;
	final int                                       interceptMenu4Id = 1672;
	final int                                       interceptMenu5Id = 1673;
	final int                                       interceptMenu6Id = 1680;
	final int                                       renameMenu1Id = 1681;
	final int                                       renameMenu2Id = 1682;
	final int                                       renameMenu3Id = 1683;
	final int                                       renameMenu4Id = 1684;
	final int                                       renameMenu5Id = 1685;
	final int                                       renameMenu6Id = 1686;
	final int                                       clearRecord1Id = 1937;
	final int                                       clearRecord2Id = 1938;
	final int                                       clearRecord3Id = 1939;
	final int                                       clearRecord4Id = 1940;
	final int                                       clearRecord5Id = 1941;
	final int                                       clearRecord6Id = 1942;
	/**
	 * Reading colors: blue for a running timer, grayColor the same blue with alpha 0x30 for a
	 * stopped one, and orangeColor while a speed measurement is in progress.
	 */
	public final int                                blueColor = 0xFF0000FF;
	public final int                                grayColor = 0x300000FF;
	public final int                                orangeColor = 0xFFFF6900;
	/**
	 * Result code that handleActivityResult routes to applyCheckedFlags; commandRequestCode is the
	 * request code of every launch of Command.
	 */
	public final int                                interceptResultCode = 788;
	public final int                                commandRequestCode = 1607;
	/** 手动置零后等待确认的计时器索引 */
	int                                             pendingZeroIndex;
	/** 刚手动设置米数的计时器索引 */
	int                                             pendingTimerId;
	/** 当前显示的对话框 */
	Dialog                                          currentDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before initViews, which looks up every view by id.
		setContentView(R.layout.main2);
		initViews();
	}

	/**
	 * Wires every view and listener, builds the index arrays, registers the lifetime receiver,
	 * then starts and binds the service. interruptLayout and interruptText are assigned first
	 * because checkStopBroadcast may show them.
	 */
	private void initViews() {
		interruptLayout = findViewById(R.id.gone);// 中断提示控件
		interruptText = findViewById(R.id.main2View);// 中断控件
		Button gooneButton = findViewById(R.id.goneButton);
		labelButton1 = findViewById(R.id.naozhongTextView1);//设置名字
		labelButton2 = findViewById(R.id.naozhongTextView2);//设置名字
		labelButton3 = findViewById(R.id.naozhongTextView3);//设置名字
		labelButton1.setOnClickListener(this);
		labelButton2.setOnClickListener(this);
		labelButton3.setOnClickListener(this);
		// Each shortcut button is kept both in mainButtons, for index lookups, and in its own
		// field, for context-menu registration.
		mainButtons[0] = mainButton1 = findViewById(R.id.main2Button1);
		mainButtons[1] = mainButton2 = findViewById(R.id.main2Button2);
		mainButtons[2] = mainButton3 = findViewById(R.id.main2Button3);
		mainButtons[3] = mainButton4 = findViewById(R.id.main2Button4);
		mainButtons[4] = mainButton5 = findViewById(R.id.main2Button5);
		mainButtons[5] = mainButton6 = findViewById(R.id.main2Button6);

		group1Command1Button = this.findViewById(R.id.naozhongButton6);
		group1Command2Button = this.findViewById(R.id.naozhongButton7);
		group2Command1Button = this.findViewById(R.id.naozhongButton13);
		group2Command2Button = this.findViewById(R.id.naozhongButton14);
		group3Command1Button = this.findViewById(R.id.naozhongButton20);
		group3Command2Button = this.findViewById(R.id.naozhongButton21);

		group1Timer1Button = this.findViewById(R.id.naozhongButton3);
		group1Timer2Button = this.findViewById(R.id.naozhongButton4);

		group2Timer1Button = this.findViewById(R.id.naozhongButton10);
		group2Timer2Button = this.findViewById(R.id.naozhongButton11);

		group3Timer1Button = this.findViewById(R.id.naozhongButton17);
		group3Timer2Button = this.findViewById(R.id.naozhongButton18);

        // All six shortcut buttons share the activity as click listener; mOnClick tells them apart
        // by view id.
        for (Button button1 : mainButtons) {
            button1.setOnClickListener(this);
        }
		group1Command1Button.setOnClickListener(this);
		group1Command2Button.setOnClickListener(this);
		group2Command1Button.setOnClickListener(this);
		group2Command2Button.setOnClickListener(this);
		group3Command1Button.setOnClickListener(this);
		group3Command2Button.setOnClickListener(this);
		group1Timer1Button.setOnClickListener(this);
		group1Timer2Button.setOnClickListener(this);
		group2Timer1Button.setOnClickListener(this);
		group2Timer2Button.setOnClickListener(this);
		group3Timer1Button.setOnClickListener(this);
		group3Timer2Button.setOnClickListener(this);

		alarmSwitch1 = findViewById(R.id.naozhongSwitch1);
		alarmSwitch2 = findViewById(R.id.naozhongSwitch2);
		alarmSwitch3 = findViewById(R.id.naozhongSwitch3);
		alarmSwitch4 = findViewById(R.id.naozhongSwitch4);
		alarmSwitch5 = findViewById(R.id.naozhongSwitch5);
		alarmSwitch6 = findViewById(R.id.naozhongSwitch6);

		group1Button = this.findViewById(R.id.naozhongButton1);
		group2Button = this.findViewById(R.id.naozhongButton8);
		group3Button = this.findViewById(R.id.naozhongButton15);

		group1ResetButton1 = this.findViewById(R.id.naozhongButton2);
		group1ResetButton2 = this.findViewById(R.id.naozhongButton5);
		group2ResetButton1 = this.findViewById(R.id.naozhongButton9);
		group2ResetButton2 = this.findViewById(R.id.naozhongButton12);
		group3ResetButton1 = this.findViewById(R.id.naozhongButton16);
		group3ResetButton2 = this.findViewById(R.id.naozhongButton19);

		group1Button.setOnClickListener(this);
		group2Button.setOnClickListener(this);
		group3Button.setOnClickListener(this);

		group1ResetButton1.setOnClickListener(this);
		group1ResetButton2.setOnClickListener(this);
		group2ResetButton1.setOnClickListener(this);
		group2ResetButton2.setOnClickListener(this);
		group3ResetButton1.setOnClickListener(this);
		group3ResetButton2.setOnClickListener(this);

		mainTextView = this.findViewById(R.id.main2TextView1);


		// Pairs the two switches of each group in track order, matching alarmSwitches[group][track
		// - 1] as used by SwitchCheckListener.
		alarmSwitches = new SwitchCompat[3][];
		alarmSwitches[0] = new SwitchCompat[]{alarmSwitch1, alarmSwitch2};
		alarmSwitches[1] = new SwitchCompat[]{alarmSwitch3, alarmSwitch4};
		alarmSwitches[2] = new SwitchCompat[]{alarmSwitch5, alarmSwitch6};

		// A SwitchCompat is a Button subclass, so the switches can sit in these Button arrays at
		// cell 1 of each track row.
		valueButtons[0] = new Button[][][]{
				{
						{
								group1Button
						}
				},
				{
						{
								group1ResetButton1
						},
						{
								alarmSwitch1
						},
						{
								group1Timer1Button, group1Command1Button
						}
				},
				{
						{
								group1ResetButton2
						},
						{
								alarmSwitch2
						},
						{
								group1Timer2Button, group1Command2Button
						}
				}
		};

		valueButtons[1] = new Button[][][]{

				{
						{
								group2Button
						}
				},
				{
						{
								group2ResetButton1
						},
						{
								alarmSwitch3
						},
						{
								group2Timer1Button, group2Command1Button
						}
				},
				{
						{
								group2ResetButton2
						},
						{
								alarmSwitch4
						},
						{
								group2Timer2Button, group2Command2Button
						}
				}
		};

		valueButtons[2] = new Button[][][]{
				{
						{
								group3Button
						}
				},
				{
						{
								group3ResetButton1
						},
						{
								alarmSwitch5
						},
						{
								group3Timer1Button, group3Command1Button
						}
				},
				{
						{
								group3ResetButton2
						},
						{
								alarmSwitch6
						},
						{
								group3Timer2Button, group3Command2Button
						}
				}
		};

		// Group order here must match groups, since both are indexed by the same zero-based group.
		nameButtons[0] = labelButton1;
		nameButtons[1] = labelButton2;
		nameButtons[2] = labelButton3;

		// Only the six timer buttons get long clicks. onLongClick returns false, so a long press
		// also opens the context menu registered for the same buttons below.
		group1Timer1Button.setOnLongClickListener(this);
		group1Timer2Button.setOnLongClickListener(this);
		group2Timer1Button.setOnLongClickListener(this);
		group2Timer2Button.setOnLongClickListener(this);
		group3Timer1Button.setOnLongClickListener(this);
		group3Timer2Button.setOnLongClickListener(this);

		// Three independent group states, each built with this activity as its context.
		group1 = new WarnState(this);
		group2 = new WarnState(this);
		group3 = new WarnState(this);
		groups = new WarnState[]{group1, group2, group3};

		// Kept in a field so onStart and onStop can register and unregister the same instance.
		guangboReceiver = new GuangboReceiver();

		// The four actions carry target updates, speed updates, start-value updates and
		// interruption notices; each is handled in ServiceEventReceiver.onReceive.
		serviceEventReceiver = new ServiceEventReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.mhb.service.SETMAXGUANGBO");
		filter1.addAction(interruptWarningAction);
		filter1.addAction("ServiceSetV");
		filter1.addAction("ServiceSetHz");
		registerReceiver(serviceEventReceiver, filter1);
		checkStopBroadcast();

		// A single listener serves all six switches and tells them apart by view id.
		SwitchCheckListener switchCheckListener = new SwitchCheckListener();
		alarmSwitch1.setOnCheckedChangeListener(switchCheckListener);
		alarmSwitch2.setOnCheckedChangeListener(switchCheckListener);
		alarmSwitch3.setOnCheckedChangeListener(switchCheckListener);
		alarmSwitch4.setOnCheckedChangeListener(switchCheckListener);
		alarmSwitch5.setOnCheckedChangeListener(switchCheckListener);
		alarmSwitch6.setOnCheckedChangeListener(switchCheckListener);

		// Context menus on timer buttons show record items; those on shortcut buttons show rename,
		// intercept and bell items.
		registerForContextMenu(group1Timer1Button);
		registerForContextMenu(group1Timer2Button);
		registerForContextMenu(group2Timer1Button);
		registerForContextMenu(group2Timer2Button);
		registerForContextMenu(group3Timer1Button);
		registerForContextMenu(group3Timer2Button);

		registerForContextMenu(mainButton1);
		registerForContextMenu(mainButton2);
		registerForContextMenu(mainButton3);
		registerForContextMenu(mainButton4);
		registerForContextMenu(mainButton5);
		registerForContextMenu(mainButton6);

		// Hides the interruption bar, then opens GouMai with its action set.
		gooneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				interruptLayout.setVisibility(View.GONE);
				Intent intent = new Intent(MainActivity.this, GouMai.class);
				intent.setAction("com.example.alarm_unregisterReceiver");
				startActivity(intent);
			}
		});

		getIntent();

		//获取服务的实例，如果服务没有运行则启动它
		checkAlarmService();

		//音量键调节媒体音量
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		try {// 检测是否有日志服务在运行
            BootScreenActivity.isLogEnabled = ServiceUtils.isServiceRunning(this, LogService.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Registered during onCreate because the AndroidX result API requires registration before
		// the activity is started; every startActivityForCode call goes through this launcher.
		intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler());
	}

	/**
	 * Logs whether the service is already running and then calls startAlarmService either way,
	 * with no handler, since nothing here waits on the connection.
	 */
	private void checkAlarmService() {
		try {
			isServiceRunning = ServiceUtils.isServiceRunning(this, AlarmService.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("计米器闹钟", getClass().getSimpleName() + "  isServiceWorck=" + isServiceRunning);
		startAlarmService(null);
	}

	/**
	 * The request code travels inside the returned intent's requestCode extra rather than through
	 * the launcher. A null result intent is dropped, and one without that extra only shows a toast
	 * of -1.
	 */
	class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
		@Override
		public void onActivityResult(final ActivityResult activityResult) {
			Intent result = activityResult.getData();
			final int resultCode = activityResult.getResultCode();
			if (result != null) {
				final int requestCode = result.getIntExtra("requestCode", -1);
				if (requestCode == -1) {
					Toast.makeText(MainActivity.this, "" + requestCode, Toast.LENGTH_LONG).show();
				} else {
					handleResult(requestCode, resultCode, result);
				}
			}
		}
	}

	/**
	 * Handles alarm-time results for the three groups. The request code picks the group; its new
	 * name goes into timerNames and is pushed with both tracks' targets (timers 1-2, 3-4 or 5-6).
	 * The notification name and, when isKzqgaibian is set, the kzq flag then go to the service
	 * with a zero-based group index. Other request codes do nothing.
	 */
	public void saveAlarmSetting(String result, int requestCode, String setNoEnable, boolean isKzqgaibian, boolean kzq) {
		//传回的标签为空则忽略
		if (null == result) {
			return;
		}
		switch (requestCode) {
			case firstTimerMenuId:
				timerNames[0] = result;
				// Both tracks are re-sent so that the service sees the new name for each timer of
				// the group.
				sendTimerValue(timerNames[0], groups[0].getSpeed(), groups[0].leftTrack.getTarget(), 1);
				sendTimerValue(timerNames[0], groups[0].getSpeed(), groups[0].rightTrack.getTarget(), 2);

				try {
					alarmService.setNoEnable(setNoEnable, 0);// 设置通知名称
					if (isKzqgaibian) {
						alarmService.setKzq(kzq, 0);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case secondTimerMenuId:
				timerNames[1] = result;
				sendTimerValue(timerNames[1], groups[1].getSpeed(), groups[1].leftTrack.getTarget(), 3);
				sendTimerValue(timerNames[1], groups[1].getSpeed(), groups[1].rightTrack.getTarget(), 4);
				try {
					alarmService.setNoEnable(setNoEnable, 1);
					if (isKzqgaibian) {
						alarmService.setKzq(kzq, 1);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case thirdTimerMenuId:
				timerNames[2] = result;
				sendTimerValue(timerNames[2], groups[2].getSpeed(), groups[2].leftTrack.getTarget(), 5);
				sendTimerValue(timerNames[2], groups[2].getSpeed(), groups[2].rightTrack.getTarget(), 6);
				try {
					alarmService.setNoEnable(setNoEnable, 2);
					if (isKzqgaibian) {
						alarmService.setKzq(kzq, 2);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Sets the one-based timer's reading to zero at the current elapsedRealtime; the reset buttons
	 * call it with ids 1 to 6.
	 */
	void clearTimer(int timerId) {
		final long elapsedRealtime = SystemClock.elapsedRealtime();
		try {
			alarmService.setReading(0.0, timerId, elapsedRealtime, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * groupIndex is a zero-based group, and setGroupName takes it one-based. A null result changes
	 * nothing.
	 */
	void setTimerName(int groupIndex, String result) {
		if (null == result) {
			return;
		}
		groups[groupIndex].setLabel(result);
		nameButtons[groupIndex].setText(result);
		try {
			alarmService.setGroupName(result, groupIndex + 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any dialog fragment already under the tag is removed in the same transaction, so at most one
	 * such confirm dialog shows at a time; onConfirmed later receives the same message string
	 * back.
	 */
	public void showMessageDialog(String message)   {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		final Fragment prev = fragmentManager.findFragmentByTag("dialogFragment");
		if (prev != null) {
			transaction.remove(prev);
		}
		final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(message);
		dialog.show(transaction, "dialogFragment");
	}

	/**
	 * The message text selects the action. resetConfirmMessage is a final field set from a
	 * literal, so it is a compile-time constant and can serve as a case label. Only a confirmed
	 * reset calls finishPiece, for the zero-based timer that checkZeroWarning saved.
	 */
	@Override
	public void onConfirmed(String message, boolean confirmed) {
		switch (message) {
			case resetConfirmMessage:
				if (confirmed) {
					try {
						alarmService.finishPiece(pendingZeroIndex);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	/**
	 * A Y/N extra of false cancels the result, and a missing one counts as accepted. When the
	 * binder is gone, the result is held in the handler's closure and replayed once
	 * onServiceConnected sends its message; if the service is still null at that point, only a
	 * warning is logged and the result is lost.
	 */
	private void handleResult(int requestCode, int resultCode, Intent result) {
		if (null == result) {
			return;
		}
		boolean accepted = result.getBooleanExtra("Y/N", true);
		if (!accepted) {
			return;
		}

		if (null != alarmService) {
			handleActivityResult(requestCode, resultCode, result);
		} else {
			Log.e("计米器闹钟", this.getClass().getSimpleName() + "__onActivityResult()__remoteService==null,AIDL已经消失");
			// The Handler is created on the calling thread, the main thread for activity results,
			// so handleMessage runs there too.
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (alarmService != null) {
						Toast.makeText(MainActivity.this, "重建aidl", Toast.LENGTH_SHORT).show();
						Log.i("计米器闹钟", "AIDL已经重建");
						handleActivityResult(requestCode, resultCode, result);
					} else {
						Log.w("计米器闹钟", "AIDL还未重建");
					}
					return false;
				}
			});
			// Dropping the old connection lets startAlarmService bind again with a new one that
			// carries this handler.
			unbindAlarmService();
			startAlarmService(handler);// 重新启动并绑定服务，连接后再处理结果
		}
	}

	/**
	 * Dispatches on the result code first; the request code then says which group, timer or menu
	 * the result belongs to. Code -5 carries a boolean array under result, so the string is read
	 * only for other codes. Unknown result codes fall to default and change nothing.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		String string = null;
		if (resultCode != -5) {
			string = data.getStringExtra("result");
		}
		switch (resultCode) {
			case -5:// 提醒方式
				// The array from the result replaces reminderModes directly and is sent whole to
				// the service.
				boolean[] array = data.getBooleanArrayExtra("result");
				reminderModes = array;
				try {
					alarmService.setReminderModes(array);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return;
			// Plain typed input: refresh interval, font size, shortcut names, target values and
			// readings, told apart by the request code inside applyInputValue.
			case 28:
				applyInputValue(string, requestCode);
				return;
			// Alarm-time results; the request code is one of the three timer menu ids that
			// saveAlarmSetting switches on.
			case 75:
				saveAlarmSetting(string, requestCode, data.getStringExtra("noEnable"), data.getBooleanExtra("isKzqgaibian", false),
						data.getBooleanExtra("kzq", false));
				return;
			case interceptResultCode:
				applyCheckedFlags(data.getBooleanArrayExtra("isCheckeds"), requestCode);
				return;
			// Reads the same setV bundle keys that openSetVActivity sends. Here the request code
			// is the zero-based group index, and the service calls take it one-based.
			case 1122:
				Bundle locBundle = data.getBundleExtra("setV");
				if (locBundle == null) {
					return;
				}
				String vTag = locBundle.getString("name");
				double v = locBundle.getDouble("v");
				double qian = locBundle.getDouble("qian");
				double width = locBundle.getDouble("width");
				boolean v_isKzq = locBundle.getBoolean("v_relevancy");
				boolean q_isKzq = locBundle.getBoolean("q_relevancy");
				setTimerName(requestCode, vTag);
				setVelocity(requestCode, v);
				groups[requestCode].startValue = qian;
				groups[requestCode].endValue = width;
				vRelevancy[requestCode] = v_isKzq;
				qRelevancy[requestCode] = q_isKzq;
				try {
					alarmService.setQian(qian, requestCode + 1);
					alarmService.setWidth(width, requestCode + 1);
					alarmService.setVRelevancy(vRelevancy[requestCode], requestCode + 1);
					alarmService.setQRelevancy(qRelevancy[requestCode], requestCode + 1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return;
			// A missing powerKey extra reads as false, which turns the record texts off.
			case 1127:
				powerKeyEnabled = data.getBooleanExtra("powerKey", false);
				try {
					alarmService.setPowerKeyEnabled(powerKeyEnabled);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return;
			case 1573://获取米数
				// Request codes 0 to 5 are zero-based timers from openShortcutValueInput and map to a
				// one-based (group, track) pair; 3 becomes group 2, track 2. Any other code is
				// read as a hundreds code such as 201.
				switch (requestCode) {
					case 0:
						applyStoredTime(1, 1, string);
						break;
					case 1:
						applyStoredTime(1, 2, string);
						break;
					case 2:
						applyStoredTime(2, 1, string);
						break;
					case 3:
						applyStoredTime(2, 2, string);
						break;
					case 4:
						applyStoredTime(3, 1, string);
						break;
					case 5:
						applyStoredTime(3, 2, string);
						break;
					default:
						applyValueById(string, requestCode);
						break;
				}
				return;
			// index is the zero-based timer. A task switched off with action qi also clears its
			// book flag, so that command button goes back to asking for a max value.
			case 25686:
				int index = data.getIntExtra("result_int", 0);
				boolean noTinkMode = data.getBooleanExtra("result_boolean", false);
				timerEnabled[index] = noTinkMode;// 保存
				if (!noTinkMode) {
					if ("qi".equals(data.getAction())) {
						bookChecked[index] = false;
					}
				}
				try {
					alarmService.setTaskRunning(noTinkMode, index);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return;
			default:
				break;
		}
	}

	/** 检查停止广播，有则显示中断提示 */
	private void checkStopBroadcast() {
		// A null receiver only returns the current sticky broadcast for the action, if any, and
		// registers nothing.
		Intent intent = registerReceiver(null, new IntentFilter("com.mhb.alarm:stopBroadcast"));
		if (null == intent) {
			return;
		}
		if ("com.mhb.alarm:stopBroadcast".equals(intent.getAction())) {
			String info = intent.getStringExtra("info");
			interruptText.setText(String.format(getResources().getString(R.string.append_2), info, "，"));
			interruptLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the group's current label, speed, start and end values and both relevancy flags; the
	 * result comes back with groupIndex as its request code and is read in the 1122 case.
	 */
	private void openSetVActivity(int groupIndex) {
		Intent intent = new Intent(this, SetV_Activity.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", groups[groupIndex].getLabel());
		bundle.putDouble("v", groups[groupIndex].getSpeed());
		bundle.putDouble("qian", groups[groupIndex].startValue);
		bundle.putDouble("width", groups[groupIndex].endValue);

		bundle.putBoolean("v_relevancy", vRelevancy[groupIndex]);
		bundle.putBoolean("q_relevancy", qRelevancy[groupIndex]);
		intent.putExtra("setV", bundle);
        startActivityForCode(intent, groupIndex);
	}

	/** 选择铃声时触发 */
	private void openBellSettings(int timerIndex) {
		Intent intent = new Intent();
		// ip carries the zero-based timer index; the screen is started without a request code, so
		// no result comes back here.
		intent.putExtra("ip", timerIndex);
		intent.setClass(this, SetTinkActivity.class);
		startActivity(intent);
	}

	/**
	 * Request code and id are both the zero-based timer index 0 to 5, and result code 1573 maps it
	 * to applyStoredTime. The same codes are used by openSetVActivity and the intercept items, and
	 * handleActivityResult tells them apart only by the result code.
	 */
	private void openShortcutValueInput(int timerIndex) {
		Intent intent = new Intent();
		intent.setClass(this, InputTvActivity.class);
		intent.putExtra("int_data", -8192);
		intent.putExtra("string_data", setCurrentValueHint);
		intent.putExtra("id", timerIndex);

		startActivityForCode(intent, timerIndex);
	}

    /**
     * The local speed changes before the remote call, so a RemoteException returns without sending
     * updateMax. speeds carries {old, new}, for example {500, 250}.
     */
    private void setVelocity(int groupIndex, double v) {
		double oldValue = groups[groupIndex].getSpeed();
		try {
			groups[groupIndex].setSpeed(v);
			alarmService.setMachineSpeed(groups[groupIndex].getSpeed(), groupIndex + 1, -1);
		} catch (NumberFormatException e) {
			Toast.makeText(this, "输入错误", Toast.LENGTH_SHORT).show();
			return;
		} catch (RemoteException e) {
			return;
		}
		double[] speeds = new double[]{oldValue, v};
		String timerTag = timerNames[groupIndex];
		double leftTarget = groups[groupIndex].leftTrack.getTarget();
		sendTimerData(timerTag, speeds, v, leftTarget, 2 * groupIndex + 1);
		double rightTarget = groups[groupIndex].rightTrack.getTarget();
		sendTimerData(timerTag, speeds, v, rightTarget, 2 * groupIndex + 2);
	}

	/**
	 * Strips spaces and lowercases before DurationParser, which receives fallbackValue (the group
	 * speed, from handleTypedValue); that caller treats a POSITIVE_INFINITY result as invalid
	 * input.
	 */
	private double parseValue(String input, double fallbackValue) {
		input = DurationParser.removeSpaces(input).toLowerCase();// 去空格空回车

		return DurationParser.parseDuration(input, fallbackValue, true);
	}

	//启动页面并在结果中带回请求码
	private void startActivityForCode(Intent intent, int requestCode) {
        // The called screen must copy this extra into its result intent for ActivityResultHandler
        // to route the result.
        intent.putExtra("requestCode", requestCode);
        intentLauncher.launch(intent);
	}

	/**
	 * Each payload is a double array of {index, value}. Arrays shorter than two and indexes out of
	 * range are ignored. The max-value action uses a zero-based timer index 0 to 5, while
	 * ServiceSetV and ServiceSetHz use a zero-based group index 0 to 2.
	 */
	public class ServiceEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if (action != null) {
				switch (action) {
					case "com.mhb.service.SETMAXGUANGBO":
						double[] max = i.getDoubleArrayExtra("ServiceSetMax");
						if (max == null || max.length < 2) {
							break;
						}
						final int timerIndex = (int) max[0];
						if (timerIndex < 0 || timerIndex >= groups.length * 2) {
							break;
						}
						double setMax = max[1];
						// Zero-based index 3 gives group 1 and track 1, which valueButtons shows
						// in row 2.
						int groupIndex = timerIndex / 2;
						int trackIndex = timerIndex - groupIndex * 2;
						String format;
						// Whole numbers show without decimals (120.0 shows as "120"); others get
						// two decimals (12.5 shows as "12.50"). POSITIVE_INFINITY marks no set value.
						if (setMax == Double.POSITIVE_INFINITY) {
							format = "未设定";
						} else if (setMax % 1 == 0) {
							format = "" + (int) setMax;
						} else {
							format = String.format(Locale.getDefault(), "%.2f", setMax);
						}
						groups[groupIndex].tracks[trackIndex].setTarget(setMax);
						valueButtons[groupIndex][trackIndex + 1][2][1].setText(format);
						if (BootScreenActivity.isLogEnabled) {
							Log.w("批处理", "前台监听到批处理广播。命令" + timerIndex + "改为" + format);
						}
						break;
					case "ServiceSetV":
						double[] serviceSetV = i.getDoubleArrayExtra("ServiceSetV");
						if (serviceSetV == null || serviceSetV.length < 2) {
							break;
						}
						int vIndex = (int) serviceSetV[0];
						if (vIndex < 0 || vIndex >= groups.length) {
							break;
						}
						groups[vIndex].setSpeed(serviceSetV[1]);
						break;
					case "ServiceSetHz":
						double[] serviceSetHz = i.getDoubleArrayExtra("ServiceSetHz");
						if (serviceSetHz == null || serviceSetHz.length < 2) {
							break;
						}
						int hzIndex = (int) serviceSetHz[0];
						if (hzIndex < 0 || hzIndex >= groups.length) {
							break;
						}
						// ServiceSetHz writes the group's startValue, the same field as the qian
						// value that loadServiceState and the 1122 result set.
						groups[hzIndex].startValue = serviceSetHz[1];
						break;
					default:
						// Only the interruption action reaches default, since this receiver was
						// registered for exactly four actions.
						boolean equals = interruptWarningAction.equals(action);
						if (equals) {
							interruptLayout.setVisibility(View.VISIBLE);
							String string = i.getStringExtra("info");
							interruptText.setText(String.format(getResources().getString(R.string.append_2),
									string, "，"));
						}
						break;
				}
			}
		}
	}

	/**
	 * Holds an optional handler that is signalled once the binder is ready; handleResult supplies
	 * one to replay a pending result, and checkAlarmService does not.
	 */
	private class AlarmServiceConnection implements ServiceConnection {

		Handler handler;

		AlarmServiceConnection(Handler value) {
			handler = value;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {// 只有在绑定服务成功后才调用
			// Only a component whose short class name ends with AlarmService is taken as the alarm
			// binder.
			if (name.getShortClassName().endsWith("AlarmService")) {
				alarmService = AlarmService2.Stub.asInterface(service);
				Log.i("计米器闹钟", "MainActivity--" + this.getClass().getSimpleName() + "_stu=" + String.valueOf(alarmService.getClass()));
				// State is loaded before the handler is signalled, so a replayed result works on
				// fresh fields.
				loadServiceState();
				if (handler != null) {
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		// such as a process crash and system killing the process.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("计米器闹钟", "MainActivity--onServiceDisconnected()删除stub对象");
			// Only the proxy is cleared and isBound keeps its value; handleResult notices the null
			// proxy and rebinds.
			alarmService = null;
		}

	}

	/**
	 * Pulls every setting from the service into the fields and views. The first block runs even
	 * when isBound is false; the second runs only when bound. A RemoteException ends the method
	 * before refreshGroupValues. getQianValues and getWidths need at least three entries.
	 * getGroupNames may return at most three and getShortcutLabels at most six, since they index
	 * nameButtons and mainButtons.
	 */
	void loadServiceState() {
		double[] endValues;
		try {
			// The service numbers groups from 1, so group index g asks for g + 1.
			groups[0].setSpeed(alarmService.getSpeed(1));
			groups[1].setSpeed(alarmService.getSpeed(2));
			groups[2].setSpeed(alarmService.getSpeed(3));

			double[] startValues = alarmService.getQianValues();
			groups[0].startValue = startValues[0];
			groups[1].startValue = startValues[1];
			groups[2].startValue = startValues[2];

			endValues = alarmService.getWidths();
			groups[0].endValue = endValues[0];
			groups[1].endValue = endValues[1];
			groups[2].endValue = endValues[2];

			// These calls replace the local arrays with the service's arrays rather than copying
			// into them.
			vRelevancy = alarmService.getVRelevancy();
			qRelevancy = alarmService.getQRelevancy();

			// Timers 1, 3 and 5 are the first track of each group, so each group name comes from
			// its first timer.
			timerNames[0] = alarmService.getMomentLabel(1);
			timerNames[1] = alarmService.getMomentLabel(3);
			timerNames[2] = alarmService.getMomentLabel(5);
			reminderModes = alarmService.getReminderModes();
			refreshSpeed = alarmService.getRefreshSeconds();// 刷新间隔
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		int i;
		int track;
		String newtv;
		int trackIndex;
		double atv;
		String tvText;

		if (isBound) {
			try {
				powerKeyEnabled = alarmService.isPowerKeyEnabled();

				String[] groupNames = alarmService.getGroupNames();
				if (groupNames != null) {
					i = 0;
					for (String name : groupNames) {
						String name2 = name == null ? "" : name;// 保护
						groups[i].setLabel(name2);
						if (name2.equals("")) {
							name2 = "卷取";
						}
						nameButtons[i].setText(name2);
						i++;
					}
				}

				String[] shortcutLabels = alarmService.getShortcutLabels();
				if (shortcutLabels != null) {
					i = 0;
					for (String label : shortcutLabels) {
						mainButtons[i].setText(label);
						i++;
					}
				}

				// trackIndex here is the one-based timer 1 to 6; timer 4 gives group_index 1 and
				// track 2, the valueButtons row, with tracks[1] as its Track.
				trackIndex = 1;
				while (trackIndex <= 6) {
					int group_index = (trackIndex - 1) / 2;
					track = trackIndex - group_index * 2;
					atv = alarmService.getTargetValue(trackIndex);
					// Same formatting as the max-value case of ServiceEventReceiver:
					// POSITIVE_INFINITY shows as unset, 120.0 as 120 and 12.5 as 12.50.
					if (atv == Double.POSITIVE_INFINITY) {
						newtv = "未设定";
					} else if (atv % 1 == 0) {
						newtv = "" + (int) atv;
					} else {
						newtv = String.format(Locale.getDefault(), "%.2f", atv);
					}

					tvText = newtv;
					valueButtons[group_index][track][2][1].setText(tvText);

					groups[group_index].tracks[track - 1].setTarget(atv);

					trackIndex++;
				}
				interceptEnabled = alarmService.getInterceptFlags();
				interceptSecondary = alarmService.getQuietFlags();
				bookChecked = alarmService.getBookChecked();
				timerEnabled = alarmService.getTaskRunning();

				// Zero-based loop: i = 3 gives group 1 and track 1, so the button row is track +
				// 1.
				boolean[] booleanReminderArray = alarmService.getRunningFlags();
				alarmEnabled = booleanReminderArray;
				i = 0;
				for (boolean h : booleanReminderArray) {
					int group = i / 2;
					track = i - group * 2;
					// setChecked fires SwitchCheckListener when the state changes. The listener
					// calls startTimer or stopTimer on the service, and can uncheck the switch
					// again if the group has no positive speed.
					alarmSwitches[group][track].setChecked(h);
					if (h && groups[group].getSpeed() > 0) {
						valueButtons[group][track + 1][2][0].setTextColor(blueColor);
					} else {
						valueButtons[group][track + 1][2][0].setTextColor(grayColor);
					}
					i++;
				}

				//更新每个计时器的米数
                for (i = 1; i < 7; i++) {
                    atv = alarmService.getReading(i);
                    int int_atv = (int) atv;
                    int group = (i - 1) / 2;
                    track = i - group * 2;
                    tvText = atv == int_atv ? "" + int_atv : "" + atv;
                    valueButtons[group][track][2][0].setText(tvText);
                }
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}
		}

		// Pushes name, speed and both targets back to the service for each group. This step is
		// skipped if any remote call above failed.
		int group = 0;
		while (group < 3) {
			refreshGroupValues(group);
			group++;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(serviceEventReceiver);
		unbindAlarmService();
	}

	/** 返回键不退出，提示从菜单退出 */
	@Override
	public void onBackPressed() {
		// super is not called, so back never closes this screen; leaving goes through the exit
		// menu items.
		Toast.makeText(this, "请从菜单退出", Toast.LENGTH_SHORT).show();
	}

	/** 监听服务广播并更新对应米数 */
	public class GuangboReceiver extends BroadcastReceiver {
		/**
		 * Read once when the receiver is constructed in initViews and reused for each broadcast.
		 */
		String countFormat = getResources().getString(R.string.current_int);

		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if (action != null) {
				if ("com.mhb.service.GUANGBO".equals(action)) {
					int[] mhb = i.getIntArrayExtra("mhb");
					if (mhb == null || mhb.length < 2) {
						return;
					}
					// timerId is one-based; 4 gives groupIndex 1 and trackIndex 2, which is also
					// the valueButtons row.
					int timerId = mhb[0];
					if (timerId < 1 || timerId > groups.length * 2) {
						return;
					}
					final int groupIndex = (timerId - 1) / 2;
					final int trackIndex = timerId - groupIndex * 2;
					String show = String.format(countFormat, mhb[1]);
					valueButtons[groupIndex][trackIndex][2][0].setText(show);
				}
			}
		}
	}

	/**
	 * Every click goes through both dispatchers. Label and shortcut ids match only in mOnClick,
	 * and group, reset, timer and command ids only in onGroupButtonClick, so one of them acts.
	 */
	@Override
	public void onClick(View v) {
		mOnClick(v);
		jitaiClickAction(v);
	}

	@SuppressLint("NonConstantResourceId")
	public void mOnClick(View caller) {
	    String tip;
	    int timerId;
        switch (caller.getId()) {
            case R.id.naozhongTextView1:
                openSetVActivity(0);
                break;
            case R.id.naozhongTextView2:
                openSetVActivity(1);
                break;
            case R.id.naozhongTextView3:
                openSetVActivity(2);
                break;
            case R.id.main2Button1:
			case R.id.main2Button2:
			case R.id.main2Button3:
			case R.id.main2Button4:
			case R.id.main2Button5:
			case R.id.main2Button6:
				// indexOf compares by equals, which for views is identity, so the caller's
				// position in mainButtons plus one is the timer number.
				timerId = Arrays.asList(mainButtons).indexOf(caller) + 1;
				String timeInfo = formatTimePerMeasure(timerId);
				tip = formatElapsedTime(timerId, true);
				// firstFlag and the or below only test whether either text is non-null.
				int firstFlag = 0x0 | (timeInfo != null ? 1 : 0);
				boolean anyNotNull = (firstFlag | (tip != null ? 1 : 0)) != 0;
				if (anyNotNull) {
					StringBuilder infoBuilder = new StringBuilder();
					infoBuilder.append(timeInfo != null ? timeInfo : "");
					infoBuilder.append(timeInfo == null || tip == null ? "" : "\n");
					infoBuilder.append(tip != null ? tip : "");
					Toast.makeText(this, infoBuilder.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
        }
	}

	/** 按当前速度计算每次用时 */
	private String formatTimePerMeasure(int timerId) {
		String string = null;
		WarnState warnState = groups[(timerId - 1) / 2];
		// (timerId + 1) % 2 picks track 0 for odd ids and track 1 for even ids; timer 3 uses
		// tracks[0] of group 1.
		double targetMeters = warnState.tracks[(timerId + 1) % 2].getTarget();
		if (targetMeters != Double.POSITIVE_INFINITY && warnState.getSpeed() > 0) {
			// Target metres * 1000 / speed gives seconds, with speed in millimetres per second. A
			// target of 500 at speed 2500 is 200 s, shown as 3分20.0秒. No text is built when the
			// target is unset or the speed is not positive.
			double timeTotal = targetMeters * 1000.0 / warnState.getSpeed();
			int hourPart = (int) (timeTotal / 3600.0);
			double rest = timeTotal - hourPart * 3600;
			int minutePart = (int) (rest / 60.0);
			double secondPart = rest - minutePart * 60;
			if (hourPart <= 0) {
				string = String.format(Locale.getDefault(), "每次用时：%d分%.1f秒", minutePart, secondPart);
			} else {
				string = String.format(Locale.getDefault(), "每次用时：%d小时%d分%.1f秒", hourPart, minutePart, secondPart);
			}
		}
		return string;
	}

	/**
	 * Returns null unless the service is bound and powerKeyEnabled is set. getRecordTime is
	 * read as an elapsedRealtime value and subtracted from now. Units that come out zero are left
	 * out, so 3725 s becomes "1时2分5秒" and 65 s becomes "1分5秒". No text is built when the stored
	 * volume is not positive.
	 */
	private String formatElapsedTime(int timerId, boolean needSaveRecord) {
		String info = null;
		if (alarmService != null && powerKeyEnabled) {
			try {
				if (alarmService.hasRecord(timerId)) {
					// getRecordTime takes no timer id; the same time is used for whichever timer
					// passed hasRecord.
					long elapsedRealtime = alarmService.getRecordTime();
					long currentTime = SystemClock.elapsedRealtime();
					long elapsedTime = currentTime - elapsedRealtime;
					double currentVolume = alarmService.getRecordMetres(timerId);
					if (currentVolume > 0) {
						double totalSeconds = elapsedTime / 1000.0;
						int hours = (int) (totalSeconds / 3600.0);
						// Minutes come from the remainder after whole hours, and seconds from the
						// remainder after whole minutes: 3725 s gives 1, 2 and 5.
						int minutes = (int) (totalSeconds % 3600.0 / 60.0);
						double seconds = totalSeconds % 60.0;
						StringBuilder timeBuilder = new StringBuilder();
						if (hours > 0) {
							timeBuilder.append(hours).append("时");
						}
						if (minutes > 0) {
							timeBuilder.append(minutes).append("分");
						}
						if (seconds > 0) {
							timeBuilder.append(String.format(Locale.getDefault(), "%.0f秒", seconds));
						}
						info = String.format(Locale.getDefault(), timeBuilder + "前，"
								+ (needSaveRecord ? "快捷键记录米数:" : "") + "%.1f米", currentVolume);
					}
					// lastTimerStart changes whenever hasRecord is true, including the
					// context-menu path that passes needSaveRecord false. applyStoredTime later
					// reads it.
					lastTimerStart = elapsedRealtime;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * One instance serves all six switches, and switchIndex is a field set from the view id on
	 * each call. Checking starts the service timer only when the group has a positive speed, and
	 * any exception from startTimer, including a null proxy, reverts the switch. Unchecking stops
	 * the timer and ignores every exception.
	 */
	private class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
		int switchIndex;

		@SuppressLint("NonConstantResourceId")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.naozhongSwitch1:
					switchIndex = 1;
					break;
				case R.id.naozhongSwitch2:
					switchIndex = 2;
					break;
				case R.id.naozhongSwitch3:
					switchIndex = 3;
					break;
				case R.id.naozhongSwitch4:
					switchIndex = 4;
					break;
				case R.id.naozhongSwitch5:
					switchIndex = 5;
					break;
				case R.id.naozhongSwitch6:
					switchIndex = 6;
					break;
			}

			// ((s - 1) - (s - 1) % 2) / 2 equals (s - 1) / 2. Switch 4 gives group 1 and track 2,
			// so alarmSwitches column 1 and valueButtons row 2.
			int group_index = ((switchIndex - 1) - (switchIndex - 1) % 2) / 2;
			int track = switchIndex - group_index * 2;
			if (isChecked) {
				if (!(groups[group_index].getSpeed() > 0)) {
					// Reverting the switch fires this listener again with false, which calls
					// stopTimer.
					alarmSwitches[group_index][track - 1].setChecked(false);
					return;
				}
				try {
					alarmService.startTimer(switchIndex);
				} catch (Exception e) {
					alarmSwitches[group_index][track - 1].setChecked(false);
					return;
				}
				alarmEnabled[switchIndex - 1] = true;
				// cesuzhong is compared with the group's status button text; while that button
				// shows it, the reading color is left as it is.
				String cesuzhong = getResources().getString(R.string.cesuzhong);
				if (!(groups[group_index].getSpeed() > 0)) {// 无速度
					return;
				} else if (cesuzhong.contentEquals(valueButtons[(switchIndex - 1) / 2][0][0][0].getText())) {
					return;// 正在测速不显示蓝色
				} else {
					valueButtons[group_index][track][2][0].setTextColor(blueColor);
				}

			} else {
				try {
					alarmService.stopTimer(switchIndex);
				} catch (Exception e) {
				}
				alarmEnabled[switchIndex - 1] = false;
				String cesuzhong = getResources().getString(R.string.cesuzhong);
				if (cesuzhong.contentEquals(valueButtons[(switchIndex - 1) / 2][0][0][0].getText())) {
					return;
				} else {
					valueButtons[group_index][track][2][0].setTextColor(grayColor);
				}
			}
		}
	}

	/** 退出程序确认框 */
	private void confirmExit() {
		// The exit runs only from the positive button; cancel or a tap outside leaves everything
		// running.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("注意：");
		builder.setMessage("退出后闹钟将关闭，\n确定退出吗？");
		builder.setCancelable(true);// 点击对话框外部可取消
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				Log.w("计米器闹钟", getClass().getSimpleName() + "--主动退出程序");
				exitApp();
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.show();
		currentDialog = dialog;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorAccent));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.color6));
	}

	/**
	 * Stops the log service, stops each timer and then all timers, and only then binds
	 * GuardService. Every later step waits for that connection: after setActive(true) on the guard
	 * it unbinds both services, stops AlarmService, unregisters the lifetime receiver, finishes
	 * and ends the process.
	 */
	private void exitApp() {
		stopService(new Intent(this, LogService.class));
		// With no proxy, the timers are not stopped here and the shutdown goes straight to the
		// guard binding.
		if (null != alarmService) {
			for (int timerId = 1; timerId < 7; timerId++) {
				try {
					alarmService.stopTimer(timerId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			try {
				alarmService.stopAllTimers();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		bindService(new Intent(this, GuardService.class), new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e("守护", "准备解除守护,conn=" + this);
				try {
					GuardInterface.GuardStub.asInterface(service).setActive(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				unbindService(this);
				unbindAlarmService();
				Intent intent = new Intent(MainActivity.this, AlarmService.class);
				stopService(intent);
				unregisterReceiver(serviceEventReceiver);
				finish();
				// System.exit ends the whole process right after finish, so onDestroy may not run.
				System.exit(0);
			}
		}, BIND_AUTO_CREATE);
	}

	/** 复零或恢复的确认框 */
	private void confirmRestore(final int groupIndex, boolean reset) {
		// Callers pass the one-based shortcut number 1 to 6 as groupIndex. reset true asks
		// resetOrRestore to zero and false asks it to restore from the record, and the call
		// happens only on the positive button.
		String message1 = reset ? "复零" : "恢复";
		String message2 = "选择" + message1 + "将改变计米器米数，\n确定" + message1 + "吗？";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("注意：");
		builder.setMessage(message2);
		builder.setCancelable(true);// 点击对话框外部可取消
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					alarmService.resetOrRestore(groupIndex, reset);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消",null);
		AlertDialog dialog = builder.show();
		currentDialog = dialog;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorAccent));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.color6));
	}

	/**
	 * Unboxes and adds each entry; an empty list gives 0.
	 */
	private double sumList(List<Double> list) {
		double sum = 0;
		for (Double d : list) {
			sum += d;
		}
		return sum;
	}

	/**
	 * Sends the group's name, speed and each track's target, the left track as timer 2g + 1 and
	 * the right as 2g + 2 for zero-based group g; group 1 maps to timers 3 and 4.
	 */
	private void refreshGroupValues(int group_index) {
		String tag = timerNames[group_index];
		double speed = groups[group_index].getSpeed();
		double leftTarget = groups[group_index].leftTrack.getTarget();
		int leftTimerId = 2 * group_index + 1;
		sendTimerValue(tag, speed, leftTarget, leftTimerId);
		speed = groups[group_index].getSpeed();
		double rightTarget = groups[group_index].rightTrack.getTarget();
		int rightTimerId = 2 * group_index + 2;
		sendTimerValue(timerNames[group_index], speed, rightTarget, rightTimerId);
	}

	/**
	 * Same as sendTimerData with no {old, new} speed pair, so the service gets null there.
	 */
	private void sendTimerValue(String tag, double speed, double target, int timerId) {
		sendTimerData(tag, null, speed, target, timerId);
	}

	/**
	 * Errors are printed only, so a failed update leaves no trace in the views.
	 */
	private void sendTimerData(String tag, double[] speeds, double speed, double target, int timerId) {
		try {
			alarmService.updateMax(tag, speeds, speed, target, timerId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** 手动置零后询问是否完成了一件产品 */
	private void checkZeroWarning(int timerId) {
		// timerId here is zero-based 0 to 5, unlike clearTimer. No question is asked unless this
		// task flag is on and the service reports an early zero.
		if (!timerEnabled[timerId]) {
			return;
		}
		boolean zeroedEarly = false;
		try {
			zeroedEarly = alarmService.isZeroedEarly(timerId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (zeroedEarly) {
            pendingZeroIndex = timerId;
			showMessageDialog(resetConfirmMessage);
		}
	}
	final String resetConfirmMessage = "您已手动置零，\n置零时表示完成了一件产品吗？";

	/**
	 * isCheckeds holds {intercept, quiet} for the zero-based shortcut given in requestCode, and
	 * the service takes it one-based. Any exception, such as a short array, is only printed, and
	 * assignments made before it stay.
	 */
	private void applyCheckedFlags(boolean[] isCheckeds, int requestCode) {
		try {
			if (null != isCheckeds) {
				interceptEnabled[requestCode] = isCheckeds[0];
				interceptSecondary[requestCode] = isCheckeds[1];
				alarmService.setIntercept(interceptEnabled[requestCode], requestCode + 1);
				alarmService.setQuiet(interceptSecondary[requestCode], requestCode + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 测得速度后，按原速度是否有效决定询问或直接应用（组号、轨道号从1开始） */
	private void applyMeasuredSpeed(final int groupIndex, final int trackIndex, int timerId, int partnerId) {
		WarnState warnState = groups[groupIndex - 1];
		Track track = warnState.tracks[trackIndex - 1];
		// A measured speed of zero or less applies nothing and shows no dialog.
		if (track.getSpeed() > 0) {
			double[] speeds = new double[]{warnState.getSpeed(), track.getSpeed()};
			// With a known group speed the user must confirm, and applying then resets the timer;
			// without one the speed is applied at once with resetTimer false.
			final boolean hasExistingSpeed = warnState.getSpeed() > 0;
			if (hasExistingSpeed) {//原速度有效，询问是否应用测得速度
				confirmMeasuredSpeed(groupIndex, trackIndex, timerId, partnerId, speeds);
			} else {
				applyMeasuredValue(groupIndex, trackIndex, timerId, partnerId, speeds, false);
			}
		}
	}

	/** 询问是否应用测得速度的dialog */
	private void confirmMeasuredSpeed(final int groupIndex, final int trackIndex, final int timerId, final int partnerId, final double[] speeds) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String formatString = "当前速度:%.3f米/分，\n测得速度:%.3f米/分";
		// speed * 60 / 1000 converts millimetres per second to metres per minute, so 2500 is shown
		// as 150.000.
		double current = speeds[0] * 60.0 / 1000;
		double newSpeed = speeds[1] * 60.0 / 1000;
		String message = String.format(Locale.getDefault(), formatString, current, newSpeed)
				+ "，\n确定应用该测得速度吗？";
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				applyMeasuredValue(groupIndex, trackIndex, timerId, partnerId, speeds, true);
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.show();
		currentDialog = dialog;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorAccent));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.color6));
	}

	/** 应用新速度，刷新前台UI，重置计时器。组号、轨道号从1开始 */
	private void applyMeasuredValue(int groupIndex, int trackIndex, int timerId,
										   int partnerId, double[] speeds, boolean resetTimer) {
		// groupIndex and trackIndex are one-based; stateIndex is the zero-based group for arrays.
		int stateIndex = groupIndex - 1;
		WarnState warnState = groups[stateIndex];
		double newSpeed = warnState.tracks[trackIndex - 1].getSpeed();
		if (qRelevancy[stateIndex]) {
			double oldSpeed = warnState.getSpeed();
			double oldDelay = warnState.startValue;
			if ((oldSpeed > 0) && (oldDelay > 0)) {//原速度和原距离都不为0
				// startValue scales with the speed ratio: old 2000, new 2500 and startValue 40
				// give 50. It is left as is when either old value is not positive.
				double dao = (newSpeed / oldSpeed) * oldDelay;
				warnState.startValue = dao;
				try {
					alarmService.setQian(dao, groupIndex);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}

		warnState.setSpeed(newSpeed);
		try {
			// The third argument names the one-based timer to reset, or -1 for none; group 1 with
			// track 2 gives 4.
			alarmService.setMachineSpeed(newSpeed, groupIndex, resetTimer ? (stateIndex * 2 + trackIndex) : -1);
			// timerId is one-based, so this passes the zero-based index of the measured timer.
			alarmService.setMeasuring(timerId - 1, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		String tag = timerNames[stateIndex];// 计米器名称
		// (timerId + 1) % 2 picks the measured timer's own track, and the partner's line picks the
		// other track, so each timer gets its own target.
		sendTimerData(tag, speeds, warnState.getSpeed(), warnState.tracks[(timerId + 1) % 2].getTarget(), timerId);
		sendTimerData(tag, speeds, warnState.getSpeed(), warnState.tracks[(partnerId + 1) % 2].getTarget(), partnerId);

		// Both track indexes go to -1 and the group goes to monitor state, which ends the
		// measurement for the pair.
		warnState.leftTrack.index = -1;// 重置
		warnState.rightTrack.index = -1;// 重置
		warnState.setState(WarnState.STATE_MONITOR);
		String str = getResources().getString(R.string.complete_velocity);
		warnState.setStatusText(str);
		valueButtons[stateIndex][0][0][0].setText(str);
		// (timerId - 1) % 2 + 1 is the valueButtons row: 1 for odd timers, 2 for even ones.
		if (alarmEnabled[timerId - 1]) {
			valueButtons[stateIndex][(timerId - 1) % 2 + 1][2][0].setTextColor(blueColor);
		} else {
			valueButtons[stateIndex][(timerId - 1) % 2 + 1][2][0].setTextColor(grayColor);
		}
		if (alarmEnabled[partnerId - 1]) {
			valueButtons[stateIndex][(partnerId - 1) % 2 + 1][2][0].setTextColor(blueColor);
		} else {
			valueButtons[stateIndex][(partnerId - 1) % 2 + 1][2][0].setTextColor(grayColor);
		}
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onLongClick(View caller) {
		String toastMessage;
		if (BootScreenActivity.isLogEnabled) {
			Log.i("计米器闹钟", this.getClass().getSimpleName() + "-->onLongClick");
		}
		switch (caller.getId()) {
			case R.id.naozhongButton3:
				toastMessage = formatElapsedTime(1, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.naozhongButton4:
				toastMessage = formatElapsedTime(2, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.naozhongButton10:
				toastMessage = formatElapsedTime(3, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.naozhongButton11:
				toastMessage = formatElapsedTime(4, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.naozhongButton17:
				toastMessage = formatElapsedTime(5, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.naozhongButton18:
				toastMessage = formatElapsedTime(6, true);
				if (toastMessage != null) {
					Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return false;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (BootScreenActivity.isLogEnabled) {
			Log.d("计米器闹钟", this.getClass().getSimpleName() + "-->onCreateContextMenu");
		}
		switch (v.getId()) {
			case R.id.naozhongButton3://定时
				String recordDescription = formatElapsedTime(1, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord1Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut1Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut1Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord1Id, 0, "清除该记录");
				}
				break;
			case R.id.naozhongButton4://定时
				recordDescription = formatElapsedTime(2, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord2Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut2Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut2Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord2Id, 0, "清除该记录");
				}
				break;
			case R.id.naozhongButton10:
				recordDescription = formatElapsedTime(3, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord3Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut3Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut3Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord3Id, 0, "清除该记录");
				}
				break;
			case R.id.naozhongButton11:
				recordDescription = formatElapsedTime(4, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord4Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut4Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut4Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord4Id, 0, "清除该记录");
				}
				break;
			case R.id.naozhongButton17:
				recordDescription = formatElapsedTime(5, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord5Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut5Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut5Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord5Id, 0, "清除该记录");
				}
				break;
			case R.id.naozhongButton18:
				recordDescription = formatElapsedTime(6, false);
				if (recordDescription != null) {
					menu.setHeaderTitle(recordDescription);
					menu.add(0, restoreRecord6Id, 0, "按照该记录米数恢复");
					menu.add(0, resetShortcut6Id, 0, "该快捷键操作时复零");
					menu.add(0, setShortcut6Id, 0, "设置该快捷键操作时的米数");
					menu.add(0, clearRecord6Id, 0, "清除该记录");
				}
				break;
			case R.id.main2Button1://第一个快捷按钮
				menu.add(0, renameMenu1Id, 0, "设置名称");
				menu.add(0, interceptMenu1Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu1Id, 0, "设置铃声");
				break;
			case R.id.main2Button2:
				menu.add(0, renameMenu2Id, 0, "设置名称");
				menu.add(0, interceptMenu2Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu2Id, 0, "设置铃声");
				break;
			case R.id.main2Button3:
				menu.add(0, renameMenu3Id, 0, "设置名称");
				menu.add(0, interceptMenu3Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu3Id, 0, "设置铃声");
				break;
			case R.id.main2Button4:
				menu.add(0, renameMenu4Id, 0, "设置名称");
				menu.add(0, interceptMenu4Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu4Id, 0, "设置铃声");
				break;
			case R.id.main2Button5:
				menu.add(0, renameMenu5Id, 0, "设置名称");
				menu.add(0, interceptMenu5Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu5Id, 0, "设置铃声");
				break;
			case R.id.main2Button6:
				menu.add(0, renameMenu6Id, 0, "设置名称");
				menu.add(0, interceptMenu6Id, 0, "设置侦听");
				menu.add(0, bellSoundMenu6Id, 0, "设置铃声");
				break;
			default:
				break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (BootScreenActivity.isLogEnabled) {
			Log.d("计米器闹钟", this.getClass().getSimpleName() + "-->onContextItemSelected");
		}
		if (item.getGroupId() == 0) {
			switch (item.getItemId()) {
				case setShortcut1Id:
					openShortcutValueInput(0);
					break;
				case setShortcut2Id:
					openShortcutValueInput(1);
					break;
				case setShortcut3Id:
					openShortcutValueInput(2);
					break;
				case setShortcut4Id:
					openShortcutValueInput(3);
					break;
				case setShortcut5Id:
					openShortcutValueInput(4);
					break;
				case setShortcut6Id:
					openShortcutValueInput(5);
					break;
				case clearRecord1Id:
					try {
						alarmService.clearRecord(0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case clearRecord2Id:
					try {
						alarmService.clearRecord(1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case clearRecord3Id:
					try {
						alarmService.clearRecord(2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case clearRecord4Id:
					try {
						alarmService.clearRecord(3);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case clearRecord5Id:
					try {
						alarmService.clearRecord(4);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case clearRecord6Id:
					try {
						alarmService.clearRecord(5);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case resetShortcut1Id:
					confirmRestore(1, true);
					break;
				case resetShortcut2Id:
					confirmRestore(2, true);
					break;
				case resetShortcut3Id:
					confirmRestore(3, true);
					break;
				case resetShortcut4Id:
					confirmRestore(4, true);
					break;
				case resetShortcut5Id:
					confirmRestore(5, true);
					break;
				case resetShortcut6Id:
					confirmRestore(6, true);
					break;
				case restoreRecord1Id:
					confirmRestore(1, false);
					break;
				case restoreRecord2Id:
					confirmRestore(2, false);
					break;
				case restoreRecord3Id:
					confirmRestore(3, false);
					break;
				case restoreRecord4Id:
					confirmRestore(4, false);
					break;
				case restoreRecord5Id:
					confirmRestore(5, false);
					break;
				case restoreRecord6Id:
					confirmRestore(6, false);
					break;
				case bellSoundMenu1Id:
					openBellSettings(0);
					break;
				case bellSoundMenu2Id:
					openBellSettings(1);
					break;
				case bellSoundMenu3Id:
					openBellSettings(2);
					break;
				case bellSoundMenu4Id:
					openBellSettings(3);
					break;
				case bellSoundMenu5Id:
					openBellSettings(4);
					break;
				case bellSoundMenu6Id:
					openBellSettings(5);
					break;
				case renameMenu1Id:
					openInputActivity(renameMenu1Id);
					break;
				case renameMenu2Id:
					openInputActivity(renameMenu2Id);
					break;
				case renameMenu3Id:
					openInputActivity(renameMenu3Id);
					break;
				case renameMenu4Id:
					openInputActivity(renameMenu4Id);
					break;
				case renameMenu5Id:
					openInputActivity(renameMenu5Id);
					break;
				case renameMenu6Id:
					openInputActivity(renameMenu6Id);
					break;
				case interceptMenu1Id:
					Intent intent = new Intent();
					intent.setClass(this, InterceptActivity.class);
					intent.putExtra("result", interceptEnabled[0]);
					intent.putExtra("result2", interceptSecondary[0]);
					startActivityForCode(intent, 0);
					break;
				case interceptMenu2Id:
					Intent intent2 = new Intent();
					intent2.setClass(this, InterceptActivity.class);
					intent2.putExtra("result", interceptEnabled[1]);
					intent2.putExtra("result2", interceptSecondary[1]);
					startActivityForCode(intent2, 1);
					break;
				case interceptMenu3Id:
					Intent intent3 = new Intent();
					intent3.setClass(this, InterceptActivity.class);
					intent3.putExtra("result", interceptEnabled[2]);
					intent3.putExtra("result2", interceptSecondary[2]);
					startActivityForCode(intent3, 2);
					break;
				case interceptMenu4Id:
					Intent intent4 = new Intent();
					intent4.setClass(this, InterceptActivity.class);
					intent4.putExtra("result", interceptEnabled[3]);
					intent4.putExtra("result2", interceptSecondary[3]);
					startActivityForCode(intent4, 3);
					break;
				case interceptMenu5Id:
					Intent intent5 = new Intent();
					intent5.setClass(this, InterceptActivity.class);
					intent5.putExtra("result", interceptEnabled[4]);
					intent5.putExtra("result2", interceptSecondary[4]);
					startActivityForCode(intent5, 4);
					break;
				case interceptMenu6Id:
					Intent intent6 = new Intent();
					intent6.setClass(this, InterceptActivity.class);
					intent6.putExtra("result", interceptEnabled[5]);
					intent6.putExtra("result2", interceptSecondary[5]);
					startActivityForCode(intent6, 5);
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (BootScreenActivity.isLogEnabled) {
			Log.d("计米器闹钟", this.getClass().getSimpleName() + "-->onCreateOptionsMenu()");
		}
		SubMenu settingMenu = menu.addSubMenu("设置");
		MenuItem helpMenuItem = menu.add(0, helpMenuId, 0, "帮助");
		MenuItem aboutMenuItem = menu.add(0, aboutMenuId, 0, "关于");
		SubMenu exitMenu = menu.addSubMenu(0, exitMenuId, 0, "退出");
		helpMenuItem.setIntent(new Intent(MainActivity.this, HelpActivity.class));
		aboutMenuItem.setIntent(new Intent(MainActivity.this, AboutActivity.class));

		SubMenu timeMenu = settingMenu.addSubMenu(1, alarmTimeMenuId, 1, "闹钟时刻").setIcon(R.drawable.font);
		settingMenu.addSubMenu(1, reminderModeMenuId, 2, "提醒方式").setIcon(
				R.drawable.phone133);
		SubMenu ringtoneMenu = settingMenu.addSubMenu(1, ringtoneManageMenuId, 3, "铃声管理").setIcon(
                R.drawable.ringtones);
		settingMenu.addSubMenu(1, refreshSpeedMenuId, 4, "刷新速度").setIcon(R.drawable.update);
		SubMenu otherMenu = settingMenu.addSubMenu(1, otherMenuId, 6, "其他").setIcon(
				R.drawable.more);
		otherMenu.add(1, fontSizeMenuId, 4, "字体大小");
		otherMenu.add(1, powerModeMenuId, 5, "用电模式").setIntent(new Intent(this, PowerModeActivity.class));
		otherMenu.add(1, powerKeyMenuId, 6, "电源键");
		otherMenu.add(1, logMenuId, 7, "日志");
		timeMenu.add(3, firstTimerMenuId, 3, "第一机台闹钟时刻");
		timeMenu.add(3, secondTimerMenuId, 4, "第二机台闹钟时刻");
		timeMenu.add(3, thirdTimerMenuId, 5, "第三机台闹钟时刻");
		ringtoneMenu.add(2, ringtoneMenuId, 1, "铃声管理");
		ringtoneMenu.add(2, ringtoneRecordMenuId, 2, "铃声录制");
		settingMenu.add(3, taskListMenuId, 5, "任务书").setIcon(R.drawable.task_list);
		exitMenu.add(4, exitKeepTimerMenuId, 0, "退出，不关闭闹钟");
		exitMenu.add(4, exitStopTimerMenuId, 0, "退出，关闭闹钟");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (BootScreenActivity.isLogEnabled) {
			Log.d("计米器闹钟", this.getClass().getSimpleName() + "-->onOptionsItemSelected()");
		}
		Intent intent;
		String alarmName = null;
		boolean aBoolean2 = false;
		switch (item.getItemId()) {
			// Leaves the service running. The process is ended only when no task flag is set;
			// otherwise it stays alive after finish.
			case exitKeepTimerMenuId:
				finish();
				Log.e("守护", "Main所在进程自杀");
				int count = timerEnabled.length;
				int index = 0;
				for (; index < count; index++) {
					if (timerEnabled[index]) {
						aBoolean2 = true;
						break;
					}
				}
				if (!aBoolean2) {
					System.exit(0);
				}
				break;
			case exitStopTimerMenuId:
				confirmExit();
				break;
			case logMenuId:
				intent = new Intent(MainActivity.this, HideActivity.class);
				startActivity(intent);
				break;
			case powerKeyMenuId:
				intent = new Intent(MainActivity.this, PowerKeyActivity.class);
				intent.putExtra("powerKey", powerKeyEnabled);
				// The request code is the menu id itself, and the screen gets the current flag as
				// its starting state.
				startActivityForCode(intent, powerKeyMenuId);
				break;
			// Each alarm-time item sends the group name plus the service's notification name and
			// kzq flag. If the remote read fails, null and false are sent instead. The menu id is
			// the request code that saveAlarmSetting switches on.
			case firstTimerMenuId:// 跳转到机台一闹钟时刻
				intent = new Intent();
				intent.putExtra("toSetTixing", timerNames[0]);

				try {
					alarmName = alarmService.getNoEnable(0);
					aBoolean2 = alarmService.getKzq(0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				intent.putExtra("noEnableTixing", alarmName);
				intent.putExtra("kzq", aBoolean2);
				intent.setClass(MainActivity.this, SetWarnActivity.class);
				startActivityForCode(intent, firstTimerMenuId);
				break;
			case secondTimerMenuId:
				intent = new Intent();
				intent.putExtra("toSetTixing", timerNames[1]);
				try {
					alarmName = alarmService.getNoEnable(1);
					aBoolean2 = alarmService.getKzq(1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				intent.putExtra("noEnableTixing", alarmName);
				intent.putExtra("kzq", aBoolean2);
				intent.setClass(this, SetWarnActivity.class);
				startActivityForCode(intent, secondTimerMenuId);
				break;
			case thirdTimerMenuId:
				intent = new Intent();
				intent.putExtra("toSetTixing", timerNames[2]);
				try {
					alarmName = alarmService.getNoEnable(2);
					aBoolean2 = alarmService.getKzq(2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				intent.putExtra("noEnableTixing", alarmName);
				intent.putExtra("kzq", aBoolean2);
				intent.setClass(this, SetWarnActivity.class);
				startActivityForCode(intent, thirdTimerMenuId);
				break;
            case taskListMenuId:
                intent = new Intent(MainActivity.this, ScheduleControllerActivity.class);
                startActivity(intent);
                break;
			case ringtoneMenuId:
				intent = new Intent(MainActivity.this, SelectTinkActivity.class);
				startActivity(intent);
				break;
			case ringtoneRecordMenuId:
				intent = new Intent(MainActivity.this, RecordActivity.class);
				startActivity(intent);
				break;
			case refreshSpeedMenuId:
				openInputActivity(refreshSpeedMenuId);
				break;
			case reminderModeMenuId:
				intent = new Intent(MainActivity.this, SetRemindersModeActivity.class);
				intent.putExtra("mode", reminderModes);
				startActivityForCode(intent, reminderModeMenuId);
				break;
			// JianChaActivity.scale is the current value, shown with one decimal; the input comes
			// back to applyInputValue, which accepts 0.5 to 2.
			case fontSizeMenuId:
				intent = new Intent(MainActivity.this, InputActivity.class);
				intent.putExtra("int_data", 8192);
				intent.putExtra("string_data", "0.5~2");
				intent.putExtra("data", String.format(Locale.getDefault(), "%.1f", JianChaActivity.scale));
				startActivityForCode(intent, fontSizeMenuId);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 按请求码打开对应的输入界面 */
	public void openInputActivity(int requestCode) {
		// Codes 11 to 32 are command buttons (tens digit group, unit digit track) and open
		// Input_Activity for a max value. Codes 101 to 302 are timer buttons (hundreds digit
		// group, unit digit track) and open InputTvActivity with the tap time and zero-based timer
		// index. refreshSpeedMenuId opens InputActivity with the current interval, and any other
		// code opens InputActivity with no key.
		String key;
		String windowTitle = "";
		int inputType = -8192;
		boolean isPm, isOnlyOneSet = false;
		long tapTime;
		int timerIndex = -1;
		switch (requestCode) {
			case 11:
				windowTitle = setMaxValueHint;
				key = group1Command1Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 12:
				windowTitle = setMaxValueHint;
				key = group1Command2Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 21:
				windowTitle = setMaxValueHint;
				key = group2Command1Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 22:
				windowTitle = setMaxValueHint;
				key = group2Command2Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 31:
				windowTitle = setMaxValueHint;
				key = group3Command1Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 32:
				windowTitle = setMaxValueHint;
				key = group3Command2Button.getText().toString();
				tapTime = 0;
				isPm = true;
				break;
			case 101:
				windowTitle = setCurrentValueHint;
				key = group1Timer1Button.getText().toString();
				tapTime = groups[0].tracks[0].elapsed;
				timerIndex = 0;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case 102:
				windowTitle = setCurrentValueHint;
				key = group1Timer2Button.getText().toString();
				tapTime = groups[0].tracks[1].elapsed;
				timerIndex = 1;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case 201:
				windowTitle = setCurrentValueHint;
				key = group2Timer1Button.getText().toString();
				tapTime = groups[1].tracks[0].elapsed;
				timerIndex = 2;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case 202:
				windowTitle = setCurrentValueHint;
				key = group2Timer2Button.getText().toString();
				tapTime = groups[1].tracks[1].elapsed;
				timerIndex = 3;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case 301:
				windowTitle = setCurrentValueHint;
				key = group3Timer1Button.getText().toString();
				tapTime = groups[2].tracks[0].elapsed;
				timerIndex = 4;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case 302:
				windowTitle = setCurrentValueHint;
				key = group3Timer2Button.getText().toString();
				tapTime = groups[2].tracks[1].elapsed;
				timerIndex = 5;
				isPm = false;
				isOnlyOneSet = true;
				break;
			case refreshSpeedMenuId:
				windowTitle = setRefreshIntervalHint;
				inputType = 8192;
				double refreshInterval = refreshSpeed;
				// Whole intervals show without decimals and others with three: 1.0 shows as 1 and
				// 0.25 as 0.250.
				key = refreshInterval % 1 == 0 ? "" + (int) refreshInterval : String.format(Locale.getDefault(), "%.3f", refreshInterval);
				tapTime = 0;
				isPm = false;
				break;
			default:
				key = null;
				inputType = 0;
				tapTime = 0;
				isPm = false;
				break;
		}
		Intent intent = new Intent();
		// isOnlyOneSet wins over isPm; the two are never both true, since each case sets at most
		// one of them.
		intent.setClass(MainActivity.this, isOnlyOneSet ? InputTvActivity.class :
				(isPm ? Input_Activity.class : InputActivity.class));
		intent.putExtra("string_data", windowTitle);
		intent.putExtra("int_data", inputType);
		intent.putExtra("data", key);
		if (isOnlyOneSet) {
			intent.putExtra("time", tapTime);
			intent.putExtra("id", timerIndex);
		}
		if (isPm) {
			// For command code 22: measureIndex 22, firstPos 2, id (2 - 1) * 2 + (2 - 1) = 3, the
			// zero-based timer of group 2, track 2.
			int measureIndex = requestCode - requestCode / 100 * 100;
			int firstPos = measureIndex / 10;
			intent.putExtra("id", (firstPos - 1) * 2 + (measureIndex - firstPos * 10 - 1));
		}
		startActivityForCode(intent, requestCode);
	}

	/**
	 * Forwards only the view id, so onGroupButtonClick can be called without a view.
	 */
	public void jitaiClickAction(View v) {
		onGroupButtonClick(v.getId());
	}

	/**
	 * Reached with result code 28. A refresh interval that is not a number leaves refreshSpeed
	 * unchanged, and a font size outside 0.5 to 2 only shows a toast. Rename ids set the shortcut
	 * label both locally and on the service, and any other code goes to handleTypedValue.
	 */
	public void applyInputValue(String inputValue, int requestCode) {
		if (requestCode == refreshSpeedMenuId) {
			if (TextUtils.isEmpty(inputValue)) {
				return;
			}
			try {
				double refreshInterval = Double.parseDouble(inputValue);
				refreshSpeed = refreshInterval;
				alarmService.setRefreshSeconds(refreshInterval);
			} catch (NumberFormatException e) {
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (requestCode == fontSizeMenuId) {
			if (TextUtils.isEmpty(inputValue) || ".".equals(inputValue)) {
				return;
			}
			float fontScale = Float.parseFloat(inputValue);
			if (0.5 <= fontScale && fontScale <= 2) {
				JianChaActivity.scale = fontScale;
				SharedPreferences.Editor editor = getSharedPreferences("noEnableTixing", MODE_PRIVATE).edit();
				editor.putFloat("fs", fontScale);
				editor.apply();
			} else {
				Toast.makeText(this, "字体大小超标", Toast.LENGTH_SHORT).show();
				return;
			}
			// After a valid scale is saved, JianChaActivity is started and this screen finishes,
			// so the main screen is built again.
			Intent intent = new Intent(this, JianChaActivity.class);
			startActivity(intent);
			finish();
		} else if ((requestCode == renameMenu1Id || requestCode == renameMenu2Id || requestCode == renameMenu3Id
				|| requestCode == renameMenu4Id || requestCode == renameMenu5Id || requestCode == renameMenu6Id)) {
			switch (requestCode) {
				case renameMenu1Id:
					mainButtons[0].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case renameMenu2Id:
					mainButtons[1].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case renameMenu3Id:
					mainButtons[2].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 3);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case renameMenu4Id:
					mainButtons[3].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 4);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case renameMenu5Id:
					mainButtons[4].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 5);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case renameMenu6Id:
					mainButtons[5].setText(inputValue);
					try {
						alarmService.setShortcutLabel(inputValue, 6);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			}
		} else {
			handleTypedValue(inputValue, requestCode);
		}
	}

	/**
	 * requestCode is split into hundreds, tens and units. Below 100 it is a command code (tens
	 * group, units track, both one-based): a value sets the target, and a null value opens Command
	 * instead. From 100 up it is a timer code whose hundreds and units go to applyTypedValue.
	 */
	private void handleTypedValue(String inputValue, int requestCode) {
		int groupIndex = requestCode / 100;// 组别
		int componentIndex = requestCode - groupIndex * 100;
		final int rowIndex = componentIndex / 10;// 第几行
		final int buttonIndex = componentIndex - rowIndex * 10;// 几号按钮
		// Code 21 gives groupIndex 0, rowIndex 2 and buttonIndex 1; code 302 gives groupIndex 3,
		// rowIndex 0 and buttonIndex 2.
		if (requestCode < 100) {
			double currentSetMeter = 0;
			if (inputValue != null) {
				int stateIndex = rowIndex - 1;
				final double meters = parseValue(inputValue, groups[stateIndex].getSpeed());
				if (meters == Double.POSITIVE_INFINITY) {// 有可能输入错误
					Toast.makeText(this, "无效", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					// stateIndex * 2 + buttonIndex is the one-based timer, 3 for code 21. A failed
					// read leaves currentSetMeter at 0.
					currentSetMeter = alarmService.getReading(stateIndex * 2 + buttonIndex);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// A target above the current reading is applied at once; one at or below it needs
				// confirmation in a dialog that cannot be dismissed by tapping outside.
				if (meters > currentSetMeter) {
					setMaxMeters(rowIndex, buttonIndex, meters);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("注意：");
				builder.setMessage("当前米数已超过设置值，\n确定使用该设置值吗？");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int i) {
						setMaxMeters(rowIndex, buttonIndex, meters);
					}
				});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.show();
				currentDialog = dialog;
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorAccent));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.color6));
			} else {
				int stateIndex = rowIndex - 1;
				int commandIndex = stateIndex * 2 + (buttonIndex - 1);
				// Indexes beyond the six timers stop here before any array is touched.
				if (commandIndex > 5) {
					return;
				}
				bookChecked[commandIndex] = true;// 记录数值
				Log.i("计米器闹钟", this.getClass().getSimpleName() + "bookIsCheaked[] = true,中继跳转");
				try {
					alarmService.setBookChecked(bookChecked[commandIndex], commandIndex);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(this, Command.class);
				intent.putExtra("name", groups[stateIndex].getLabel());
				intent.putExtra("command", commandIndex);
				intent.putExtra("tv", valueButtons[stateIndex][buttonIndex][2][0].getText());
				// currentSetMeter is still 0 in this branch, so tvMax is always the track's target
				// for buttons 1 and 2.
				double tvMax = currentSetMeter;
				if (buttonIndex == 1) {
					tvMax = groups[stateIndex].leftTrack.getTarget();
				} else if (buttonIndex == 2) {
					tvMax = groups[stateIndex].rightTrack.getTarget();
				}

				intent.putExtra("tvMax", tvMax);
				intent.putExtra("command_array", timerEnabled);
				startActivityForCode(intent, commandRequestCode);
			}
		} else {
			applyTypedValue(groupIndex, buttonIndex, inputValue, -1);
		}
	}

	/** 设置最大米数，组号、轨道号从1开始 */
	private void setMaxMeters(int groupIndex, int trackIndex, double meters) {
		if (meters == Double.POSITIVE_INFINITY || meters == Double.NEGATIVE_INFINITY) {
			return;
		}
		int stateIndex = groupIndex - 1;
		Track track = groups[stateIndex].tracks[trackIndex - 1];
		track.setTarget(meters);
		String format;
		// 12.5 shows as 12.50; whole values go through the current_int format as an int.
		if (meters % 1 > 0) {
			format = String.format(Locale.getDefault(), "%.2f", meters);
		} else {
			format = String.format(getResources().getString(R.string.current_int), (int) meters);
		}
		valueButtons[stateIndex][trackIndex][2][1].setText(format);
		try {
			// stateIndex * 2 + trackIndex is the one-based timer id; a failure only shows a toast,
			// and the local target and display keep the new value.
			alarmService.setTargetValue(meters, stateIndex * 2 + trackIndex);// 更新到AlarmService
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "异常错误", Toast.LENGTH_SHORT).show();
		}
		sendTimerValue(timerNames[stateIndex], groups[stateIndex].getSpeed(), meters, trackIndex + stateIndex * 2);

	}

	/**
	 * 201 gives groupIndex 2 and remainder 1, whose unit digit 1 is the track; any tens digit is
	 * dropped.
	 */
	private void applyValueById(String inputValue, int requestCode) {
		int groupIndex = requestCode / 100;
		int trackIndex = requestCode - groupIndex * 100;
		trackIndex = trackIndex - trackIndex / 10 * 10;
		applyTypedValue(groupIndex, trackIndex, inputValue, -1);
	}

	/** 按最近一次快捷键记录的时间设置米数，组号、轨道号从1开始 */
	private void applyStoredTime(int groupIndex, int trackIndex, String key) {
		if (lastTimerStart == -1) {
			return;
		}
		WarnState warnState = groups[groupIndex - 1];
		// The record time replaces the tap time, so a measurement started or ended through this
		// path is timed from the record.
		warnState.tracks[trackIndex - 1].elapsed = lastTimerStart;
		int listSize = 0;
		try {
			int index = (groupIndex - 1) * 2 + (trackIndex - 1);
			// The count of resets made before the record limits which reset points applyTypedValue
			// takes into account. A failed call leaves it at 0, which keeps none of them.
			listSize = alarmService.countResetsBeforeRecord(index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.i("键", "list.size=" + listSize);
		applyTypedValue(groupIndex, trackIndex, key, listSize);
	}

	/** 设置当前米数并处理测速流程，组号、轨道号从1开始 */
	private void applyTypedValue(final int groupIndex, final int trackIndex, String inputValue, int storedCount) {
		if (TextUtils.isEmpty(inputValue) || ".".equals(inputValue)) {
			return;
		}
		if (alarmService == null) {
			return;
		}
		double sum = 0;
		// Unparsable text falls back to 0.0, while POSITIVE_INFINITY means invalid input and
		// changes nothing.
		double newMax = DurationParser.parseDuration(inputValue, 0.0, true);
		if (newMax == Double.POSITIVE_INFINITY) {
			return;
		}
		int stateIndex = groupIndex - 1;
		// The button shows String.valueOf, so 120 appears as 120.0 until the next refresh.
		valueButtons[stateIndex][trackIndex][2][0].setText(String.valueOf(newMax));

		final int timerId = trackIndex + stateIndex * 2;
		// partnerId is the other track of the same group: 3 pairs with 4 and 4 with 3.
		final int partnerId = timerId % 2 == 0 ? timerId - 1 : timerId + 1;
		pendingTimerId = timerId;// 避免onRestart时重复刷新
		if (groups[stateIndex].getState() == WarnState.STATE_MONITOR) {// 去除之前的测速
			valueButtons[stateIndex][0][0][0].setText(getResources().getString(R.string.complete_velocity));
			groups[stateIndex].leftTrack.index = -1;
			groups[stateIndex].rightTrack.index = -1;
		}
		final Track track = groups[stateIndex].tracks[trackIndex - 1];
		track.weight = newMax;
		// track.index drives a two-tap measurement. At 0, the start time and metres are stored and
		// the index moves to 1. At 1, the end is stored and the speed computed. Any other index,
		// including the -1 set above in monitor state, skips measuring.
		switch (track.index) {
			case 0:
				track.startMillis = track.elapsed;
				track.startMetres = newMax;
				track.setIndex(1);
				if (alarmService == null) {
					Log.e("计米器闹钟", "aidl==null");
					Toast.makeText(this, "aidl==nul", Toast.LENGTH_LONG).show();
				} else {
					try {
						alarmService.setMeasuring(timerId - 1, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
				track.endMillis = track.elapsed;
				track.endMetres = newMax;// 结束测速
				if (alarmService == null) {
					Log.e("计米器闹钟", "aidl==null");
					Toast.makeText(this, "aidl==nul", Toast.LENGTH_LONG).show();
				} else {
					List<Double> resetPoints = null;// 测速过程中的复零记录
					try {
						resetPoints = alarmService.getResetMetres(timerId - 1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if (resetPoints != null) {
						if (resetPoints.isEmpty()) {
							updateSpeedFromMeasure(track, 0);
							applyMeasuredSpeed(groupIndex, trackIndex, timerId, partnerId);
							sum = 0;
						} else {
							// A storedCount of 0 or more (from applyStoredTime) keeps only the
							// first storedCount reset points; if it exceeds the list size, subList
							// throws and the full list is kept. Other callers pass -1 to keep them
							// all.
							if (storedCount >= 0) {
								try {
									resetPoints = resetPoints.subList(0, storedCount);
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							// Final copies are needed because the dialog's button handlers run
							// after this method returns.
							final double historySum = sumList(resetPoints);
							StringBuilder sb = new StringBuilder();
							for (Double d : resetPoints) {
								sb.append(d);
								sb.append("米/");
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("测速过程中是否已经在:" + sb + "处复零了?");
							builder.setCancelable(false);
							builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateSpeedFromMeasure(track, historySum);
									applyMeasuredSpeed(groupIndex, trackIndex, timerId, partnerId);
								}
							});
							builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateSpeedFromMeasure(track, 0);
									applyMeasuredSpeed(groupIndex, trackIndex, timerId, partnerId);
									try {// 没有复零：米数不减复零总和
										alarmService.setReading(newMax, timerId, track.elapsed, true);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							});
							AlertDialog dialog = builder.show();
							currentDialog = dialog;
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorAccent));
							dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.color6));
							// The dialog is answered later. sum is set from historySum now, and
							// the setReading call below already uses it; 不是 sends the reading
							// again without it.
							sum = historySum;
						}
					}
				}
				break;
			default:
				break;
		}

		double zhideshu = track.getTarget();
		long tapTime = groups[stateIndex].tracks[trackIndex - 1].elapsed;

		try {
			// The reset total is subtracted only when the reading exceeds both the set value and
			// that total. For example, 120 with a sum of 75 and a set value of 100 sends 45;
			// otherwise the reading goes out unchanged. tapTime is the moment the timer button was
			// tapped.
			double reading = newMax > zhideshu && newMax > sum ?
					newMax - sum : newMax;
			alarmService.setReading(reading, timerId, tapTime, true);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Orange wins while a measurement is open, so a started measurement hides the running
		// color until it ends.
		if (groups[stateIndex].tracks[trackIndex - 1].getIndex() == 1) {// 测速开始后显示橙色
			valueButtons[stateIndex][trackIndex][2][0].setTextColor(orangeColor);
		} else if (alarmEnabled[timerId - 1]) {
			valueButtons[stateIndex][trackIndex][2][0].setTextColor(blueColor);
		} else {
			valueButtons[stateIndex][trackIndex][2][0].setTextColor(grayColor);
		}
	}

	/**
	 * Returns at once while bound. Otherwise it starts the service (as a foreground service from
	 * API 26 on) and then binds with BIND_IMPORTANT whether or not the start succeeded. An
	 * unexpected start failure sends a broadcast to MyBroadcastReceiver as a second way to start
	 * it. isBound takes bindService's return value.
	 */
	public void startAlarmService(Handler handler) {
		if (isBound) {
			return;
		}
		if (null == serviceConnection) {
			// An existing connection keeps its old handler; handleResult clears it first through
			// unbindAlarmService.
			serviceConnection = new AlarmServiceConnection(handler);
		}
		// The same intent serves for both starting and binding, so the test and log flags reach
		// the service either way.
		Intent intent = new Intent("com.mhb.alarm.MainActivity.ACTION");
		intent.setClass(this, AlarmService.class);
		intent.putExtra("isTest", BootScreenActivity.isTestMode);
		intent.putExtra("isLog", BootScreenActivity.isLogEnabled);
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				startService(intent);
			} else {
				startForegroundService(intent);
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "无权访问服务或服务找不到", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Toast.makeText(this, "应用程序处于服务不能启动的状态(例如在允许服务的状态中不处于前台)", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("计米器闹钟", this.getClass().getSimpleName() + "startService()失败，尝试第二方案");
			Toast.makeText(this, "采用第二方案启动闹钟服务", Toast.LENGTH_SHORT).show();

			Intent mhbIntent = new Intent(this, MyBroadcastReceiver.class);
			mhbIntent.setAction("com.mhb.alarm_DEMO_START_ALARMSERVICE");
			mhbIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(mhbIntent);
		}
		try {
			isBound = bindService(intent, serviceConnection, BIND_IMPORTANT);
		} catch (SecurityException e) {
			Toast.makeText(this, "无权绑定服务或服务找不到", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (BootScreenActivity.isLogEnabled)
			Log.i("计米器闹钟", "bindService(,,)绑定服务" + isBound);
	}

	/**
	 * Unbinds only when bound but always drops the connection object, so the next bind builds a
	 * new one.
	 */
	private void unbindAlarmService() {
		if (serviceConnection != null) {
			if (isBound) {
				unbindService(serviceConnection);
				isBound = false;
			}
			serviceConnection = null;
			Log.w("计米器闹钟", "请求解除绑定");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are closed on pause so that none stays attached to a screen that may go away.
		dismissCurrentDialog();
	}

	/** 关闭仍在显示的对话框 */
	void dismissCurrentDialog() {
		// Unwraps the dialog's context to find the owning activity and dismisses only while that
		// activity is neither finishing nor destroyed. currentDialog is cleared in every case once
		// it was non-null.
		Dialog dialog = currentDialog;
		if (dialog != null) {
			if (dialog.isShowing()) {
				Context baseContext = ((ContextWrapper) currentDialog.getContext()).getBaseContext();
				if (baseContext instanceof Activity) {
					Activity activity = (Activity) baseContext;
					boolean notFinishing = !activity.isFinishing();
					if (!activity.isDestroyed() & notFinishing) {
						currentDialog.dismiss();
					}
				} else {
					currentDialog.dismiss();
				}
			}
			currentDialog = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mhb.service.GUANGBO");// 广播服务
		// Live readings arrive only while the activity is started; onStop unregisters the same
		// instance, so these two calls must stay paired.
		registerReceiver(guangboReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(guangboReceiver);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Readings may have changed while the screen was stopped and guangboReceiver was not
		// registered.
		refreshTimerTexts();
	}

	/**
	 * 从服务获取各计时器的米数并显示在界面上
	 */
	private void refreshTimerTexts() {
		if (alarmService == null) {
			return;
		}
		for (int timerId = 1; timerId <= 6; timerId++) {
			if (alarmEnabled[timerId - 1]) {
				// pendingTimerId is the timer that applyTypedValue just set; its service reading
				// is skipped once and the marker reset to 0.
				if (timerId == pendingTimerId) {
					pendingTimerId = 0;// 刚手动设置过的计时器跳过一次
				} else {
					int timerGroup = (timerId - 1) / 2;
					int trackIndex = timerId - timerGroup * 2;
					double currentVolume = 0;
					try {
						currentVolume = alarmService.getReading(timerId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					int currentVint = (int) currentVolume;
					// Whole readings show without decimals; others use the full double text.
					String tvText = currentVolume == currentVint ? "" + currentVint : "" + currentVolume;
					valueButtons[timerGroup][trackIndex][2][0].setText(tvText);// 米数
				}
			}
		}
	}

	/** 连续两次点击间隔不超过500毫秒时返回true，否则记下时间并提示 */
	private boolean isDoubleClick(String tip) {
		// lastClickTime changes only on a first tap, so with taps at 1000, 1300 and 1400 ms the
		// second and the third both count as double clicks.
		if (SystemClock.elapsedRealtime() - lastClickTime > 500L) {
			lastClickTime = SystemClock.elapsedRealtime();
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, "连续点击" + tip, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	@SuppressLint("NonConstantResourceId")
	public void onGroupButtonClick(int id) {
		switch (id) {
			case R.id.naozhongButton1:
				// Leaving the calculate state tells the service measuring has stopped; the three
				// groups pass 1, 3 and 5.
				if (group1.getState() == WarnState.STATE_CALCULATE) {
					try {
						alarmService.setMeasuring(1, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				group1.advance();
				valueButtons[0][0][0][0].setText(group1.getStatusText());
				String cesuzhong = getResources().getString(R.string.cesuzhong);
				// Reading colors are refreshed from alarmEnabled unless the new status is the
				// measuring text.
				if (!group1.getStatusText().equals(cesuzhong)) {
					if (alarmEnabled[0]) {
						valueButtons[0][1][2][0].setTextColor(blueColor);
					} else {
						valueButtons[0][1][2][0].setTextColor(grayColor);
					}
					if (alarmEnabled[1]) {
						valueButtons[0][2][2][0].setTextColor(blueColor);
					} else {
						valueButtons[0][2][2][0].setTextColor(grayColor);
					}
				}
				break;
			case R.id.naozhongButton2://置零
				if (isDoubleClick("置零")) {
					// The local track, the display and the service reading are all zeroed.
					// noteZeroed takes the one-based timer, while checkZeroWarning takes the
					// zero-based one.
					group1.tracks[0].reset();
					valueButtons[0][1][2][0].setText(String.format(getResources().getString(R.string.current_int), 0));
					try {
						clearTimer(1);
						alarmService.noteZeroed(1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					checkZeroWarning(0);
				}
				break;
			case R.id.naozhongButton3://定时点车
				// The tap time is stored before the input opens, so a later reading or measurement
				// uses the moment of the tap, not the moment of the typed answer.
				groups[0].tracks[0].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(101);
				break;
			case R.id.naozhongButton4://定时点车
				groups[0].tracks[1].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(102);
				break;
			case R.id.naozhongButton5://置零
				if (isDoubleClick("置零")) {
					group1.tracks[1].reset();
					valueButtons[0][2][2][0].setText(String.format(getResources().getString(R.string.current_int), 0));
					try {
						clearTimer(2);
						alarmService.noteZeroed(2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					checkZeroWarning(1);
				}

				break;
			case R.id.naozhongButton6://辅助测速
				// With the book flag set, the command button hands the group label, current
				// reading, target and task flags to Command under commandRequestCode.
				if (bookChecked[0]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[0].getLabel());
					intent.putExtra("command", 0);
					intent.putExtra("tv", valueButtons[0][1][2][0].getText());
					double tvMax = groups[0].leftTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(11);
				}

				break;
			case R.id.naozhongButton7:
				if (bookChecked[1]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[0].getLabel());
					intent.putExtra("command", 1);
					intent.putExtra("tv", valueButtons[0][2][2][0].getText());
					double tvMax = groups[0].rightTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(12);
				}
				break;
			case R.id.naozhongButton8:
				if (group2.getState() == WarnState.STATE_CALCULATE) {
					try {
						alarmService.setMeasuring(3, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				group2.advance();
				valueButtons[1][0][0][0].setText(group2.getStatusText());
				cesuzhong = getResources().getString(R.string.cesuzhong);
				if (!group2.getStatusText().equals(cesuzhong)) {
					if (alarmEnabled[2]) {
						valueButtons[1][1][2][0].setTextColor(blueColor);
					} else {
						valueButtons[1][1][2][0].setTextColor(grayColor);
					}
					if (alarmEnabled[3]) {
						valueButtons[1][2][2][0].setTextColor(blueColor);
					} else {
						valueButtons[1][2][2][0].setTextColor(grayColor);
					}
				}
				break;
			case R.id.naozhongButton9://置零
				 if (isDoubleClick("置零")) {
					group2.tracks[0].reset();
					valueButtons[1][1][2][0].setText(String.format(getResources().getString(R.string.current_int), 0));
					try {
						clearTimer(3);
						alarmService.noteZeroed(3);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					checkZeroWarning(2);
				}
				break;
			case R.id.naozhongButton10://定时点车
				groups[1].tracks[0].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(201);
				break;
			case R.id.naozhongButton11://定时点车
				groups[1].tracks[1].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(202);
				break;
			case R.id.naozhongButton12://置零
				if (isDoubleClick("置零")) {
					group2.tracks[1].reset();
					valueButtons[1][2][2][0].setText(String.format(getResources().getString(R.string.current_int), 0));
					try {
						clearTimer(4);
						alarmService.noteZeroed(4);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					checkZeroWarning(3);
				}
				break;
			case R.id.naozhongButton13://辅助测速
				if (bookChecked[2]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[1].getLabel());
					intent.putExtra("command", 2);
					intent.putExtra("tv", valueButtons[1][1][2][0].getText());
					double tvMax = groups[1].leftTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(21);
				}
				break;
			case R.id.naozhongButton14:
				if (bookChecked[3]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[1].getLabel());
					intent.putExtra("command", 3);
					intent.putExtra("tv", valueButtons[1][2][2][0].getText());
					double tvMax = groups[1].rightTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(22);
				}
				break;
			case R.id.naozhongButton15:
                if (group3.getState() == WarnState.STATE_CALCULATE) {
                    try {
                        alarmService.setMeasuring(5, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
				group3.advance();
				valueButtons[2][0][0][0].setText(group3.getStatusText());
				cesuzhong = getResources().getString(R.string.cesuzhong);
				if (!group3.getStatusText().equals(cesuzhong)) {
					if (alarmEnabled[4]) {
						valueButtons[2][1][2][0].setTextColor(blueColor);
					} else {
						valueButtons[2][1][2][0].setTextColor(grayColor);
					}
					if (alarmEnabled[5]) {
						valueButtons[2][2][2][0].setTextColor(blueColor);
					} else {
						valueButtons[2][2][2][0].setTextColor(grayColor);
					}
				}
				break;
			case R.id.naozhongButton16:
				{
					// An empty tip means the first tap shows no toast for this group's reset
					// buttons.
					if (isDoubleClick("")) {
						group3.tracks[0].reset();
						valueButtons[2][1][2][0].setText(
								String.format(getResources().getString(R.string.current_int), 0));
						try {
							clearTimer(5);
							alarmService.noteZeroed(5);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						checkZeroWarning(4);
					}
				}
				break;
			case R.id.naozhongButton17://定时点车
				groups[2].tracks[0].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(301);
				break;
			case R.id.naozhongButton18://定时点车
				groups[2].tracks[1].elapsed = SystemClock.elapsedRealtime();
				openInputActivity(302);
				break;
			case R.id.naozhongButton19:
				{
					if (isDoubleClick("")) {
						group3.tracks[1].reset();
						valueButtons[2][2][2][0].setText(
								String.format(getResources().getString(R.string.current_int), 0));
						try {
							clearTimer(6);
							alarmService.noteZeroed(6);
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						checkZeroWarning(5);
					}
				}
				break;
			case R.id.naozhongButton20://辅助测速
				if (bookChecked[4]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[2].getLabel());
					intent.putExtra("command", 4);
					intent.putExtra("tv", valueButtons[2][1][2][0].getText());
					double tvMax = groups[2].leftTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(31);
				}
				break;
			case R.id.naozhongButton21:
				if (bookChecked[5]) {
					Intent intent = new Intent(this, Command.class);
					intent.putExtra("name", groups[2].getLabel());
					intent.putExtra("command", 5);
					intent.putExtra("tv", valueButtons[2][2][2][0].getText());
					double tvMax = groups[2].rightTrack.getTarget();
					intent.putExtra("tvMax", tvMax);
					intent.putExtra("command_array", timerEnabled);
					startActivityForCode(intent, commandRequestCode);
				} else {
					openInputActivity(32);
				}

				break;
		}
	}

	/** 按测速起止米数和时间计算速度，historyDelta为测速过程中复零前的米数 */
	private void updateSpeedFromMeasure(Track track, double historyDelta) {
		// Metres * 1E06 / milliseconds gives millimetres per second: start 100 m and end 250 m
		// over 60000 ms with no resets gives 2500, and with historyDelta 75 it gives 3750. Equal
		// start and end times make duration 0, and the double division then yields Infinity or
		// NaN.
		long duration = track.endMillis - track.startMillis;
		track.setSpeed((historyDelta + track.endMetres - track.startMetres) * 1E06 / duration);
	}
}
