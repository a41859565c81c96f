/*
 * Lists the weight, length and girth records that a remote service keeps for the timer id passed
 * in the launching intent, and lets the user edit, delete, insert, clear and total them. The
 * AlarmServiceConnector is built in onCreate, and its handler reloads the list when the service
 * posts a change message. A long press on a row sets selectedIndex, and the context menu then uses
 * it to edit, delete or open the panel for an insert. The panel's button saves either an insert or
 * an in-place edit, depending on adding. Each change updates records and the remote copy at the
 * same index; a RemoteException is only printed, so the local change still happens.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the records kept by the remote record service for this.timer. Every change goes both to the
 * local list and through client.service, using the same index on both sides.
 */
public class Record extends FontScaleActivity implements ConfirmDialogFragment.ConfirmListener {
	RecordAdapter adapter;
	/**
	 * Position in records of the last long-pressed row, found with indexOf on the adapter's item.
	 * It starts at 0, so an insert or edit before any long press targets the first slot; indexOf
	 * gives -1 when the item is absent.
	 */
	int selectedIndex;
	boolean selectable = true;
	LinearLayout editPanel;
	EditText weightInput;
	EditText lengthInput;
	EditText girthInput;
	ListView listView;
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	List<RecordItem> records = new ArrayList<>();
	AlarmServiceConnector client;
	private int timer;
	/**
	 * True when the panel was opened to insert, false when it was opened to edit an existing
	 * record; the panel's button reads it to choose its branch.
	 */
	private boolean adding;
	/**
	 * Serves as both the dialog text and the switch key in onConfirmed; it can be a case label
	 * only because it is a compile-time constant.
	 */
	final String clearConfirmText = "确定清空吗？";
	
