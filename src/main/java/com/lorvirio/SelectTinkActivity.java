/*
 * Lists the sounds held by the alarm service and lets the user either pick one for a reminder or
 * manage the stored sounds. onCreate binds to AlarmService and reads the launch intent. Once the
 * binder arrives, loadTinks copies the service's sound map into tinks and builds the adapter over
 * tinks and selectedTink. Both are shared objects that later refreshes mutate in place. Without an
 * "ip" extra, a tap deletes a sound and a long press opens renaming. With one, a tap opens an
 * audition screen, whose result is either applied to the book reminder and passed back, or used to
 * refresh the highlighted sound.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import alarm.ui.ParcelableItem;

import java.util.HashMap;

/** 
 *选择声音 
 */
public class SelectTinkActivity extends FontScaleActivity {
	ListView listView;
	SoundListAdapter adapter;
	private int ip;
	private String naodian;
	private int bookId;
	
	private boolean createMode; //未传入ip时为true,否则是选声音
	private boolean hasBookWarnItem;
	private WarnItem bookWarnItem;
	
	private AidlTink service=null;
	private TinkServiceConnection connection=null;
	private boolean bound;
	/**被选中项*/
	private final ParcelableItem selectedTink=new ParcelableItem();
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, ParcelableItem> tinks=new HashMap<Integer, ParcelableItem>();
	
