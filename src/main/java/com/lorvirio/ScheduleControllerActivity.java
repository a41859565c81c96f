/*
 * Shows alarm task books from an AIDL service as an expandable list, one group per book, filtered
 * by a category spinner. onCreate builds the views and then binds through AlarmServiceConnector;
 * handler message 4659 makes reloadData fetch the books and rebuild the category list,
 * visibleIndices and both adapters. A long press stores a [group, child] pair in
 * longPressPosition, which the context menu, the confirmation dialogs and returning results all
 * read later. Edits go out with request code 46 and come back through handleActivityResult, which
 * applies each change to the service and mirrors it into the local books list. Launched with a
 * "menu" extra, the screen also adds books to that menu and reports the menu id and a changed flag
 * when Back is pressed.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * ScheduleControllerActivity 日程控制活页
 */
public class ScheduleControllerActivity extends FontScaleActivity implements ConfirmDialogFragment.ConfirmListener
{
	/**
	 * Sets up state and listeners only; books, listedBookIds and itemAdapter stay unset until
	 * reloadData runs after the service connects.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews()
	{
		//选定任务书
		selection = new IntPair();
		//选定种类
		selectedCategory = "";
		//当前任务书索引号,从Intent extra获得
		bookPosition = -1;
		//初始化任务书所属种类列表
		categoryList = new CategoryList();
		// Maps each visible group position to an index in books, so group 1 with visibleIndices
		// [0,4,5] means books.get(4).
		visibleIndices = new ArrayList<Integer>();//创建对象

		Intent intent = getIntent();
		// A non-null "menu" extra switches on menu mode, and menuTag is then also used as a
		// category string by filterBooks and CategoryList.
		menuTag = intent.getStringExtra("menu");
		//种类
		if( null != menuTag )
		{
			fromMenu = true;
			menuValue = intent.getIntExtra("menu_int", 0);
			bookPosition = intent.getIntExtra("position_booksList", -1);
		}

		//种类选择spinner
		categorySpinner = findViewById(R.id.booksSpinner1);
		//增添按钮
		addButton = findViewById(R.id.booksButton1);
		//展开列表
		bookList = findViewById(R.id.booksExpandableListView1);
		registerForContextMenu(bookList);

		//任务书种类选择
		this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			//设置种类选择监听器
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// The spinner entry's text is the category; the empty entry stands for all books.
				selectedCategory = adapterView.getItemAtPosition(i).toString();
				filterBooks();
				//展开列表适配刷新
				itemAdapter.refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		//增添任务书
		this.addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Every current book's id goes out as bookIds, and a new book comes back with
				// result code 79 under the shared request code 46.
				Intent intent = new Intent(ScheduleControllerActivity.this, CreatBookTypeActivity.class);
				intent.setAction("ScheduleControllerActivity.ACTION");//只适用于接收参数
				//传递int[]型参数
				int[] ids = new int[books.size()];
				int i = 0;
				for (AlarmItem book : books)
				{
					ids[i] = book.id;//获得已有的任务书id,传递给创建新任务书
					i++;
				}
				intent.putExtra("bookIds", ids);
				startActivityForResult(intent, 46);
			}
		});

		bookList.setOnItemLongClickListener(new ExpandableListView.OnItemLongClickListener()
		{
			/**
			 * 将受长按的项目展开列表position坐标转换成任务书二维坐标,放在longPressPosition成员变量中
			 * 任务书二维坐标,longPressPosition[0]是任务书索引号,longPressPosition[1]是item索引号
			 * 若item索引号==-1,则表明点选任务书
			 * @param view  the ExpandableListView
			 * @param listAdapter   the ExpandableListAdapter
			 * @param position  the ExpandableListView position
			 * @return  the [group, child] pair, or null
			 */
			private int[] resolvePosition(ExpandableListView view, ExpandableListAdapter listAdapter,
										  int position)
			{

				// Walks the flat list: each group header takes one position, and an expanded
				// group's children take one each. With group 0 expanded to 3 children, position 0
				// gives [0,-1], position 2 gives [0,1], position 3 gives [0,2] and position 4
				// gives [1,-1].
				int indexes[] = new int[2];
				int p = 0;

				for (int i = 0; i < listAdapter.getGroupCount(); i++)
				{
					if (p == position)
					{
						indexes[0] = i;
						indexes[1] = -1;
						return indexes;
					}
					p++;

					if (view.isGroupExpanded(i))
					{
						for (int j = 0; j < listAdapter.getChildrenCount(i); j++)
						{
							// Child 0 is never returned, so position 1 in the example above only
							// advances p and ends in null.
							if ((p == position) && (j != 0))
							{
								indexes[0] = i;
								indexes[1] = j;
								return indexes;
							}
							else
								p++;
						}
					}
				}
				// Reached when the position lies past the last counted row or falls on a first
				// child row.
				return null;
			}

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id)
			{
				ExpandableListView expandableListView = (ExpandableListView) parent;

				ExpandableListAdapter expandableListAdapter =
						expandableListView.getExpandableListAdapter();

				//将受长按的项目展开列表position坐标转换成任务书二维坐标,放在longPressPosition成员变量中
				longPressPosition = resolvePosition(expandableListView,
						expandableListAdapter, position);

				// Returning false leaves the event unconsumed, so the context menu registered on
				// this list still opens after longPressPosition is stored.
				return false;
			}
		});

		//在别的Activity调用时
		if( fromMenu )
		{
			//选择任务书加入待添加列表
			bookList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
			{
				@Override
				public void onGroupCollapse(int groupPosition)
				{
					// Collapsing a group in menu mode offers to add its book when that books index
					// is not already in listedBookIds; the index waits in pendingBookId until
					// onConfirmed.
					if (groupPosition >= visibleIndices.size())
						return;

					int id = visibleIndices.get(groupPosition);
					//如任务书不在列表里
					if( !listedBookIds.contains(id) )
					{
						pendingBookId =  id;
						showDialog( addBookPrompt );
					}
				}
			});
		}

		this.bookList.setOnTouchListener( null );
		//手势监视器
		gestureDetector = new GestureDetector( this, new GestureDetector.OnGestureListener()
				{
					@Override
					public boolean onDown(MotionEvent motionEvent)
					{
						//点击屏幕瞬间执行
						Log.i("触摸","onDown");
						return false;
					}

					@Override
					public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
					{
						//滑动屏幕快速松手之后监视器所执行的方法
						Log.i("触摸","v="+v+",v1="+v1);
						return false;
					}

					@Override
					public void onLongPress(MotionEvent motionEvent)
					{
						//长按屏幕时监视器所执行的方法
						Log.i("触摸","onLongPress");
					}

					@Override
					public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
					{
						//滑动屏幕时监视器所执行的方法
						Log.i("触摸","onScroll");
						return false;
					}

					@Override
					public void onShowPress(MotionEvent motionEvent)
					{
						//手指按住屏幕一段时间之后执行的方法
						Log.i("触摸","onShowPress");
					}

					@Override
					public boolean onSingleTapUp(MotionEvent motionEvent)
					{
						Log.i("触摸","onSingleTapUp");
						return false;
					}
				}
		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initViews looks up its views.
		setContentView(R.layout.main_batch);
		//初始化界面视图
		initViews();
		//初始化AIDL服务
		initService();
	}

	@Override
	protected void onDestroy()
	{
		if( serviceManager != null )
		{
			// Unbinding and clearing the reference stops later code from using a released
			// connection.
			serviceManager.unbind();
			serviceManager = null;
		}
		super.onDestroy();
	}

	protected void initService()
	{
		//构造Handler
		Handler handler = new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				switch( msg.what )
				{
					// Message 4659 from the connector triggers a full reload; the Handler runs on
					// the thread that created it, here the main thread.
					case 4659:
						//刷新
						reloadData();
						break;
					default:
						break;
				}
				return false;
			}
		});
		//生成AIDL服务管理类
		serviceManager = new AlarmServiceConnector(this, handler);
	}

	/**
	 * Reads serviceManager.service directly, so it is only called from the 4659 handlers or after
	 * a successful remote call.
	 */
	private void reloadData()
	{
		try
		{
			// On RemoteException the previous books and listedBookIds are kept and the lists are
			// not refreshed.
			books = serviceManager.service.getBooks();
			if( fromMenu )
				listedBookIds = serviceManager.service.getMenuBookIds( menuValue );
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return;
		}
		//刷新任务书种类列表
		categoryList.refresh();
		//过滤
		filterBooks();
		//spinner
		adapter = new ScheduleSpinnerAdapter(this, categoryList);
		categorySpinner.setAdapter(adapter);
		//展开列表,读取任务书中的item
		selection.setStart(bookPosition);
		// The adapter keeps the visibleIndices list object, so later in-place changes by
		// filterBooks show after refresh.
		itemAdapter = new GroupedAdapter(this, books, visibleIndices,
				false, selection, listedBookIds);
		bookList.setAdapter(itemAdapter);
	}

	/** 创建context menu
	 * @param menu	the menu
	 * @param view	the view
	 * @param contextMenuInfo	the menuInfo
	 */
	public void onCreateContextMenu(ContextMenu menu,
									View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{

		//展开列表上弹出menu
		if (view.getId() == R.id.booksExpandableListView1)
		{
			//menu项目"添加入列表"
			if( fromMenu && (longPressPosition != null) )
			{
				//longPressPosition[0]在任务书序号范围内,且任务书不在列表里
				if( longPressPosition[0]<visibleIndices.size()
						&& !listedBookIds.contains(visibleIndices.get(longPressPosition[0])) )
					menu.add(0, 0, 0, "任务书加入列表");
			}

			// Item ids 0, 1 and 2 are the cases matched in onContextItemSelected.
			menu.add(0, 1, 0, "修改");

			menu.add(0, 2, 0, "删除");
		}
	}

	//当前任务书位置
	int bookPosition;
	//modified
	boolean changed;
	//from menu
	boolean fromMenu;
	//当前种类
	String menuTag;
	//当前菜单组
	int menuValue;
	//当前写的组、item
	int[] longPressPosition = null;
	/**
	 * Books index picked by a group collapse, used when the add prompt is confirmed.
	 */
	int pendingBookId;
	/**
	 * @param positions   长按位置
	 */
	private void editSelected( int[] positions )
	{
		// Child j maps to item j-1: with visibleIndices [0,4,5], positions [2,3] edit item 2 of
		// book 5, and [2,-1] edit book 5 itself.
		if( positions == null )
			return;

		//如果context menu项目longPressPosition[0]不在任务书序号范围
		if( positions[0]>=visibleIndices.size() )
			return;

		//项目对应的真实的任务书索引号
		int bookId = visibleIndices.get( positions[0] );
		//-1是任务书标题
		int itemId = positions[1] - 1;

		if( positions[1] != -1 )
			editItem(bookId, itemId );
		else
			editBook( bookId );
	}

	/**
	 * 编辑任务书
	 * @param bookId   任务书索引号
	 */
	private void editBook(int bookId)
	{
		Intent intent = new Intent();
		intent.setAction("ScheduleControllerActivity");//只适用于接收参数
		// The book's index travels as book_at so the 78 result can put the edited copy back in the
		// same slot.
		intent.putExtra("book", (Parcelable) books.get(bookId));
		intent.putExtra("book_at", bookId);
		intent.setClass(ScheduleControllerActivity.this, CreatBookTypeActivity.class);
		startActivityForResult(intent, 46);
	}

	/**
	 * 修改item
	 * @param bookId   任务书索引号
	 * @param itemId   item索引号
	 */
	private void editItem( int bookId, int itemId )
	{
		Intent intent = new Intent();
		intent.setAction("ScheduleControllerActivity");//只适用于接收参数
		// The 1429 branch of handleActivityResult reads the edited Item back by this key and finds
		// its place through longPressPosition, not through this intent.
		intent.putExtra("Item", (Parcelable) books.get(bookId).items.get(itemId));
		intent.setClass(ScheduleControllerActivity.this, EditItem.class);
		startActivityForResult(intent, 46);
	}

	/**
	 * 查询item是否可以删除
	 * @param bookId   任务书索引号
	 * @param itemId   item索引号
	 * @return   item是否可以删除
	 */
	boolean canDeleteItem( int bookId, int itemId )
	{
		boolean inUse;
		try
		{
			// A failed remote call counts as not in use, so the deletion goes ahead.
			inUse = serviceManager.service.isItemInUse(bookId, itemId );
		} catch (RemoteException e)
		{
			e.printStackTrace();
			inUse = false;
		}
		return !inUse;
	}

	/**
	 * context menu选择项目:0加入列表、1编辑、2删除
	 * @param item  被选择对象
	 * @return  始终false
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Reads longPressPosition from the most recent long press; item 0 is only offered when
		// that pair is non-null.
		switch( item.getItemId() )
		{
			case 0:
				//如果context menu项目longPressPosition[0]不在任务书序号范围
				if( longPressPosition[0]>=visibleIndices.size()  )
					break;

				//任务书添加入列表
				addBookToList( visibleIndices.get( longPressPosition[0]) );
				break;
			case 1:
				//修改
				editSelected( longPressPosition );
				break;
			case 2:
				//提示确认删除
				confirmDelete( longPressPosition );
				break;
		}
		return false;

	}

	/** 提示确认删除
	 * @param positions   长按位置
	 */
	private void confirmDelete(int[] positions)
	{
		// The chosen prompt text is also the key onConfirmed switches on, so it must be one of the
		// constant prompts below.
		if(positions==null)
			return;
		String prompt;
		//如果-1表示删除任务书整本
		if( positions[1]==-1  )
		{
			Log.e("计米器闹钟", "是否删除任务书AlertDialog");
			prompt = deleteBookPrompt;
		}
		else//任务书item确认删除
		{
			Log.e("计米器闹钟", "是否删除子项目AlertDialog");
			prompt = confirmDeletePrompt;
		}

		showDialog( prompt );
	}

	/**
	 * 添加任务书到对应动作，菜单列表
	 * @param bookId 任务书id
	 */
	private void addBookToList( int bookId)
	{
		try
		{
			//该菜单尚无计划则新建
			if( serviceManager.service.getTimingPlan(menuValue) == null )
			{
				TimingPlan plan = new TimingPlan(menuValue);
				serviceManager.service.setTimingPlan(plan, menuValue);
			}
			serviceManager.service.addBookToMenu( menuValue, bookId );
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return;
		}
		// The local list and the changed flag are only updated after every remote call succeeded.
		listedBookIds.add( bookId );
		itemAdapter.refresh();
		changed = true;
	}

	/**
	 * 过滤由Spinner选择的种类
	 */
	void filterBooks()
	{
		//过滤出的任务书索引号
		List<Integer> tempBook = new ArrayList<>();
		//选择区条目="" 全选
		if( "".equals(selectedCategory) )
		{
			//添加全部任务书列表
			if( !fromMenu )
			{
				for( int i=0; i<books.size(); i++ )
					tempBook.add( i, i );
			}
			//添加这个动作菜单组内的任务书索引号
			else
			{
				for( int i=0; i<books.size(); i++ )
					//任务书属于这个菜单组
					if( menuTag.equals( books.get(i).category )
							//或者任务书属于缺省菜单组,组String ""
							|| "".equals(books.get(i).category) )
						//任务书索引号加入列表
						tempBook.add( tempBook.size(), i );
			}

		}
		//指定了一种种类
		else
		{
			//筛选任务书想要的种类
			for( int i=0; i<books.size(); i++ )
			{
				String category = books.get(i).category;
				// Books with a null category never match a chosen category.
				if( category != null )
					//书的种类匹配spinner选择种类,列表中加入这本书的索引号
					if( category.equals( selectedCategory ) )
						tempBook.add(tempBook.size(), i);
			}
		}
		//读取任务书索引号到visibleIndices
		visibleIndices.clear();
		visibleIndices.addAll( tempBook );
	}

	/**
	 * 弹出对话框Activity结果处理
	 * @param requestCode   请求码
	 * @param resultCode    结果码
	 * @param data  返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data is ignored entirely, including cancelled dialogs that return none.
		if ( data == null )
			return;

		// If the service reference is gone, the code unbinds, rebinds, and replays this result
		// once the new connection sends 4659, using the captured requestCode, resultCode and data.
		if( null != serviceManager && null != serviceManager.service )
			handleActivityResult( requestCode, resultCode, data );
		else
		{
			Log.e("计米器闹钟",getClass().getSimpleName()+"__onActivityResult()__"
					+"remoteService==null,AIDL已经消失");
			//重新注册AIDL,并修改Item
			if( serviceManager != null )
				serviceManager.unbind();
			//构造Handler
			Handler handler = new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					switch( msg.what )
					{
						case 4659:
							// Replays only when the service is set; otherwise it just warns, and a
							// later 4659 message would try again.
							if( null != serviceManager && null != serviceManager.service )
							{
								Toast.makeText(ScheduleControllerActivity.this,
										"重建aidl", Toast.LENGTH_SHORT).show();
								Log.i("计米器闹钟", "AIDL已经重建");
								//刷新
								reloadData();
								//修改Item
								handleActivityResult( requestCode, resultCode, data );
							}
							else
							{
								Log.w("计米器闹钟", "AIDL还未重建");
							}
							break;
						default:
							break;
					}
					return false;
				}
			});
			//生成AIDL服务管理类
			serviceManager = new AlarmServiceConnector(this, handler);
		}
	}

	private void handleActivityResult( int requestCode, int resultCode, Intent data)
	{
		switch( requestCode )
		{
			// Result 78 replaces an edited book, 79 appends a new one and 1429 replaces an item;
			// 78 and 79 fall through to the shared refresh at the end, while 1429 refreshes itself
			// and returns.
			case 46:
				switch( resultCode )
				{
					//编辑任务书
					case 78:
						//编辑的任务书在books中的位置
						int at = data.getIntExtra("book_at", -1);
						if (at == -1)
							return;
						//编辑完成的任务书
						AlarmItem book;
						try
						{
							// API 33 and later use the typed getParcelableExtra; older versions
							// use the untyped one.
							book = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? data.getParcelableExtra("AssignmentBook_data",AlarmItem.class):
							data.getParcelableExtra("AssignmentBook_data");
						} catch (Exception e)
						{
							if( MyApplication.loggingEnabled )
							{
								Log.e("计米器闹钟", getClass().getSimpleName() + ".onActivityResult()"
										+ "中date.getParcelableExtra异常)");
								Toast.makeText(ScheduleControllerActivity.this,
										"传递对象异常", Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(ScheduleControllerActivity.this,
										"传递对象异常", Toast.LENGTH_LONG).show();
							}
							return;
						}
						//是否远程aidl
						boolean isRemote = data.getBooleanExtra("isRemote", false);

						if(book == null)
							return;

						changed = true;

						// With isRemote set, the service calls are skipped and only the local list
						// is updated.
						if(!isRemote)
						{
							try
							{
								serviceManager.service.replaceBook( at, book );
								serviceManager.service.saveBooks();
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
								return;
							}
						}

						//list
						books.remove(at);
						books.add(at, book);

						break;
					//从CreatBookTypeActivity对话框创建新的任务书
					case 79:
						AlarmItem newBook;

						try
						{
							newBook = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? data.getParcelableExtra("AssignmentBook_data", AlarmItem.class):
									data.getParcelableExtra("AssignmentBook_data");
						} catch (Exception e)
						{
							if( MyApplication.loggingEnabled )
							{
								Log.e("计米器闹钟", getClass().getSimpleName() + ".onActivityResult()"
										+ "中date.getParcelableExtra异常)");
								Toast.makeText(ScheduleControllerActivity.this,
										"传递对象异常", Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(ScheduleControllerActivity.this,
										"传递对象异常", Toast.LENGTH_LONG).show();
							}
							return;
						}

						boolean remote = data.getBooleanExtra("isRemote", false);
						int pos = data.getIntExtra("book_at", -1);

						// A result with book_at set belongs to an edit, so it is not added as a
						// new book.
						if (newBook == null || pos != -1)
							return;

						if( !remote )
							try
							{
								serviceManager.service
										.addBook( newBook );
								serviceManager.service.saveBooks();
							}
							catch (RemoteException e)
							{
								// Unlike the 78 branch, a remote failure here is only logged and
								// the book is still appended locally.
								e.printStackTrace();
							}

						//list
						books.add(newBook);
						break;
					case 1429:
						if( longPressPosition == null
								|| longPressPosition[0] >= visibleIndices.size() )
							return;

						// The item's place comes from the long press that started the edit: child
						// j is item j-1 of the mapped book.
						int idx = visibleIndices.get( longPressPosition[0] );
						int itemPos = longPressPosition[1] - 1;
						//编辑完成的item
						Item item = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
								data.getParcelableExtra("Item", Item.class):
								data.getParcelableExtra("Item");
						if( item !=null )
						{
							try
							{
								//在remote list中替换了item
								serviceManager.service.replaceItem(idx, itemPos, item);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
							changed = true;
							//改变数据
							books.get(idx).items.remove(itemPos);
							books.get(idx).items.add(itemPos, item);

							filterBooks();
							itemAdapter.refresh();
							return;
						}
						return;
					default:
						return;
				}
				//刷新任务书种类列表
				categoryList.refresh();
				filterBooks();
				//spinner
				adapter.notifyDataSetChanged();
				//展开列表,更新
				itemAdapter.refresh();
				break;
		}
	}

	/** 创建选项菜单
	 * @param menu	the menu
	 * @return	true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//deleteAll
		menu.add(0, clearMenuId, 0, "清空");
		// The single entry uses clearMenuId, which onOptionsItemSelected checks.
		return true;
	}

	/** 按了菜单项
	 * @param item	菜单项
	 * @return	the result of the superclass method
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if( item.getItemId() == clearMenuId )
		{
			showDialog( clearAllPrompt );
		}
		return super.onOptionsItemSelected( item );
	}

	private final int clearMenuId = 1897;
	//初始任务书列表
	private List<AlarmItem> books;
	//已经在此组列表里面的任务书
	List<Integer> listedBookIds;
	//任务书种类
	String selectedCategory;
	//任务书选择区spinner
	Spinner categorySpinner;
	//增添任务书按钮
	Button addButton;
	//任务书种类列表
	CategoryList categoryList;
	//展开列表显示内容
	GroupedAdapter itemAdapter;
	//任务书种类spinner适配器
	BaseAdapter adapter;
	//展开列表
	ExpandableListView bookList;
	//选定书
	IntPair selection;

	List<Integer> visibleIndices;

	private AlarmServiceConnector serviceManager;
	//监听器
	GestureDetector gestureDetector;


	//加入List dialog提示语
	final String addBookPrompt = "您添加该任务书吗？";
	//确认删除提示语
	final String confirmDeletePrompt = "确定删除吗？";
	//删除任务书
	final String deleteBookPrompt = "确定删除它吗？";
	//删除所有
	final String clearAllPrompt	= "清空后不能恢复,\n确定清除全部任务书吗？";

	/**
	 * 任务书种类列表
	 */
	class CategoryList
	{
		/**列表合并，除去category String相同的Item
		 *
		 */
		void refresh()
		{
			//如果任务书类别列表为空
			if( categories.isEmpty() )
			{
				//添加个空的任务书类别
				categories.add("");
			}
			//全部任务书列表
			if( !fromMenu)
			{
				//列表合并，除去category String相同的Item
				for( AlarmItem b : books )
				{
					// Entries are only ever added, never removed, so a category whose last book
					// was deleted stays in the spinner. The first entry is always "" for all
					// books; in menu mode only menuTag is added.
					if( categories.indexOf(b.category) == -1 )
						categories.add(b.category);
				}
			}
			else if( categories.indexOf(menuTag) == -1 )
				categories.add(menuTag);
		}

		//任务书种类列表
		List<String> categories = new ArrayList<>();//创建对象
	}

	@Override
	public void onConfirmed(String message, boolean yes)
	{
		String prompt = null;
		// The prompt fields are final Strings set to literals, which makes them constants that can
		// serve as case labels.
		switch ( message )
		{
			//任务书加入本动作列表对话框yes操作,cancel不操作
			case addBookPrompt:
				if( yes )
				{
					addBookToList( pendingBookId );
				}
				return;
			//删除子项目yes操作,cancel不操作
			case confirmDeletePrompt:
				if( !yes )
					return;

				// The target is still the pair from the long press that opened the context menu.
				if( longPressPosition[0] >= visibleIndices.size() )
					return;

				int bookId = visibleIndices.get( longPressPosition[0] );
				int itemId = longPressPosition[1] - 1;

				//删除item
				if( canDeleteItem(bookId, itemId) )
				{
					//执行集合删除item
					try
					{
						serviceManager.service.deleteItem(bookId, itemId);
					} catch (RemoteException e)
					{
						e.printStackTrace();
						return;
					}
					//任务书集合改变
					books.get(bookId).items.remove(itemId);
					//展开列表适配刷新
					itemAdapter.refresh();
					//当前phase 显示的bookId
					if( bookPosition == bookId )
						changed = true;
				}
				else
					prompt = "该产品正在制造中，不能删除。";
				break;
			//删除任务书cancel不操作,yes确定删除
			case deleteBookPrompt:
				if( !yes )
					return;

				Log.e("计米器闹钟", "确定要删除任务书");

				if( longPressPosition[0] >= visibleIndices.size() )
					return;

				bookId = visibleIndices.get( longPressPosition[0] );
				//删除任务书
				boolean deleted = false;
				try
				{
					deleted = serviceManager.service
					.deleteBook( bookId );
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
				if( deleted )
				{//当前phase 显示的bookId
					changed = true;
					// Keeps bookPosition pointing at the same book after the removal: with
					// bookPosition 4, deleting 2 gives 3, deleting 4 gives -1 and deleting 6
					// leaves 4.
					if( bookPosition<bookId )
							;
					else if( bookPosition==bookId )
						bookPosition = -1;
					else
						bookPosition--;

					// Later books shift down one index, so visibleIndices is rebuilt by
					// filterBooks right after.
					books.remove( bookId );
					//刷新任务书种类列表
					categoryList.refresh();
					filterBooks();
					selection.setStart(bookPosition);
					itemAdapter.refresh();
				}
				else
					prompt = "使用中，不能删除";
				break;
			//清空全部任务书
			case clearAllPrompt:
				if( !yes )
					return;

				try
				{
					// After a successful clear, everything is fetched again rather than edited
					// locally.
					if( serviceManager.service.clearBooks() )
					{
						reloadData();
						changed = true;
					}
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
				break;
			default:
				return;
		}

		// Only the refusal messages set prompt, so successful actions show no toast.
		if( null != prompt )
			Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
	}

	public void showDialog( String message )
	{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Any dialog already shown under the same tag is removed in the same transaction, so
			// at most one confirmation is visible; show commits the transaction.
			Fragment prev = fm.findFragmentByTag("dialogFragment");
			if( prev != null )
				ft.remove(prev);

			ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message);
			newFragment.show(ft, "dialogFragment");
	}

	@Override
	public void onBackPressed()
	{
		// In menu mode the result carries the menu id and whether anything changed, with result
		// code 46; otherwise the default back behaviour applies.
		if( fromMenu )
		{
			Intent intent = new Intent();
			intent.setClass(ScheduleControllerActivity.this, Command.class);
			intent.putExtra("ID", menuValue);
			intent.putExtra("isChange", changed);
			setResult(46, intent);
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