	/**
	 * Opens the empty panel in insert mode; the new record is placed at selectedIndex when the
	 * panel's button is pressed.
	 */
	private void showEditPanel(){
		this.adding = true;
		editPanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the entry from the service first, then from the local list and the adapter; the
	 * local removal runs even if the remote call throws.
	 */
	private void deleteRecord(int index){
		try{
			this.client.service.removeRecord(this.timer, index);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		this.records.remove(index);
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the inputs from the record at index and opens the panel in edit mode, so the button
	 * overwrites that same record. Girth is shown with formatNumber, while weight and length use
	 * toInputText.
	 */
	private void editRecord(int index){
		this.adding = false;
		RecordItem item = this.records.get(index);
		this.weightInput.setText(EditItem.toInputText(item.weight));
		this.lengthInput.setText(EditItem.toInputText(item.length));
		this.girthInput.setText(EditItem.formatNumber(item.girth));
		this.editPanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Replaces the local list with the service's current records for timer. If the call throws,
	 * read stays null and the list ends up empty.
	 */
	private void reloadRecords(){
		List<RecordItem> read = null;
		try{
			read=this.client.service.getRecords(this.timer);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		//刷新必然是用Adapter, Adapter使用的是records,因此不能改变this.records的引用.
		if(!this.records.isEmpty()) this.records.clear();
		if(read!=null) this.records.addAll(read);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// A value of -1 means the "ip" extra was absent.
		this.timer = this.getIntent().getIntExtra("ip", -1);
		if(this.timer==-1){
			this.finish();
		}
		this.setContentView(R.layout.recordlayout);
		this.editPanel = findViewById(R.id.recordLinearLayout);
		this.listView = findViewById(R.id.recordListView);
		this.adapter = new RecordAdapter(this, R.layout.item3, this.records, this.selectable);
		this.listView.setAdapter(this.adapter);
		registerForContextMenu(this.listView);
		// Returning false leaves the long press unconsumed, so the context menu registered above
		// still opens, after selectedIndex has been set here.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					RecordAdapter ptrAdapter = (RecordAdapter)parent.getAdapter();
					//position不可直接赋给this.selectedIndex
					Record.this.selectedIndex = Record.this.records.indexOf(ptrAdapter.getItem(position));
					return false;
				}


		});
		this.weightInput = findViewById(R.id.recordEditText1);
		this.lengthInput = findViewById(R.id.recordEditText2);
		this.girthInput = findViewById(R.id.recordEditText3);
		Button button=findViewById(R.id.recordButton1);
		button.setOnClickListener(new View.OnClickListener(){
            
			@Override
			public void onClick(View p1){
				// Spaces are removed first. An empty string or a lone "." leaves that field at
				// RecordItem's default instead of being parsed, because Double.parseDouble(".")
				// throws.
				String tW = DurationParser.removeSpaces(Record.this.weightInput.getText().toString());
				String tL = DurationParser.removeSpaces(Record.this.lengthInput.getText().toString());
				String tG = DurationParser.removeSpaces(Record.this.girthInput.getText().toString());
				RecordItem item = new RecordItem();
				if(tW==null||tW.equals("")||tW.equals(".")){
				}else {
					item.weight = Double.parseDouble(tW);
				}
				if(tL==null||tL.equals("")||tL.equals(".")){
				}else {
					item.length = Double.parseDouble(tL);
				}
				if(tG==null||tG.equals("")||tG.equals(".")){
				}else {
					item.girth = Double.parseDouble(tG);
				}
				// Both lists insert at the same index, shifting later rows down. Example: with 3
				// records and selectedIndex 1, item becomes index 1 and the old rows 1 and 2 move
				// to 2 and 3.
				if(Record.this.adding){
					//顺带更新列表...
					Record.this.records.add(Record.this.selectedIndex,item);
					try{
						Record.this.client.service.insertRecord(Record.this.timer, Record.this.selectedIndex, item);
					}catch(RemoteException e){
						e.printStackTrace();
					}
				}else {
					// stored is changed in place so the adapter shows the new values. The remote
					// copy is replaced by removing and then inserting at the same index.
					RecordItem stored = Record.this.records.get(Record.this.selectedIndex);
					stored.girth = item.girth;
					stored.weight = item.weight;
					stored.length = item.length;
					try{
						Record.this.client.service.removeRecord(Record.this.timer, Record.this.selectedIndex);
						Record.this.client.service.insertRecord(Record.this.timer, Record.this.selectedIndex, stored);
					}catch(RemoteException e){
						e.printStackTrace();
					}
				}
				// One notify covers both branches; the inputs are then cleared and the panel
				// hidden, ready for the next use.
				Record.this.adapter.notifyDataSetChanged();

				Record.this.weightInput.setText("");
				Record.this.lengthInput.setText("");
				Record.this.girthInput.setText("");
				Record.this.editPanel.setVisibility(View.GONE);
			}
		});
		
		//connect service
		this.initClient();

	}
	
	
	protected void initClient(){
		// The callback reloads the list only for that single what value and ignores every other
		// message.
		Handler h = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg){
				//记录变化的通知
				if(msg.what==4659) Record.this.reloadRecords();
				return false;
			}
		});
		this.client = new AlarmServiceConnector(this,h);
	}
	
	/**
	 * Removes any dialog still held under "dialogFragment" in the same transaction that shows the
	 * new one, so only one confirm dialog exists at a time.
	 */
	public void showConfirmDialog(String dialogTag){
		FragmentManager fM = getSupportFragmentManager();
		FragmentTransaction fT = fM.beginTransaction();
		Fragment fragment= fM.findFragmentByTag("dialogFragment");
		if(fragment!=null){
			fT.remove(fragment);
		}
		ConfirmDialogFragment dialog= ConfirmDialogFragment.newInstance(dialogTag);
		dialog.show(fT, "dialogFragment");
	}

	@Override
	public void onConfirmed(String message,boolean confirmation){
		switch(message){
			case clearConfirmText:
				if(!confirmation) return;
				try{
					this.client.service.clearRecords(this.timer);
				}catch(RemoteException e){
					e.printStackTrace();
				}
				this.records.clear();
				this.adapter.notifyDataSetChanged();
				break;
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo){
		switch(v.getId()){
			case R.id.recordListView:
				// Adds no items when indexOf found no match. Ids 1 to 3 are handled in
				// onContextItemSelected.
				if(this.selectedIndex<0) return;
				menu.add(0, 1, 0, "修改");
				menu.add(0, 2, 0, "删除");
				menu.add(0, 3, 0, "之下方插入");
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		switch(item.getItemId()){
			case 1:
				editRecord(this.selectedIndex);
				break;
			case 2:
				deleteRecord(this.selectedIndex);
				break;
			case 3:
				showEditPanel();
				break;
		}
		return false;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Ids 11 to 13 are handled in onOptionsItemSelected.
		menu.addSubMenu(0, 11, 0, "刷新").setIcon(R.drawable.update);
		menu.addSubMenu(0, 12, 0, "清空").setIcon(R.drawable.clear);
		menu.addSubMenu(0, 13, 0, "累积").setIcon(R.drawable.calculator2);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		// Unbinds the connector once and nulls it, so a second onDestroy path does nothing.
		if(this.client!=null){
			this.client.unbind();
			this.client=null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case 11:
				this.reloadRecords();
				break;
			case 12:
				// Skips the prompt when there is nothing to clear.
				if(this.records.isEmpty()) break;
				this.showConfirmDialog(this.clearConfirmText);
				break;
			case 13:
				//求重量累计,长度累计,计米长度累计
				double totalWeight=0,totalLength=0,totalMetres=0;
				for(RecordItem record : this.records){
					totalWeight += record.weight;
					totalLength += record.length;
					totalMetres += record.girth;
				}
				String s = "累积\n重量:" + EditItem.formatNumber(totalWeight) + "千克\n长度:" + EditItem.formatNumber(totalLength) +
					"米\n计米长度:" + EditItem.formatNumber(totalMetres) + "米";
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	
}
