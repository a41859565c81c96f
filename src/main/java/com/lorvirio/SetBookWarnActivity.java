/*
 * Edits the reminder list for one book. It reads the book and ids from the launching intent and
 * binds to ForecastService. Once bound, and once the service queue is idle, it opens an
 * AlarmServiceConnector whose message 4659 loads the stored warn items and attaches both the flat
 * list and the expandable book list to them. Menus and child screens change items in place, and
 * onActivityResult applies their results; typed reminder text is parsed into new items and sent to
 * the service as a ForecastRequest. Service callbacks are filtered on warnSeed and merge returned
 * items by label.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SetBookWarnActivity extends FontScaleActivity implements ForecastService.ResultListener
{
	public SetBookWarnActivity(){}
	
	WarnAdapter warnAdapter;
	WarnExpandableAdapter expandableAdapter;
	
	/**
	 * Item the context menu acts on. A long press on the flat list or a selection reported by the
	 * expandable adapter sets it; the menu handlers and the note and sound results in
	 * onActivityResult read it.
	 */
	WarnItem selectedItem;
	/**
	 * Equals 43 in decimal, so the global-edit input screen started with this code comes back
	 * through the case 43 branch of onActivityResult.
	 */
	public final int requestCode=0x2b;
	
	ProgressBar progressBar;
	String tag="预测";
	
	ArrayList<WarnItem> warnItems;	//提醒的距离和后期说明等
	List<Item> bookList;	//书的数据
	int itemId;
	int bookId;
	/**
	 * Backing list handed to WarnAdapter. refreshVisibleItems refills this same instance from
	 * warnItems with only the labeled entries, so the adapter sees the change after
	 * notifyDataSetChanged.
	 */
	List<WarnItem> visibleItems=new ArrayList<WarnItem>();
	private ForecastService forecastService=null;
	ServiceConnection serviceConnection=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Local binding: the binder is cast to the service's LocalBinder, and this activity
			// becomes the service's listener so onForecastResults and onCalculated reach it.
			serviceBinder=(ForecastService.LocalBinder)binder;
			forecastService=serviceBinder.getService();
			forecastService.setListener(SetBookWarnActivity.this);
			connected=true;
			// serviceHandler exists only when a global-edit result arrived before any bind had
			// succeeded. Message 1 makes it enqueue that text request now that forecastService is
			// set.
			if(serviceHandler!=null){
				serviceHandler.sendEmptyMessage(1);
			}
			startForecast();
		}

		private void startForecast(){
			// Reacts only to message 4659 from the connector. It fetches the stored items for this
			// book, using an empty list when the result is null, and builds both adapters over
			// them.
			Handler connectorHandler=new Handler(new Handler.Callback(){

				@Override
				public boolean handleMessage(Message msg) {
					if(msg.what==4659) {
						try {
							warnItems = (ArrayList<WarnItem>) remote.service.getWarnItems(itemId / 2, bookId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if(warnItems==null){
							warnItems=new ArrayList<WarnItem>();
						}
						refreshVisibleItems(warnItems);
						warnAdapter = new WarnAdapter(SetBookWarnActivity.this, R.layout.warn_item_layout, visibleItems);
						ListView warnListView = findViewById(R.id.setBookWarn_listView1);
						warnListView.setAdapter(warnAdapter);
						registerForContextMenu(warnListView);
						// A long press only records the pressed item; returning false lets the
						// press go on to open the context menu registered above.
						warnListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
								WarnAdapter warnAdapter = (WarnAdapter) parent.getAdapter();
								selectedItem = warnAdapter.getItem(position);
								return false;
							}
						});
						// Changes made inside a row of the flat list are echoed to the expandable
						// list so both views stay in step.
						warnAdapter.setListener(new WarnAdapter.ChangeCallback() {
							@Override
							public void onChanged() {
								expandableAdapter.notifyDataSetChanged();
							}
						});
						expandableAdapter = new WarnExpandableAdapter(SetBookWarnActivity.this, bookList, warnItems, itemId);
						ExpandableListView expandableListView = findViewById(R.id.setBookWarn_expandableListView1);
						expandableListView.setAdapter(expandableAdapter);
						// Tapping a child collapses its group; returning false leaves the event to
						// other handlers.
						expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
								expandableListView.collapseGroup(groupPosition);
								return false;
							}
						});
						expandableAdapter.setListener(new WarnExpandableAdapter.WarnSelectListener() {
							@Override
							public void onWarnSelected(WarnItem warnItem) {
								selectedItem=warnItem;
							}
						});
					}
					return false;
				}
			});

			// With an empty queue the connector opens at once. Otherwise the progress bar shows
			// and the connector opens only when the service reports idle, so stored items are read
			// after the queued work has run.
			if(forecastService.pendingRequests.isEmpty()) {
				remote = new AlarmServiceConnector(SetBookWarnActivity.this, connectorHandler);
			}else{
				progressBar.setVisibility(View.VISIBLE);
				forecasting=true;
				forecastService.setIdleListener(new ForecastService.IdleListener() {
					@Override
					public void onIdle() {
						// On the main thread, after the screen's onDestroy if it is closed.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The isDestroyed check keeps a closed screen from opening a
								// connector that onDestroy can no longer unbind.
								if(!isDestroyed()) remote=new AlarmServiceConnector(SetBookWarnActivity.this,connectorHandler);
							}
						});
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connected=false;
			serviceBinder=null;
			forecastService=null;

		}
	};
	/**
	 * Result of bindService; a false value lets the case 43 branch try binding again.
	 */
	private boolean bindRequested;
	boolean connected;
	ForecastService.LocalBinder serviceBinder;
	Handler serviceHandler;
	/**
	 * Random value 0, 1 or 2 attached to each ForecastRequest; callbacks that carry another seed
	 * are dropped.
	 */
	private int warnSeed;
	/**
	 * Set after the first request sent over an existing connection, so later requests pass false
	 * in that argument.
	 */
	private boolean warnSent;
	/**
	 * True while a forecast runs; it blocks the options menu and the item-5 toast.
	 */
	private boolean forecasting;

	private void loadIntentData() {
		Intent launchIntent = getIntent();
		// Both ids default to -1 when missing. The book extra must be present, because its items
		// are read without a null check.
		itemId=launchIntent.getIntExtra("id",-1);
		bookId=launchIntent.getIntExtra("bookId",-1);
		// API 33 added the typed getParcelableExtra; older releases use the untyped form.
		AlarmItem book=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?launchIntent.getParcelableExtra("book", AlarmItem.class)
				:launchIntent.getParcelableExtra("book");
		this.bookList = book.items;
		this.progressBar=findViewById(R.id.setBookWarn_progressBar);
		Intent intent=new Intent(this,ForecastService.class);
		// Binding starts here. The list is filled only after onServiceConnected, so it stays empty
		// until then.
		bindRequested=bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.set_book_warn_layout);
		loadIntentData();
	}

	AlarmServiceConnector remote;

	@Override
	protected void onDestroy(){
		// Teardown order: release the connector, then detach the listener so no late callback
		// reaches this screen, then unbind the service once. Nulling serviceConnection stops a
		// second pass from unbinding again.
		if(remote!=null){
			remote.unbind();
			remote=null;
		}
		if(this.forecastService!=null){
			this.forecastService.setListener(null);
		}
		if(bindRequested) {
			if(serviceConnection!=null){
				unbindService(serviceConnection);
				serviceConnection=null;
				serviceBinder=null;
				forecastService=null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// No data, or a Y/N extra set to false, means the child screen was dismissed without a
		// result; a missing Y/N counts as yes.
		if(data==null){
			return;
		}
		if(!data.getBooleanExtra("Y/N",true)){
			return;
		}
		String content=data.getStringExtra("result");
		// resultCode picks the kind of child screen. For 28, requestCode picks the edit: 15 is a
		// note from menu item 3, 55 a new distance item, and 43 the global text.
		switch(resultCode){
			case 28:
				switch(requestCode){
					case 15:
						if(selectedItem==null){
							return;
						}
						selectedItem.note=content;
						warnAdapter.notifyDataSetChanged();
						break;
					case 55:
						if(TextUtils.isEmpty(content)){
							return;
						}
						// The new item takes the group and child currently selected in the
						// expandable adapter; non-numeric text throws NumberFormatException here.
						double distance=Double.parseDouble(content);
						WarnItem item=new WarnItem(null,expandableAdapter.selectedGroup,expandableAdapter.selectedChild,distance,itemId);
						item.enabled=true;
						warnItems.add(item);
						break;
					case 43:
						// parseWarnText has already appended the accepted entries to warnItems; it
						// returns null only for null content.
						StringBuilder warnText=parseWarnText(content);
						if(warnText==null){
							return;
						}
						//更新UI
						refreshVisibleItems(warnItems);
						warnAdapter.notifyDataSetChanged();
						expandableAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.VISIBLE);
						forecasting=true;
						// Gives this request a fresh seed of 0, 1 or 2 so results from older
						// requests are ignored.
						warnSeed=(int)(Math.random()*3);
						// If no binding was ever obtained, bind again and let serviceHandler send
						// the request on connect through message 1. If the service is bound but
						// not yet connected, no request is sent.
						if(!bindRequested){
							bindRequested=bindService(new Intent(this,ForecastService.class),serviceConnection,Context.BIND_AUTO_CREATE);
							serviceHandler=new Handler(new Handler.Callback(){

								@Override
								public boolean handleMessage(Message msg) {
									if(msg.what==1){
										ForecastRequest request=new ForecastRequest(-1,itemId,bookId,warnText.toString(),null,0,true,true,warnSeed);
										forecastService.enqueue(request);
									}
									return false;
								}
							});
						}else{
							if(connected){
								// The seventh argument is true only for the first request over
								// this connection.
								ForecastRequest request=new ForecastRequest(-1,itemId,bookId,warnText.toString(),null,0,!warnSent,true,warnSeed);
								warnSent=true;
								forecastService.enqueue(request);
							}
						}
						return;
					default:
						return;
				}
				// Reached only by the note (15) and new-item (55) cases; 43 and unknown request
				// codes return earlier.
				expandableAdapter.notifyDataSetChanged();
				break;
			case 2118:
				// Only the sound field of the returned bookWarnItem is copied onto selectedItem;
				// its other fields stay as they were.
				if(selectedItem==null) {
					return;
				}
				WarnItem warnItem=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?data.getParcelableExtra("bookWarnItem",WarnItem.class)
						:data.getParcelableExtra("bookWarnItem");
				selectedItem.sound=warnItem.sound;
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed(){
		// Back returns the whole list, unlabeled entries included, with result 75 instead of
		// simply closing.
		Intent intent=new Intent(this,Command.class);
		intent.putExtra("bookId",bookId);
		intent.putParcelableArrayListExtra("list",warnItems);
		setResult(75,intent);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu,view,menuInfo);
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(R.menu.book_warn_contextitem,menu);
		WarnItem warnItem=selectedItem;
		if(warnItem==null){
			return;
		}
		// The title is the label, or the distance plus a unit when there is no label, followed by
		// __ and the note if one exists.
		String nameText=!TextUtils.isEmpty(warnItem.label)?warnItem.label:warnItem.distance+"米";
		String noteText=warnItem.note!=null?("__"+warnItem.note):"";
		menu.findItem(R.id.book_warn_menu_item_0).setTitle(nameText+noteText);
		menu.findItem(R.id.book_warn_menu_item_1).setChecked(warnItem.enabled);
		menu.findItem(R.id.book_warn_menu_item_2).setChecked(warnItem.important);
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onContextItemSelected(MenuItem menuItem){
		WarnItem warnItem=selectedItem;
		if(warnItem==null){
			return false;
		}
		boolean checked;
		Intent intent;
		switch(menuItem.getItemId()){
			case R.id.book_warn_menu_item_1:
				checked=!warnItem.enabled;
				warnItem.enabled=checked;
				menuItem.setChecked(checked);
				warnAdapter.notifyDataSetChanged();
				expandableAdapter.notifyDataSetChanged();
				break;
			case R.id.book_warn_menu_item_2:
				checked=!warnItem.important;
				warnItem.important=checked;
				menuItem.setChecked(checked);
				warnAdapter.notifyDataSetChanged();
				expandableAdapter.notifyDataSetChanged();
				break;
			case R.id.book_warn_menu_item_3:
				intent=new Intent(this,InputActivity.class);
				intent.putExtra("data",warnItem.note);
				startActivityForResult(intent,15);
				break;
			case R.id.book_warn_menu_item_4:
				intent=new Intent(this, SelectTinkActivity.class);
				intent.putExtra("ip",itemId);
				intent.putExtra("bookId",bookId);
				intent.putExtra("bookWarnItem",warnItem);
				startActivityForResult(intent,0);
				break;
			case R.id.book_warn_menu_item_5:
				// Item 5 needs a connected service. Any queued request turns on the progress
				// state, which suppresses the toast.
				if(forecastService==null){
					return false;
				}
				if(!forecastService.pendingRequests.isEmpty()){
					progressBar.setVisibility(View.VISIBLE);
					forecasting=true;
				}
				if(!forecasting) {
					String labelText = "提醒:" + warnItem.label;
					// Position text appears only when childIndex is above 0, with the group shown
					// 1-based: groupIndex 0, childIndex 2 and distance 50 print group 1, item 2,
					// 50.0 and the unit.
					String indexText = warnItem.childIndex > 0 ? "\n第" + (warnItem.groupIndex + 1) + "项的第" + warnItem.childIndex + "件\n" + warnItem.distance + "米" : "";
					Toast.makeText(this, labelText + indexText, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
		// Every branch returns false, so the event also reaches other handlers.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0,1,0,"全局编辑");
		menu.add(0,2,0,"删除不用的");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		// Both actions are ignored while a forecast runs.
		if(!forecasting){
			List<Integer> indexToRemove;
			switch(menuItem.getItemId()){
				case 1:
					Intent intent=new Intent();
					intent.setClass(this, InputActivity.class);
					// Sample entry shown in the input screen, written in the grammar that
					// parseWarnText accepts.
					intent.putExtra("string_data","示例:-100/-80kg/-20kg-70m");
					intent.putExtra("int_data",-1);
					intent.putExtra("editbookwarm",true);
					startActivityForResult(intent,requestCode);
					break;
				case 2:
					indexToRemove=new ArrayList<>();
					// collect indices from the end so removal keeps the remaining indices valid
					for(int i=warnItems.size()-1;i>=0;i--){
						WarnItem warnItem=warnItems.get(i);
						if(!warnItem.enabled){
							indexToRemove.add(i);
						}
					}
					// The int loop variable selects remove(int), which removes by position. For
					// example, disabled entries at 1 and 3 give [3, 1], and removing 3 first
					// leaves index 1 in place.
					for(int i:indexToRemove){
						warnItems.remove(i);
					}
					//刷新
					refreshVisibleItems(warnItems);
					warnAdapter.notifyDataSetChanged();
					expandableAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Splits the text on runs of slashes and keeps only segments that start with -. Each accepted
	 * segment becomes a new WarnItem in warnItems and is echoed to the returned builder with a
	 * trailing slash. Example: -100/-80kg/-20kg-70m gives -100 as a plain number and -80kg through
	 * the kg branch. In -20kg-70m, the m branch finds that -20kg-70 fails as a number, but both
	 * halves around kg parse. The result is -100/-80kg/-20kg-70m/.
	 */
	private StringBuilder parseWarnText(String content) {
		StringBuilder sb;
		boolean ok;
		String warnText;
		if (content == null) {
			return null;
		}
		sb = new StringBuilder();
		String[] split = content.split("/+");
		ok = false;
		for (String s : split) {
			String tmp = s.trim();
			if (tmp.startsWith("-")) {
				// Suffix order matters: m is tested before M, s, S and kg.
				if (tmp.endsWith("m")) {
					warnText = tmp.split("m")[0];
					try {
						Double.parseDouble(warnText);
						ok = true;
					} catch (Exception e) {
						String[] strings = warnText.split("kg");
						try {
							if (strings[0] != null) {
								Double.parseDouble(strings[0]);
								ok = true;
							}
							if (strings[1] != null) {
								Double.parseDouble(strings[1]);
								ok = true;
							}
						} catch (Exception e1) {
							ok = false;
						}

					}
					if (ok) {
						sb.append(tmp).append("/");
						warnItems.add(new WarnItem(tmp, false, false));
					}
				} else if (!tmp.endsWith("M")) {
					// Both s and S store the number followed by a lowercase s. Only S passes true
					// as the last WarnItem argument, as M does below, where the unit is dropped.
					if (tmp.endsWith("s")) {
						warnText = tmp.split("s")[0];
						try {
							Double.parseDouble(warnText);
							ok = true;
						} catch (Exception e) {
							ok = false;
						}
						if (ok) {
							sb.append(warnText).append("s/");
							warnItems.add(new WarnItem(warnText + "s", false, false));
						}
					} else if (tmp.endsWith("S")) {
						warnText = tmp.split("S")[0];
						try {
							Double.parseDouble(warnText);
							ok = true;
						} catch (Exception e) {
							ok = false;
						}
						if (ok) {
							sb.append(warnText).append("s/");
							warnItems.add(new WarnItem(warnText + "s", false, true));
						}
					} else if (tmp.endsWith("kg")) {
						warnText = tmp.split("kg")[0];
						try {
							Double.parseDouble(warnText);
							ok = true;
						} catch (Exception e) {
							ok = false;
						}
						if (ok) {
							sb.append(tmp).append("/");
							warnItems.add(new WarnItem(tmp, false, false));
						}
					} else {
						//添加提醒
						try {
							Double.parseDouble(tmp);
							ok = true;
						} catch (Exception e) {
							ok = false;
						}
						if (ok) {
							sb.append(tmp).append("/");
							warnItems.add(new WarnItem(tmp, false, false));
						}
					}
				} else {
					warnText = tmp.split("M")[0];
					try {
						Double.parseDouble(warnText);
						ok = true;
					} catch (Exception e) {
						ok = false;
					}
					if (ok) {
						sb.append(warnText).append("/");
						warnItems.add(new WarnItem(warnText, false, true));
					}
				}
			}
		}
		return sb;
	}

	/**
	 * Entries without a label stay in warnItems but are hidden from the flat list.
	 */
	private void refreshVisibleItems(ArrayList<WarnItem> warnItems) {
		visibleItems.clear();
		for (WarnItem item :
				warnItems) {
			if(TextUtils.isEmpty(item.label)){
				continue;
			}
			visibleItems.add(item);
		}
	}

	@Override
	public void onForecastResults(List<WarnItem> results, int seed) {
		// Results from a request with another seed are dropped.
		if(seed!=warnSeed){
			return;
		}
		Log.d(tag,getClass().getSimpleName()+"-->onWarnResult "+results);
		for (WarnItem warnItem :
				results) {
			if(TextUtils.isEmpty(warnItem.label)){
				continue;
			}
			// For each labeled result, every existing entry with the same label is removed, and
			// i-- rechecks the shifted slot. All results are then appended. For example, existing
			// labels A, B, A plus a result A leave B and the new A.
			for (int i = 0; i < warnItems.size(); i++) {
				if (warnItem.label.equals(warnItems.get(i).label)){
					warnItems.remove(i--);
				}
			}
		}
		this.warnItems.addAll(results);
		refreshVisibleItems(this.warnItems);
		warnAdapter.notifyDataSetChanged();
		expandableAdapter.notifyDataSetChanged();
	}
	@Override
	public void onStationsReady(List<AlarmItem> stations, int seed) {

	}
	@Override
	public void onForecasted(boolean result,int seed){
		Log.d(tag,getClass().getSimpleName()+"-->onForecastOutcome "+"预测"+result);
	}

	@Override
	public void onCalculated(boolean success, int seed) {
		// Skips only when the seed differs and work is still queued; a foreign seed with an empty
		// queue still hides the progress bar.
		if(seed!=warnSeed&&!forecastService.pendingRequests.isEmpty()){
			return;
		}
		Log.d(tag,getClass().getSimpleName()+"-->onCompleteWarn "+"计算"+success);
		this.progressBar.setVisibility(View.GONE);
		forecasting=false;
	}
}