	/**
	 * Only a component whose short class name ends in "AlarmService" is accepted; for it the stub
	 * is wrapped and the list is loaded.
	 */
	private class TinkServiceConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if(name.getShortClassName().endsWith("AlarmService")) {
				service=AidlTink.Stub.asInterface(binder);
				if(BootScreenActivity.debug){
					Log.w("计米器闹钟",getClass().getName()+"AIDL_ stu="+service.getClass());
				}
				loadTinks();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if(BootScreenActivity.debug){Log.w("计米器闹钟",getClass().getName()+" onServiceDisconnected()"+"删除stub对象");}
			// bound stays true here, so onDestroy still unbinds, and a reconnect replaces the stub
			// through onServiceConnected.
			service=null;
		}
	}
	
	private void bindAlarmService(){
		// bound comes from bindService's return value, so a failed bind leaves it false and
		// onDestroy skips unbinding.
		if(bound) return;
		if(connection==null) connection=new TinkServiceConnection();
		Intent intent=new Intent(this, AlarmService.class);
		intent.setAction("MHb_Tink");
		bound=bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if(BootScreenActivity.debug){Log.w("计米器闹钟",getClass().getName()+" bindService(,,)"+"绑定服务");}
	}
	
	private void loadTinks(){//从服务中取出数据,放在哈希表中
		HashMap map=null;
		try {
			map=(HashMap)service.getTinkMap();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// When the remote call fails the map stays null, and the method returns before tinks or
		// the adapter is touched, so the list stays empty.
		if(map==null) return;
		tinks.clear();
		tinks.putAll(TinkMapHelper.toItemMap(map));
		if(!createMode){//选声音
			ParcelableItem item = null;
			try {
				// A sound carried in the passed-in book reminder takes precedence over the
				// service's record for ip and naodian.
				if(hasBookWarnItem){
					item=bookWarnItem.sound;
				}else{
					item=service.getTinkInfo(ip,naodian);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Only the value is copied, because selectedTink is the same object the adapter holds,
			// so later changes plus notifyDataSetChanged move the highlight.
			if(item!=null) selectedTink.value= item.value;
		}
		
		adapter=new SoundListAdapter(this, R.layout.tink_name, tinks, selectedTink);
		listView.setAdapter(adapter);
	}

	private void setupViews()
	{
		Intent intent=getIntent();
		// An ip of -1, which is also the result when the extra is absent, selects create mode; the
		// other extras are read only when an ip is given.
		ip=intent.getIntExtra("ip", -1);
		if(ip==-1){
			createMode=true;
		}else{
			naodian=intent.getStringExtra("naodian");
			// Android 13 and later use the typed getParcelableExtra overload; older releases use
			// the untyped one.
			bookWarnItem=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("bookWarnItem",WarnItem.class) : intent.getParcelableExtra("bookWarnItem");
			bookId=intent.getIntExtra("bookId", -1);
			hasBookWarnItem= bookWarnItem!=null;
		}
		TextView tinksPrompt= findViewById(R.id.tinksTextView1);
		tinksPrompt.setText("声音如下：");
		listView= findViewById(R.id.tinksListView1);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(!createMode){//选声音
					Intent auditionIntent=new Intent(SelectTinkActivity.this, AuditionActivity.class);
					auditionIntent.putExtra("ip", ip);
					if(hasBookWarnItem){
						auditionIntent.putExtra("bookWarnItem", bookWarnItem);
					}else{
						auditionIntent.putExtra("naodian", naodian);
					}
					// The tapped list position is sent as "tink".
					auditionIntent.putExtra("tink", position);
					startActivityForResult(auditionIntent, 0);//适用位置 AuditionActivity
				}else{//新建-删除
					try {
						// Deletion is by list position. Afterwards the map is reloaded into the
						// same tinks instance, so the existing adapter only needs redrawing.
						service.deleteTink(position);
						tinks.clear();
						tinks.putAll(TinkMapHelper.toItemMap(service.getTinkMap()));
						adapter.notifyDataSetChanged();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		if(createMode){
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter is taken from the list itself, and the item it returns for that
					// position is passed whole to the rename screen.
					SoundListAdapter adapter=(SoundListAdapter)parent.getAdapter();
					ParcelableItem selectedItem=(ParcelableItem)adapter.getItem(position);
					Intent renameIntent=new Intent(SelectTinkActivity.this, TinkRenameActivity.class);
					renameIntent.putExtra("tink", selectedItem);
					startActivityForResult(renameIntent, 1);//适用位置 TinkRenameActivity
					// Consumed: with no context menu here, an unconsumed long press is followed by
					// a click on release, which would delete the sound being renamed.
					return true;
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Results that carry no intent are ignored in both modes.
		if(data==null) return;
		if(BootScreenActivity.debug){Log.w("声音",getClass().getSimpleName()+".onActivityResult()");}
		if(createMode){//update
			HashMap map=null;
			try {
				map=(HashMap)service.getTinkMap();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(map==null) return;
			tinks.clear();
			tinks.putAll(TinkMapHelper.toItemMap(map));
			adapter.notifyDataSetChanged();
		}else{//another mode, applyTinkConfig()
			// Result code 1 means a reminder was chosen. It is applied through the service with ip
			// halved (ip 7 gives 3), then the same intent, retargeted at SetBookWarnActivity, is
			// returned with code 2118 and this screen closes.
			if(resultCode==1){
				bookWarnItem=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU ? data.getParcelableExtra("bookWarnItem",WarnItem.class) : data.getParcelableExtra("bookWarnItem");
				try {
					service.applyTinkConfig(ip/2, bookId, bookWarnItem);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				data.setClass(this, SetBookWarnActivity.class);
				setResult(2118,data);
				finish();
			}else{
				ParcelableItem item=null;
				try {
					item=service.getTinkInfo(ip, naodian);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Any other result re-reads the current sound from the service; -1 is stored when
				// the service returns none.
				selectedTink.value=(item!=null) ? item.value : -1;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tinks);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Binding is asynchronous, so onServiceConnected runs after onCreate returns, by which
		// time setupViews has assigned listView for loadTinks.
		bindAlarmService();
		setupViews();
	}
	
	@Override
	protected void onDestroy() {
		if(BootScreenActivity.debug){Log.w("声音",getClass().getName()+".onDestroy()");}
		// Unbinding happens only when bindService succeeded, and the flag is reset so it cannot be
		// repeated.
		super.onDestroy();
		if(bound){
			unbindService(connection);
			bound=false;
		}
	}
}
