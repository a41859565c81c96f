/*
 * A screen for one task, identified by the "command" extra, that lists the task's books as
 * expandable groups with their items as children and drives a remote service through
 * `remote.service` for every change. `onCreate` fills the views and starts the connection. The
 * connection handler then loads the plan and flags, binds the listeners and builds the list, so no
 * listener exists before the service answers. Taps, the context menu and the options menu either
 * start child screens, whose results return through `onActivityResult`, or raise a confirm dialog.
 * The dialog's answer comes back to `onConfirmed` keyed by its message text, with the `pending*`
 * fields carrying the values across. Broadcasts from the service update the counter, the target
 * button and the list while the screen is open.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static java.lang.Double.POSITIVE_INFINITY;

public class Command extends FontScaleActivity implements ConfirmDialogFragment.ConfirmListener {
    /**
     * Shared by every instance, because the static `estimateMeters` and `inverseMeters` read them
     * directly. They are loaded from entries 0 and 1 of the service's `getFlags`, and rewritten by
     * the result handlers and by the `modifiedMsg` branch.
     */
    static boolean lengthEnabled;
    static boolean weightEnabled;
    /**
     * Index into `books` of the book the task is using, as reported by `getBookAt`. A negative
     * value means no book is chosen, which `refreshBook` and the 1876 branch check before
     * indexing.
     */
    int bookPosition;
    Handler handler = new Handler();
    /**
     * 当前任务书和项目的位置
     */
    IntPair selection;
    /**
     * The target shown before an edit, held while the `overMaxMsg` dialog is open so that
     * `applyMax` can compare the old and new values.
     */
    double previousMax;
    /**
     * Maps a list group position to an index in `books`: group g shows
     * `books.get(bookIndexes.get(g))`. Group positions and book indexes differ, and each handler
     * converts through this list before touching `books`.
     */
    List<Integer> bookIndexes;
    /**
     * Null after `onDestroy`. Its service can also be null when the binding is lost, which is why
     * `onActivityResult` and `onOptionsItemSelected` rebuild it before acting.
     */
    AlarmServiceConnector remote;
    /**
     * `Double.POSITIVE_INFINITY` stands for "not set" and is shown as the "未设定" label instead of a
     * number.
     */
    double maxMeters;
    String menuName;
    /**
     * Comes from the "command" extra and defaults to 0. It indexes the "command_array" flags and
     * is passed to most service calls, and a few result branches overwrite it from the returned
     * data. `getLevel` and `setWarnItems` receive `taskId / 2` instead, so task 5 gives 2.
     */
    int taskId;
    /**
     * The launching intent, reused as the result intent on back press and on abandon, so the
     * caller receives its own extras plus the result fields.
     */
    Intent requestIntent;
    boolean running;
    Button maxButton, runButton, correctButton;
    CheckBox runCheckBox;
    TimingPlan schedule;
    /**
     * Target value waiting for the answer to the `overMaxMsg`, `overZeroMsg` or `modifiedMsg`
     * dialog.
     */
    double pendingMax;
    /**
     * The messages are compile-time constants, so they also serve as case labels in `onConfirmed`.
     * A dialog is handled there only if it was raised with one of these exact fields.
     */
    private final String chooseBookMsg = "您选用该任务书吗？";
    private final String produceConfirmMsg = "确定生产该产品吗？";
    private final String removeConfirmMsg = "确定移除吗？";
    private final String deleteConfirmMsg = "确定删除吗？";
    private final String overMaxMsg = "当前米数已超过设置值，\n确定使用该设置值吗？";
    private final String overZeroMsg = "当前米数已超过复零值，\n确定使用该复零值吗？";
    private final String modifiedMsg = "米数已经修改，\n重量系数和长度系数,确定随之自动修改吗？";
    private final String stopConfirmMsg = "确定任务暂停吗？";
    private final String releaseAllMsg = "正使用任务，\n确定放弃所有任务吗？";
    /**
     * Child position of the item offered for production. `onConfirmed` subtracts 1 from it because
     * child 0 of a group is not an item.
     */
    private int pendingChild;
    /**
     * Task index whose coefficients the `modifiedMsg` branch rewrites, saved by `applyMax`.
     */
    private int pendingIndex;
    /**
     * Group position offered by `onGroupSelected`, used by the `chooseBookMsg` branch.
     */
    private int pendingGroup;
    private Item pendingItem;
    /**
     * Request code of the quantity-multiple input screen. Its result is matched before the shared
     * 25686 code is checked.
     */
    final int multipleRequestCode = 1284;
    /**
     * Each `fetchIndex` call asks the service for the task's current item index. Callers that read
     * it twice get two service calls.
     */
    private final IndexHolder indexHolder = new IndexHolder();
    ExpandableListView listView;
    GroupedAdapter adapter;
    GuangboReceiver receiver;
    // 记录点选位置所属的任务书和项目两级下标
    int[] selected = null;
    /**
     * Position of the group that holds the task's current book. Taps on children count only inside
     * this group.
     */
    int expandedGroup = -1;// 缓存已展开的分组号
    String playlistLabel = "播放列表";
    List<AlarmItem> books;
    /**
     * Passed as "int_data" to the direct target input screen.
     */
    final int modify_type = -8192;
    String forecastLabel = "预测";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before `initViews` looks up views. The connection comes next, because
        // its handler uses those views once the service answers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command);
        initViews();
        connectService();
        registerBroadcasts();
    }

    private void initViews() {
        requestIntent = getIntent();
        menuName = requestIntent.getStringExtra("name");
        taskId = requestIntent.getIntExtra("command", 0);
        String str = requestIntent.getStringExtra("tv");
        // The infinity default keeps an absent extra distinct from a real value of 0.
        maxMeters = requestIntent.getDoubleExtra("tvMax", Double.POSITIVE_INFINITY);// 未设定
        // The boolean array extra must be present and longer than `taskId`, otherwise this line
        // throws when the screen opens.
        running = requestIntent.getBooleanArrayExtra("command_array")[taskId];
        runButton = findViewById(R.id.command_run);
        runButton.setText(str);
        // Book -1 means nothing is highlighted until `refreshList` reads the real position.
        selection = new IntPair(-1, 0);
        maxButton = findViewById(R.id.command_max);
        correctButton = findViewById(R.id.command_xiuzh);
        maxButton.setText(maxMeters == Double.POSITIVE_INFINITY ? "未设定" : EditItem.formatDecimal(maxMeters));
        // 运行中checkBox
        runCheckBox = findViewById(R.id.commandCheckBox1);
        runCheckBox.setChecked(running);
        listView = findViewById(R.id.commandExpandableListView1);
    }

    private void refreshList() {
        try {
            // Books, group mapping and current book are read together. If any read fails the
            // method returns, leaving the old adapter and list in place.
            books = remote.service.getAllItems();
            bookIndexes = remote.service.getItemsByGroup(taskId);
            bookPosition = remote.service.getBookAt(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        // A negative item index means the task has no item chosen. It triggers the "请指定项目" hint
        // below.
        int itemIndex = indexHolder.fetchIndex();
        selection.setRange(bookPosition, itemIndex);
        /*适配器*/
        adapter = new GroupedAdapter(Command.this, books, bookIndexes, true, selection);
        listView.setAdapter(adapter);
        //分组展开状态
        expandedGroup = bookIndexes.indexOf(bookPosition);
        if (expandedGroup >= 0) {
            listView.expandGroup(expandedGroup, true);
            if (itemIndex < 0) {
                Toast.makeText(this, "请指定项目", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请选用任务", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置最大米数
     */
    private void applyMax(int index, double current, double previous) {
        // The label changes before the service call. A failing `setTarget` returns early and skips
        // the coefficient prompt.
        maxButton.setText(EditItem.formatDecimal(current));
        try {
            remote.service.setTarget(index, current);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The coefficient prompt appears only when the value really changed and an item is in use.
        // For example, old 100 and new 120 with a secondary item opens the dialog, while 100 to
        // 100 does not.
        if (current != previous && schedule != null && schedule.secondary != null) {
            pendingMax = current;
            pendingIndex = index;
            showConfirm(modifiedMsg);
        }
    }

    private void setupListeners() {
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only a tap on the already expanded group can prompt, and `onGroupSelected`
                // ignores the current group. Returning false lets the list still toggle expansion,
                // so a tap on a collapsed group just opens it.
                if (listView.isGroupExpanded(groupPosition)) {
                    onGroupSelected(groupPosition);
                }
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the tap as handled, so the list does nothing further with
                // it.
                onChildSelected(
                        groupPosition,
                        childPosition);
                return true;
            }
        });
        // 添加长按监听器,记住选中的项目
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                ExpandableListView expandableListView = (ExpandableListView) parent;
                ExpandableListAdapter expandableListAdapter = expandableListView.getExpandableListAdapter();
                // The indexes are stored before the context menu is built, because
                // `onCreateContextMenu` and `onContextItemSelected` read `selected`. Returning
                // false lets the long press go on to open that menu.
                selected = flatToIndexes(expandableListView, expandableListAdapter, position);
                return false;
            }
        });
        registerForContextMenu(listView);
    }

    /**
     * Walks flat row positions the way the list lays them out: one row per group, then that
     * group's children only if it is expanded. Example with group 0 expanded holding 3 children:
     * position 0 gives `{0,-1}`, 1 (child 0) gives no match, 2 gives `{0,1}`, 3 gives `{0,2}`, 4
     * gives `{1,-1}`. A position past the end also gives null.
     */
    private int[] flatToIndexes(ExpandableListView expandableListView, ExpandableListAdapter expandableListAdapter, int position) {
        int currentFlatPosition = 0;
        int[] newIndexes = new int[2];
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
            if (currentFlatPosition == position) {
                newIndexes[0] = i;
                newIndexes[1] = -1; // 表示是组
                return newIndexes;
            }
            currentFlatPosition++;
            if (expandableListView.isGroupExpanded(i)) {
                for (int j = 0; j < expandableListAdapter.getChildrenCount(i); j++) {
                    // Child 0 is skipped even when it is the pressed row. The counter moves past
                    // it, so that press ends in null.
                    if (currentFlatPosition == position && j != 0) {
                        newIndexes[0] = i;
                        newIndexes[1] = j;
                        return newIndexes;
                    }
                    currentFlatPosition++;
                }
            }
        }
        return null;
    }

    // 编辑选中项
    private void editSelected(int[] positions) {
        // Only the group position is range-checked. The child position came from the adapter, so
        // it is assumed to be in range for that book.
        if (positions != null && positions[0] < bookIndexes.size()) {
            int bookIndex = bookIndexes.get(positions[0]);
            // Converts a child position to an item index by dropping child 0. For example, child 3
            // is item 2.
            int subIndex = positions[1] - 1;
            if (positions[1] != -1) {//            含有子索引,编辑项目
                editItem(bookIndex, subIndex);
            } else {//              只有组索引,编辑任务书
                editBook(bookIndex);
            }
        }
    }

    private void editBook(int bookIndex) {
        Intent intent = new Intent();
        intent.setAction("ScheduleControllerActivity");
        // The book is sent together with its index in `books`. The result branch for request 46
        // reads "book_at" back to know which book to replace.
        intent.putExtra("book", (Parcelable) books.get(bookIndex));
        intent.putExtra("book_at", bookIndex);
        intent.setClass(this, CreatBookTypeActivity.class);
        startActivityForResult(intent, 46);
    }

    // 编辑选中项
    private void editItem(int bookIndex, int subIndex) {
        boolean reload;
        //点击的同一item
        reload = selection.start == bookIndex && selection.end == subIndex;
        Intent intent = new Intent("Command");
        intent.putExtra("Item", (Parcelable) books.get(bookIndex).items.get(subIndex));
        if (reload) {
            intent.putExtra("ID", taskId);
        }
        intent.setClass(this, EditItem.class);
        // This request code is shared with several other screens. `handleActivityResult` tells
        // them apart by result code, and an edited item returns as result 1429.
        startActivityForResult(intent, 25686);
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Item originItem;
        int book_index;
        AlarmItem book = null;
        // 编辑任务书后返回结果
        if (requestCode == 46) {
            // Result code 78 is the only accepted answer from the book editor. Any other code
            // leaves everything unchanged.
            if (resultCode != 78) {
                return;
            }
            book_index = data.getIntExtra("book_at", -1);
            if (book_index == -1) {
                return;
            }
            // From API 33 the typed `getParcelableExtra` is used. Older releases have only the
            // untyped form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                book = data.getParcelableExtra("AssignmentBook_data", AlarmItem.class);
            } else {
                book = data.getParcelableExtra("AssignmentBook_data");
            }
            boolean isRemote = data.getBooleanExtra("isRemote", false);
            // With "isRemote" set, or no book returned, nothing is written back and the list is
            // simply reloaded from the service.
            if (isRemote || book == null) {
                refreshList();
                return;
            }
            try {
                // The service copy is replaced first, then the list is rebuilt from the service,
                // so the screen shows what the service holds.
                remote.service.replaceItem(book_index, book);
                remote.service.hasAlarms();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            refreshList();
            return;
        }

        // 设置数量倍数后返回
        if (requestCode == multipleRequestCode) {
            String qData = data.getStringExtra("result");
            // "Y/N" defaults to true. Empty text and a lone "." are refused before parsing.
            if (data.getBooleanExtra("Y/N", true) && !"".equals(qData) && !".".equals(qData)) {
                if (selected == null) {
                    return;
                }
                if (selected[0] >= bookIndexes.size()) {
                    return;
                }
                // Multiples apply to whole books only. A child selection is ignored, matching the
                // checks made before the input screen opened.
                if (selected[1] != -1) {
                    return;
                }
                int bookIndex = bookIndexes.get(selected[0]);
                int bookId = books.get(bookIndex).id;
                int count = Integer.parseInt(qData);
                try {
                    remote.service.setMultiple(taskId, bookId, count);
                    // After the multiple is stored, the task is marked inactive through
                    // `setActive(taskId, false)`.
                    remote.service.setActive(taskId, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Every remaining branch answers request 25686 and is told apart by result code alone.
        if (requestCode != 25686) {
            return;
        }
        // 设置最大米数后返回
        if (resultCode == 28) {
            String qData = data.getStringExtra("result");
            if (!data.getBooleanExtra("Y/N", true) || qData == null || "".equals(qData) || ".".equals(qData)) {
                return;
            }
            String oldString = maxButton.getText().toString();
            // The old value is read back from the button. The "未设定" label is not a number, so an
            // unset target counts as infinity.
            double old = DurationParser.isNumber(oldString) ? Double.parseDouble(oldString) : Double.POSITIVE_INFINITY;
            double v = 0;
            // Plain numbers are used as they are. Other text goes to
            // `DurationParser.parseDuration` with the level from `getLevel(taskId / 2)`, which
            // stays 0 if that call fails.
            if (DurationParser.isNumber(qData)) {
                v = Double.parseDouble(qData);
            } else {
                double level = 0;
                try {
                    level = remote.service.getLevel(taskId / 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                v = DurationParser.parseDuration(qData, level, true);
            }

            // Infinity from the parser marks input that could not be read.
            if (v == Double.POSITIVE_INFINITY) {
                Toast.makeText(this, "无效", Toast.LENGTH_LONG).show();
                return;
            }
            double max = 0;
            try {
                max = remote.service.getReading(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // A target above the current reading is applied at once. A target at or below it waits
            // for confirmation. With a reading of 500, input 520 is applied, while 480 stores 480
            // in `pendingMax`, stores the old value in `previousMax`, and opens `overMaxMsg`.
            if (v > max) {
                applyMax(taskId, v, old);
            } else {
                previousMax = old;
                pendingMax = v;
                showConfirm(overMaxMsg);
            }
            return;
        }
        if (resultCode == 75) {
            book_index = data.getIntExtra("bookId", -1);
            ArrayList warnItems = data.getParcelableArrayListExtra("list");
            Log.d(forecastLabel, "Command 接收回传 " + "id=" + taskId + "\n" + "book_id=" + book_index + "   WarnItem_list=" + warnItems);
            try {
                // The returned "bookId" is passed on with `taskId / 2`, the same task mapping that
                // `getLevel` uses.
                remote.service.setWarnItems(taskId / 2, book_index, warnItems);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (resultCode == 46) {
            // The returned "ID" replaces `taskId` before the reload, and an absent extra gives
            // task 0. With "isChange" false nothing is reloaded.
            taskId = data.getIntExtra("ID", 0);
            boolean isChange = data.getBooleanExtra("isChange", false);
            Log.w(playlistLabel, taskId + "返回" + isChange);
            if (!isChange) {
                return;
            }
            refreshList();
            return;
        }
        if (resultCode == 1429) {
            if (selected == null) {
                return;
            }
            if (selected[0] >= bookIndexes.size()) {
                return;
            }
            originItem = null;
            // The group position is turned into a `books` index. Child position minus 1 gives the
            // item index, and child 0 or a group row leaves `originItem` null.
            int book_id = bookIndexes.get(selected[0]);//得到真实的任务书ID
            int item_id = selected[1] - 1;
            if (book_id >= 0 && item_id >= 0) {
                originItem = books.get(book_id).items.get(item_id);
            }
            Item newItem = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                newItem = (Item) data.getParcelableExtra("Item", Item.class);
            } else {
                newItem = (Item) data.getParcelableExtra("Item");
            }
            if (newItem == null || originItem == null) {
                return;
            }
            // The item index in use is read before the change, so the highlight can be restored
            // afterwards.
            int old = indexHolder.fetchIndex();
            try {
                remote.service.addFilter(book_id, item_id, newItem);
                bookPosition = remote.service.getBookAt(taskId);
                // The threshold is recomputed only when the edited item is the one in use and its
                // driving value changed. That is weight in weight mode and length otherwise.
                boolean sameIndex = (bookPosition == book_id) && (old == item_id);
                // `schedule` must be loaded here, because its `weightMode` picks which of the two
                // item values counts as a change.
                boolean weightChanged = schedule.weightMode && originItem.getWeight() != newItem.getWeight();
                boolean lengthChanged = !schedule.weightMode && originItem.getLength() != newItem.getLength();

                if (sameIndex && (weightChanged || lengthChanged)) {
                    double max = computeMeters(newItem, schedule, weightEnabled, lengthEnabled);
                    remote.service.setTarget(taskId, max);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The edited item replaces the old one at the same slot of the local book. The adapter
            // can then refresh without reloading the whole list from the service.
            books.get(book_id).items.remove(item_id);
            books.get(book_id).items.add(item_id, newItem);
            selection.setRange(bookPosition, old);
            adapter.refresh();
        } else if (resultCode == 1876) {
            TimingPlan newSchedule;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                newSchedule = data.getParcelableExtra("onSchedule", TimingPlan.class);
            } else {
                newSchedule = data.getParcelableExtra("onSchedule");
            }
            boolean[] flags = data.getBooleanArrayExtra("isTrue");
            // The task id comes from the returned plan's `timer` field, so later calls in this
            // branch target that task.
            taskId = newSchedule.timer;
            weightEnabled = flags[0];
            lengthEnabled = flags[1];
            try {
                // 更新参数
                if (weightEnabled) {
                    remote.service.setRatio(taskId, newSchedule.ratio);
                    this.schedule.ratio = newSchedule.ratio;
                }
                if (lengthEnabled) {
                    remote.service.setCeiling(taskId, newSchedule.ceiling);
                    this.schedule.ceiling = newSchedule.ceiling;
                }
                remote.service.setWeightEnabled(taskId, weightEnabled);
                remote.service.setLengthEnabled(taskId, lengthEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // An active task is only deactivated. An inactive one gets a new target computed from
            // the item in use.
            if (isActive()) {//已经激活
                try {
                    remote.service.setActive(taskId, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // 非激活状态下
                if ((bookPosition < 0 || books.get(bookPosition).items.size() > 0) && schedule.secondary != null) {
                    double newMeters = computeMeters(null, schedule, weightEnabled, lengthEnabled);
                    int priority = 0;
                    try {
                        priority = remote.service.getReading(taskId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The same rule as the direct input: with a reading of 300, a new target of
                    // 280 waits for `overZeroMsg`, while 320 is sent at once.
                    if (newMeters <= priority) {
                        pendingMax = newMeters;
                        showConfirm(overZeroMsg);
                    } else {
                        setMeters(taskId, newMeters);
                    }
                } else {
                    try {
                        remote.service.setActive(taskId, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (resultCode == 1348) {
            TimingPlan newSchedule;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                newSchedule = data.getParcelableExtra("onSchedule", TimingPlan.class);
            } else {
                newSchedule = data.getParcelableExtra("onSchedule");
            }
            if (newSchedule == null) {
                return;
            }
            boolean[] flags = data.getBooleanArrayExtra("isTrue");
            weightEnabled = flags[0];
            lengthEnabled = flags[1];
            taskId = newSchedule.timer;
            try {
                // After the service update, the fields are copied one by one into the local plan.
                // Its `primary`, `secondary` and `enabled` are left as they were.
                remote.service.updateConfig(taskId, newSchedule);
                this.schedule.weightMode = newSchedule.weightMode;
                this.schedule.repeat = newSchedule.repeat;
                this.schedule.ratio = newSchedule.ratio;
                this.schedule.ceiling = newSchedule.ceiling;
                this.schedule.startOffset = newSchedule.startOffset;
                this.schedule.endOffset = newSchedule.endOffset;
                this.schedule.rounding = newSchedule.rounding;
                this.schedule.limitEnabled = newSchedule.limitEnabled;
                this.schedule.lowerBound = newSchedule.lowerBound;
                this.schedule.upperBound = newSchedule.upperBound;
                remote.service.setWeightEnabled(taskId, weightEnabled);
                remote.service.setLengthEnabled(taskId, lengthEnabled);
                // && binds tighter than ||. It returns when the current book is empty, or when
                // there is no secondary item. The fields and flags above are applied in either case.
                if (bookPosition >= 0 && books.get(bookPosition).items.size() <= 0 || this.schedule.secondary == null) {
                    return;
                }
                // An inactive task gets a target recomputed with the new settings. An active one
                // is deactivated instead.
                if (!isActive()) {
                    remote.service.setTarget(taskId, computeMeters(null, schedule, weightEnabled, lengthEnabled));
                } else {
                    remote.service.setActive(taskId, false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the first formula that is usable. With length above 0 and `weightEnabled` set, the
     * result is `length * ratio + startOffset`. Otherwise, with weight above 0 and `lengthEnabled`
     * set, it is `(weight + endOffset) * ceiling`. Otherwise it is infinity. Example: length 0,
     * weight 10, endOffset 2, ceiling 3 gives 36. The flags read here are the static fields, not
     * any caller's arguments.
     */
    private static double estimateMeters(double length, double weight, TimingPlan schedule) {
        double max = POSITIVE_INFINITY;

        // 校验schedule是否有效
        if (schedule == null) {
            return POSITIVE_INFINITY;
        }

        // 优先级：长度 > 重量（长度不可用才用重量，两者都不可用返回无穷大）
        if (length <= 0 || !weightEnabled) {
            // The empty branch keeps `max` at infinity when neither formula is usable.
            if (weight <= 0 || !lengthEnabled) {
            } else {
                // 计算重量对应的米数
                max = (weight + schedule.endOffset) * schedule.ceiling;
            }
        } else {
            // 计算长度对应的米数
            max = length * schedule.ratio + schedule.startOffset;
        }

        return max;
    }

    /**
     * Solves length * ratio + startOffset = (weight + endOffset) * ceiling for whichever of weight and
     * length is 0. Example: length 20, ratio 1.8, startOffset 1 gives 37. With
     * ceiling 3 and endOffset 2, the weight is 37 / 3 - 2, about 10.33. If both are 0 the branch for a zero weight
     * runs. If neither is 0 the result is infinity. Both flags must be on.
     */
    private double inverseMeters(double weight,
                                 double length,
                                 TimingPlan schedule) {
        if (
                schedule == null || !weightEnabled || !lengthEnabled
                ) {
            return POSITIVE_INFINITY;
        }
        if (
                weight == 0
        ) {
            // A ceiling of 0 makes this double division give an infinity or NaN instead of
            // throwing. The caller's checks for infinity and for a value above 0 turn both away.
            return (length * schedule.ratio + schedule.startOffset)
                    / schedule.ceiling
                    - schedule.endOffset;
        }
        if (
                length == 0
        ) {
            // A ratio of 0 behaves the same way, because double division by zero yields an
            // infinity or NaN.
            return ((weight + schedule.endOffset) * schedule.ceiling - schedule.startOffset)
                    / schedule.ratio;
        }
        // 两者都没有为0的字段
        return POSITIVE_INFINITY;
    }

    /**
     * Turns an item into a meter threshold. A null schedule or a locked item gives infinity, and a
     * null item falls back to schedule.secondary. enableWeight gates the length formula and
     * enableLength gates the weight formula. Example, not in weight mode: length 20, ratio 1.8,
     * startOffset 1 gives 37. Example, weight mode: weight 10, endOffset 2, ceiling 3 gives 36.
     */
    public static double computeMeters(Item referenceItem, TimingPlan schedule, boolean enableWeight, boolean enableLength) {
        double meters;
        if (
              schedule == null
           ) {
            return POSITIVE_INFINITY;
        }
        Item target = referenceItem;
        if (target == null) {
            // A null item means "use the item the task is producing". The plan's `secondary` must
            // then be set, or the lock test below throws.
            target = schedule.secondary;
        }
        if (target.locked) { // 如果整件已锁定
            return POSITIVE_INFINITY;
        }
        if (schedule.weightMode) {// 重量模式
            double weight = target.getWeight();
            // Falls back to `estimateMeters` with the weight forced to 0, so only the length
            // formula can apply there. That helper checks the static flags, and every call in this
            // class passes those same statics as `enableWeight` and `enableLength`.
            if (weight > 0 && enableLength) {
                meters = (weight + schedule.endOffset) * schedule.ceiling;
                // With limitEnabled on, the weight result is clamped to the length band. Example: length
                // 20, lowerBound 1.5, upperBound 2, startOffset 1 gives a band of 31..41, so 36
                // stays, 25 becomes 31 and 50 becomes 41.
                if (schedule.limitEnabled && target.getLength() > 0) {
                    double lower = target.getLength() * schedule.lowerBound + schedule.startOffset;
                    double upper = target.getLength() * schedule.upperBound + schedule.startOffset;
                    if (meters < lower) {
                        meters = lower;
                    } else if (meters > upper) {
                        meters = upper;
                    }
                }
            } else {
                meters = estimateMeters(target.getLength(), 0, schedule);
            }
        } else {
            double length = target.getLength();// ＞0表示单纯估值
            // Mirrors the weight branch: when the length formula cannot be used, the length is
            // passed as 0 so only the weight formula is tried.
            if (length > 0 && enableWeight) {
                meters = length * schedule.ratio + schedule.startOffset;// 单纯估值
            } else {
                meters = estimateMeters(0, target.getWeight(), schedule);
            }
        }
        if (
                //取整
                schedule.rounding && meters <= Integer.MAX_VALUE
        ) {
            meters = new BigDecimal(Double.toString(meters))
                    .setScale(0, RoundingMode.HALF_UP)// 四舍五入
                    .intValue();
        }
        return meters;
    }

    /**
     * Reports false when the service call fails, so the callers treat an unreachable task as
     * inactive.
     */
    boolean isActive() {
        boolean isActive = false;
        try {
            isActive = remote.service.isActive(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isActive;
    }

    // 放弃所有任务并退出
    private void abandonTask() {
        try {
            // Running is switched off first. If the task has no plan, the method stops there and
            // the screen stays open.
            remote.service.setRunning(taskId, false);
            if (remote.service.getConfig(taskId) == null) {
                return;
            }
            remote.service.abandonBooks(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        running = false;
        if (requestIntent != null) {
            // The caller receives action "qi", the task id and the running flag under the same
            // result code a back press uses.
            requestIntent.setAction("qi");
            requestIntent.putExtra("result_int", taskId);
            requestIntent.putExtra("result_boolean", running);
            setResult(25686, requestIntent);
        }
        finish();
    }

    // 移除或删除任务书项
    private void confirmRemove(int[] selected) {
        if (selected == null) {
            return;
        }
        // A group row asks to remove a book from the task, and a child row asks to delete an item.
        // The two answers are handled in separate `onConfirmed` branches.
        String msg = selected[1] == -1 ? removeConfirmMsg : deleteConfirmMsg;
        showConfirm(msg);
    }

    // 处理点击事件（项目/任务书）
    private void onSelectedClick(int[] selected) {
        // Lets the context menu's "选择" entry follow the same path as a tap on the row.
        if (selected == null) {
            return;
        }
        // 如果是组（任务书）
        if (selected[1] == -1) {
            onGroupSelected(selected[0]);
        } else {
            // 如果是子项（项目）
            onChildSelected(selected[0], selected[1]);
        }
    }

    // 选择项目时的处理
    private void onChildSelected(int groupPosition, int childPosition) {
        String msg = "请先选择任务书";
        // Children count only inside the group of the current book, and child 0 is ignored. Taps
        // elsewhere show the "choose a book first" hint.
        if (expandedGroup == groupPosition) {
            if (childPosition <= 0) {
                return;
            }
            msg = "已经完成";
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            Item item = (Item) adapter.getChild(groupPosition, childPosition);
            if (!item.locked) {
                // Adds the number of other tasks producing this same item to its remainder, and
                // offers production only while that sum is below the count. Count 10, remainder 7
                // and one other task gives 8, so the dialog opens. Remainder 9 and one other task
                // gives 10, so the "made elsewhere" toast shows.
                int availableRemainder = countOthersUsing(taskId, item) + item.getRemainder();
                if (availableRemainder < item.getCount()) {
                    pendingChild = childPosition;
                    pendingItem = item;
                    showConfirm(produceConfirmMsg);
                    return;
                }
                msg = "正由其他机台/卷取生产";
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // 选择任务书时的处理
    private void onGroupSelected(int groupPosition) {
        // Only a group other than the current one asks to switch books.
        if (expandedGroup != groupPosition) {
            pendingGroup = groupPosition;
            showConfirm(chooseBookMsg);
        }
    }

    // 切换任务书后重置
    private void switchTask(int bookPos, int group) {
        // The service is told first. If it fails, no local state changes.
        try {
            remote.service.chooseBook(taskId, bookPos);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        bookPosition = bookPos;
        // With `(-1, -1)` from the cancel entry, no group equals -1, so the loop below collapses
        // every group.
        expandedGroup = group;
        int index_in_book = indexHolder.fetchIndex();
        selection.setRange(bookPosition, index_in_book);
        adapter.refresh();
        int count = bookIndexes.size();
        for (int i = 0; i < count; i++) {
            if (i == group) {
                listView.expandGroup(i);
                // Asks the service again for the item index. A task that has a book but no item
                // shows the hint.
                if (indexHolder.fetchIndex() < 0) {
                    Toast.makeText(this, "请指定项目", Toast.LENGTH_SHORT).show();
                }
            } else {
                listView.collapseGroup(i);
            }
        }
    }

    private void bindListeners() {
        // Called from each connection handler. Each `setOn...Listener` call replaces the previous
        // listener, so a repeat call does not stack handlers.
        maxButton.setOnClickListener(new View.OnClickListener() {

            //直接设置米数
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Command.this, Input_Activity.class);
                intent.putExtra("string_data", "直接设置米数\n   (可以小数，可以加减)");
                intent.putExtra("int_data", modify_type);
                intent.putExtra("data", maxButton.getText().toString());
                // The entered value returns with result code 28 through the shared request 25686.
                startActivityForResult(intent, 25686);
            }
        });
        correctButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlarmEntry entity = null;
                try {
                    // If the task cannot be read, the adjustment screen is not opened and "无数据" is
                    // shown.
                    entity = remote.service.getTask(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (entity != null) {
                    Intent intent = new Intent();
                    intent.setClass(Command.this, TiaoZheng.class);
                    intent.putExtra("onSchedule", schedule);
                    intent.putExtra("old", entity);
                    // The flags travel as a two-element array, weight first. The result branches
                    // read them back in the same order from "isTrue".
                    intent.putExtra("isTrue", new boolean[]{weightEnabled, lengthEnabled});
                    startActivityForResult(intent, 25686);
                } else {
                    Toast.makeText(Command.this, "无数据", Toast.LENGTH_SHORT).show();
                }
            }
        });

        runCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box starts the task at once. Unchecking only asks first, and the
                // `stopConfirmMsg` branch does the stopping.
                if (isChecked) {
                    running = true;
                    setRunning(true);// 启动闹钟
                } else {
                    showConfirm(stopConfirmMsg);
                }
            }
        });
        setupListeners();
    }

    /**
     * setRunning is always sent. The enabled flag is set only when a plan is loaded.
     */
    private void setRunning(boolean running) {
        try {
            remote.service.setRunning(taskId, running);
            if (schedule != null) {
                // The local plan's flag is kept in step with the one sent to the service.
                schedule.enabled = running;
                remote.service.setEnabledFlag(taskId, running);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void setMeters(int index, double meters) {
        try {
            remote.service.setTarget(index, meters);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示确认对话框
     */
    public void showConfirm(String message) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog still shown under the same tag is removed in the same transaction, so at most
        // one confirm is on screen. The answer reaches `onConfirmed` with the same message text.
        Fragment prev = fm.findFragmentByTag("dialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message);
        newFragment.show(ft, "dialogFragment");
    }

    /**
     * Pulls the latest plan and puts its primary item list into the local copy of the current
     * book. The list then shows the service's items without rebuilding the adapter.
     */
    void refreshBook() {
        if (remote == null || remote.service == null) {
            return;
        }
        try {
            this.schedule = remote.service.getConfig(taskId);
            // With no plan or no primary list, the method leaves the list untouched.
            if (schedule == null || schedule.primary == null) {
                return;
            }
            bookPosition = remote.service.getBookAt(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // If getBookAt throws, bookPosition keeps its old value and is still checked here.
        if (bookPosition < 0 || books == null || bookPosition >= books.size() || books.get(bookPosition) == null) {
            return;
        }
        books.get(bookPosition).items = schedule.primary.items;
        selection.setRange(bookPosition, indexHolder.fetchIndex());
        adapter.refresh();
    }

    // 注册广播接收器
    void registerBroadcasts() {
        // The receiver is unregistered in `onDestroy`. It reacts to all three actions added below.
        receiver = new GuangboReceiver();
        IntentFilter guangbo_filter = new IntentFilter();
        guangbo_filter.addAction("com.mhb.service.GUANGBO");
        guangbo_filter.addAction("com.mhb.service.SETMAXGUANGBO");
        guangbo_filter.addAction("com.mhb.service.LISTENDGUANGBO");
        registerReceiver(receiver, guangbo_filter);
    }

    protected void connectService() {
        // When the handler gets `what` 4659, the plan and flags are loaded before the listeners
        // and the list, since both depend on them. A failed read returns false and leaves the
        // screen without listeners or list.
        Handler connectHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 4659) {
                    try {
                        schedule = remote.service.getConfig(taskId);
                        boolean[] flags = remote.service.getFlags(taskId);
                        weightEnabled = flags[0];
                        lengthEnabled = flags[1];
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return false;
                    }
                    bindListeners();
                    refreshList();
                }
                return false;
            }
        });
        remote = new AlarmServiceConnector(this, connectHandler);
    }

    @Override
    public void onConfirmed(String message, boolean isConfirmed) {
        // Switching on the text works because each case is a constant field. An unknown message
        // falls through and does nothing.
        switch (message) {

            case chooseBookMsg:
                // `pendingGroup` is range-checked against the current mapping, since the list may
                // have changed while the dialog was open.
                if (isConfirmed && pendingGroup < bookIndexes.size()) {
                    int bookPos = bookIndexes.get(pendingGroup);
                    switchTask(bookPos, pendingGroup);
                }
                break;
            case produceConfirmMsg:
                if (isConfirmed) {
                    try {
                        // The local plan records the chosen item before the target is computed
                        // from it. `chooseItem` receives the item index, which is the child
                        // position minus 1.
                        schedule.secondary = pendingItem;
                        remote.service.chooseItem(taskId, pendingChild - 1);
                        remote.service.setTarget(taskId, computeMeters(pendingItem, schedule, weightEnabled, lengthEnabled));
                        remote.service.setAutoRun(taskId, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    int index = indexHolder.fetchIndex();
                    selection.setRange(bookPosition, index);
                    // After 50 ms on a timer thread, the expand is posted to `handler` so it runs
                    // on the thread that owns the views. The timer is then cancelled, so it fires
                    // once.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.expandGroup(expandedGroup);
                                }
                            });
                            timer.cancel();
                        }
                    }, 50);
                }
                break;
            case overMaxMsg:
                if (isConfirmed) {
                    applyMax(taskId, pendingMax, previousMax);
                }
                break;
            case overZeroMsg:
                if (isConfirmed) {
                    setMeters(taskId, pendingMax);
                }
                break;
            case removeConfirmMsg:
                if (isConfirmed && selected != null && selected[0] < bookIndexes.size()) {
                    // The book the task is using cannot be removed. The toast is shown and the
                    // method returns.
                    if (bookIndexes.get(selected[0]) == bookPosition) {
                        Toast.makeText(this, "使用中，不能删除", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // `removeAt` receives the group position, not the `books` index. The local
                        // mapping is changed only after the service call succeeds.
                        remote.service.removeAt(taskId, selected[0]);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return;
                    }
                    bookIndexes.remove(selected[0]);
                    adapter.refresh();
                    // Group positions shift after a removal, so the current group is found again.
                    // For example, removing group 1 while the current book sits in group 2 moves
                    // it to group 1.
                    expandedGroup = bookIndexes.indexOf(bookPosition);
                    if (expandedGroup >= 0) {
                        listView.expandGroup(expandedGroup, true);
                    }
                }
                break;
            case deleteConfirmMsg:
                if (isConfirmed && selected != null) {
                    if (selected[0] < bookIndexes.size()) {
                        int bookIndex = bookIndexes.get(selected[0]);
                        int subIndex = selected[1] - 1;
                        // `canDelete` is false only when `isMatch` reports the item as in use. A
                        // failed check counts as not in use.
                        if (canDelete(bookIndex, subIndex)) {
                            try {
                                remote.service.setPriority(bookIndex, subIndex);
                                remote.service.setActive(taskId, false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // The local book drops the item at the same index the service was
                            // given, so both stay aligned.
                            books.get(bookIndex).items.remove(subIndex);
                            selection.setRange(bookPosition, indexHolder.fetchIndex());
                            adapter.refresh();
                        } else {
                            Toast.makeText(this, "该产品正在制造中，不能删除。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case modifiedMsg: {
                if (isConfirmed) {
                    // Rewrites the coefficients so that the item in use yields `pendingMax`. A
                    // weight or length of 0 is first filled in through `inverseMeters`.
                    Item selectedItem = schedule.secondary;
                    if (selectedItem == null) {
                        Toast.makeText(this, "抱歉,失败了", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double weight = selectedItem.getWeight();
                    double length = schedule.secondary.getLength();

                    if (weight == 0) {
                        weight = inverseMeters(0, length, schedule);
                    }
                    if (length == 0) {
                        length = inverseMeters(weight, 0, schedule);
                    }
                    if (weight != Double.POSITIVE_INFINITY && weight > 0) {
                        // Example: `pendingMax` 40, weight 10, endOffset 2 gives a ceiling of 40 /
                        // 12, about 3.33. The weight formula's flag is turned on with it.
                        schedule.ceiling = pendingMax / (weight + schedule.endOffset);
                        lengthEnabled = true;
                        try {
                            remote.service.setCeiling(pendingIndex, schedule.ceiling);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    if (length != Double.POSITIVE_INFINITY && length > 0) {
                        // Example: `pendingMax` 40, startOffset 1, length 20 gives a ratio of 39 /
                        // 20 = 1.95. The length formula's flag is turned on with it.
                        schedule.ratio = (pendingMax - schedule.startOffset) / length;
                        weightEnabled = true;
                        try {
                            remote.service.setRatio(pendingIndex, schedule.ratio);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    try {

                        remote.service.setWeightEnabled(pendingIndex, weightEnabled);
                        remote.service.setLengthEnabled(pendingIndex, lengthEnabled);
                        remote.service.setAutoRun(taskId, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The target is recomputed from the plan's primary item at the service's
                    // current index, using the coefficients just set. That index must be 0 or
                    // more.
                    selectedItem = schedule.primary.items.get(indexHolder.fetchIndex());
                    double max = computeMeters(selectedItem, schedule, weightEnabled, lengthEnabled);
                    try {
                        remote.service.setTarget(pendingIndex, max);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Declining leaves the coefficients as they were and sets auto-run back to
                        // true.
                        remote.service.setAutoRun(taskId, true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case releaseAllMsg: {
                if (isConfirmed) {
                    abandonTask();
                }
                break;
            }
            case stopConfirmMsg: {
                if (isConfirmed) {
                    running = false;
                    setRunning(false);// 停止闹钟
                } else {
                    // Rechecking the box fires its listener again with true, which sets running
                    // and sends `setRunning(true)`.
                    runCheckBox.setChecked(true);
                }
                break;
            }
        }

    }

    public boolean canDelete(int bookIndex, int subIndex) {
        boolean inUse = false;
        try {
            // On a service error `inUse` stays false, so the item is reported as deletable.
            inUse = remote.service.isMatch(bookIndex, subIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return !inUse;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data, such as a screen closed without setting one, are ignored in every
        // branch.
        if (data == null) {
            return;
        }
        // If the binding is gone, a new connection is made. Once it answers, the plan, flags,
        // listeners and list are loaded and the same result is replayed through
        // `handleActivityResult`.
        if (remote == null || remote.service == null) {
            Log.e("计米器闹钟", getClass().getSimpleName() + "__onActivityResult()__remoteService==null,AIDL已经消失");
            if (remote != null) {
                remote.unbind();
            }
            //重连
            Handler connectHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 4659) {
                        if (remote == null || remote.service == null) {
                            Log.w("计米器闹钟", "AIDL还未重建");
                            return false;
                        }
                        try {
                            Toast.makeText(Command.this, "重建aidl", Toast.LENGTH_SHORT).show();
                            Log.i("计米器闹钟", "AIDL已经重建");
                            schedule = remote.service.getConfig(taskId);
                            boolean[] flags = remote.service.getFlags(taskId);
                            weightEnabled = flags[0];
                            lengthEnabled = flags[1];
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return false;
                        }
                        bindListeners();
                        refreshList();
                        handleActivityResult(requestCode, resultCode, data);
                    }
                    return false;
                }
            });
            remote = new AlarmServiceConnector(this, connectHandler);
            return;
        }
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (requestIntent != null) {
            // The caller receives the task id and the running flag under result code 25686, the
            // same code `abandonTask` uses.
            requestIntent.putExtra("result_int", taskId);
            requestIntent.putExtra("result_boolean", running);
            setResult(25686, requestIntent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry relies on the long-pressed row, so no entry acts without one.
        if (selected == null) return false;
        switch (item.getItemId()) {
            case -1:
                // "取消" calls `switchTask(-1, -1)`, which tells the service to choose book -1 and
                // collapses every group.
                switchTask(-1, -1);
                break;
            case 0:
                onSelectedClick(selected);
                break;
            case 1:
                editSelected(selected);
                break;
            case 2:
                confirmRemove(selected);
                break;
            case 3: {
                // The multiple applies only to a group row. The current value is read first and
                // offered as the default, and the input comes back under `multipleRequestCode`.
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("string_data", "设置数量倍数");
                intent.putExtra("int_data", 2);
                if (selected == null) {
                    break;
                }
                if (selected[0] >= bookIndexes.size()) {
                    break;
                }
                if (selected[1] != -1) {
                    break;
                }
                int groupIndex = selected[0];
                int bookIndex = bookIndexes.get(groupIndex);
                int bookId = books.get(bookIndex).id;
                int count = 1;
                try {
                    count = remote.service.getMultiple(taskId, bookId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                intent.putExtra("data", count + "");// 默认值
                startActivityForResult(intent, multipleRequestCode);
                return false;
            }
            case 4: {
                if (selected[0] >= bookIndexes.size()) {
                    break;
                }
                int bookId = bookIndexes.get(selected[0]);
                AlarmConfig config = null;
                try {
                    // The book's own switch rule is used if it has one. Otherwise the task-wide
                    // rule, looked up with -1, is shown.
                    config = remote.service.getSwitchRule(taskId, bookId);
                    if (config == null) {
                        config = remote.service.getSwitchRule(taskId, -1);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, SwitchSetActivity.class);
                intent.putExtra("ID", taskId);
                intent.putExtra("sv", config);
                intent.putExtra("alone", true);
                // "pos" receives the `books` index from the mapping, not the group position.
                intent.putExtra("pos", bookId);
                startActivity(intent);
                break;
            }
            case 5:
                if (selected != null && selected[0] < bookIndexes.size()) {
                    int groupIndex = selected[0];
                    int bookIndex = bookIndexes.get(groupIndex);
                    // The whole book and its id go to the reminder screen. Its answer returns as
                    // result 75 through request 25686.
                    AlarmItem book = books.get(bookIndex);
                    int id = book.id;
                    Intent intent = new Intent(this, SetBookWarnActivity.class);
                    intent.putExtra("id", taskId);
                    intent.putExtra("bookId", id);
                    intent.putExtra("book", (Parcelable) book);
                    startActivityForResult(intent, 25686);
                }
                break;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.commandExpandableListView1) {
            // "取消" replaces "选择" when the long-pressed group holds the current book.
            if (selected != null && selected[0] == expandedGroup) {
                menu.add(0, -1, 0, "取消");
            } else {
                menu.add(0, 0, 0, "选择");
            }
            menu.add(0, 1, 0, "修改");
            menu.add(0, 2, 0, "移除");
            menu.add(0, 3, 0, "设置数量倍数");
            // Offered only for groups after the current one. With `expandedGroup` at 1, groups 2
            // and later get the entry. With -1, every group row and every child gets it.
            if (selected != null && selected[0] > expandedGroup) {
                menu.add(0, 4, 0, "切换单独设置");
            }
            menu.add(0, 5, 0, "设置提醒");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These ids must match the cases in `handleMenuItem`.
        menu.add(0, 11, 0, "添加任务").setIcon(R.drawable.list_add);
        menu.add(0, 20, 0, "任务运行设置").setIcon(R.drawable.icon030);
        menu.add(0, 25, 0, "切换任务书设置").setIcon(R.drawable.homeswitcher);
        menu.add(0, 30, 0, "计算完成时间").setIcon(R.drawable.calculator2);
        menu.add(0, 35, 0, "回溯").setIcon(R.drawable.question);
        menu.add(0, 34, 0, "放弃所有任务,放弃任务运行").setIcon(R.drawable.remove_from_shopping_cart);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed and the binding released, and `remote` is cleared so later
        // checks see it as gone.
        unregisterReceiver(receiver);
        if (remote != null) {
            remote.unbind();
            remote = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("计米器闹钟", getClass().getSimpleName() + "__onOptionsItemSelected");
        // With no service, a new connection is made and the menu action is replayed after the
        // plan, flags and list are reloaded. This path does not bind the listeners again.
        if (remote == null || remote.service == null) {
            //重连remote
            if (remote != null) {
                remote.unbind();
            }
            Handler connectHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 4659) {
                        if (remote == null || remote.service == null) {
                            Log.w("计米器闹钟", getClass().getSimpleName() + "AIDL还未重建");
                            return false;
                        }
                        Log.w("计米器闹钟", getClass().getSimpleName() + "AIDL已经重建");
                        try {
                            schedule = remote.service.getConfig(taskId);
                            boolean[] flags = remote.service.getFlags(taskId);
                            weightEnabled = flags[0];
                            lengthEnabled = flags[1];
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return false;
                        }
                        refreshList();
                        handleMenuItem(item);
                    }
                    return false;
                }
            });
            remote = new AlarmServiceConnector(this, connectHandler);
            return super.onOptionsItemSelected(item);
        }
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    private void handleMenuItem(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                try {
                    // The current book is read fresh so the task screen opens on it. A failure
                    // cancels the action.
                    bookPosition = remote.service.getBookAt(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                intent = new Intent(this, ScheduleControllerActivity.class);
                intent.putExtra("menu", menuName);
                intent.putExtra("position_booksList", bookPosition);
                intent.putExtra("menu_int", taskId);
                startActivityForResult(intent, 25686);
                return;
            case 20: {
                intent = new Intent(this, ZhibiaoActivity.class);
                intent.putExtra("onSchedule", schedule);
                intent.putExtra("isTrue", new boolean[]{weightEnabled, lengthEnabled});
                startActivityForResult(intent, 25686);
                return;
            }
            case 25: {
                //切换任务书设置
                AlarmConfig oldSv = null;
                try {
                    oldSv = remote.service.getSwitchRule(taskId, -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                intent = new Intent(this, SwitchSetActivity.class);
                intent.putExtra("ID", taskId);
                intent.putExtra("sv", oldSv);
                startActivity(intent);
                return;
            }
            case 30:
                intent = new Intent(this, ForecastActivity.class);
                intent.putExtra("id", taskId);
                startActivity(intent);
                return;
            case 35:
                intent = new Intent(this, Record.class);
                intent.putExtra("ip", taskId);
                startActivity(intent);
                return;
            case 34:
                // A running task asks before everything is abandoned. A stopped one is abandoned
                // at once.
                if (running) {//提示是否放弃
                    showConfirm(releaseAllMsg);
                } else {
                    abandonTask();
                }
                break;
        }
    }

    /**
     * Keeps the last item index the service reported. If a read fails, the previous value is
     * returned, starting from -1.
     */
    class IndexHolder {
        int index = -1;

        int fetchIndex() {
            try {
                this.index = remote.service.getItemAt(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return this.index;
        }
    }

    public class GuangboReceiver extends BroadcastReceiver {
        /**
         * Format string for the counter text, read once when the receiver is created.
         */
        String currentIntFormat;

        GuangboReceiver() {
            currentIntFormat = getResources().getString(R.string.current_int);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();
            if (actionStr == null) {
                return;
            }
            switch (actionStr) {
                case "com.mhb.service.GUANGBO":
                    int[] intArray = intent.getIntArrayExtra("mhb");
                    if (intArray == null || intArray.length < 2) {
                        break;
                    }
                    // The first element is 1-based, so 1 refers to task 0.
                    int id = intArray[0] - 1;
                    if (id == taskId) {
                        runButton.setText(String.format(currentIntFormat, intArray[1]));
                    }
                    break;
                case "com.mhb.service.SETMAXGUANGBO":
                    double[] doubleArray = intent.getDoubleArrayExtra("ServiceSetMax");
                    if (doubleArray == null || doubleArray.length < 2) {
                        break;
                    }
                    // The id arrives as a double in the first slot and the new target in the
                    // second. Infinity shows the "未设定" label.
                    id = (int) doubleArray[0];
                    if (id == taskId) {
                        maxMeters = doubleArray[1];
                        maxButton.setText(maxMeters == Double.POSITIVE_INFINITY ? "未设定" : EditItem.formatDecimal(maxMeters));
                        try {
                            boolean[] flags = remote.service.getFlags(id);
                            weightEnabled = flags[0];
                            lengthEnabled = flags[1];
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every target broadcast, whatever task it names, so the current book
                    // is re-read even for other tasks.
                    refreshBook();
                    break;
                case "com.mhb.service.LISTENDGUANGBO":
                    // The whole list is rebuilt from the service before the user is told the book
                    // changed.
                    refreshList();
                    Toast.makeText(Command.this, "换任务书了", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Counts the other tasks that are producing the same item. `onChildSelected` adds this number
     * to the item's remainder before comparing the sum with the item's count.
     */
    private int countOthersUsing(int excludeTaskId, Item item) {
        int count = 0;
        // Task ids 0 to 5 are checked, and the task passed as `excludeTaskId` is skipped.
        for (int i = 0; i < 6; i++) {
            if (i != excludeTaskId) {
                TimingPlan existingConfig = null;
                Item existingItem = null;
                try {
                    existingConfig = remote.service.getConfig(i);
                    // The service hands over copies, so the other task's item is taken from this
                    // screen's books at that task's book and item positions.
                    if (existingConfig != null && existingConfig.secondary != null) {
                        existingItem = books.get(remote.service.getBookAt(i)).items.get(remote.service.getItemAt(i));
                    }
                } catch (RemoteException e) {
                }
                // Counts other tasks whose enabled plan holds the very same Item instance of this
                // screen's books. The == test is identity, not equals. The loop covers task ids
                // 0..5, and a task whose lookup throws counts as not using it.
                if (existingConfig != null && existingConfig.secondary != null && existingConfig.enabled) {
                    if (item == existingItem) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

}
