/*
 * Collects a book's name, remark, weight, length and three spinner choices (type, color,
 * material), either for a new book or for one being edited, and hands the book back to
 * ScheduleControllerActivity. onCreate binds the views and fills the spinners from
 * SharedPreferences before readIntent runs, because showBook needs the adapters in place. The
 * intent action picks the mode for every later step, so with no action both buttons do nothing.
 * Picking a spinner's last entry opens EditFragment, whose answer arrives in onResult and is
 * stored back. The next button detours through CreatBookItemActivity and relays its result to this
 * activity's caller.
 */
package com.lorvirio;

import alarm.ui.FragmentToActivityCallBack;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CreatBookTypeActivity extends FontScaleActivity
        implements FragmentToActivityCallBack {

    MySpinner typeSpinner;
    MySpinner colorSpinner;
    MySpinner materialSpinner;

    EditText lengthEdit;

    EditText weightEdit;

    Button nextButton;
    Button finishButton;

    EditText nameEdit;
    EditText remarkEdit; // 备注
    AlarmServiceConnector serviceHandler;
    private int bookAt;

     /**
      * Indexed 0 type, 1 color, 2 material, the same order used by spinnerIndex, selectedValues,
      * spinnerKeys, adapters and spinnerLists.
      */
     MySpinner[] spinners;
     // 当前选中的值
     String[] selectedValues = {"", "", ""};
     // 下拉列表项的SharedPreferences键
     private final static String[] spinnerKeys = {
            "spinner1_strings", "spinner2_strings", "spinner3_strings"
    };
     // 下拉列表的适配器
     SwipeAdapter[] adapters;
    // 下拉列表项
    ArrayList<String>[] spinnerLists;
    // 初始化下拉列表
    private void setupSpinners() {
        // Each spinner's list comes from preferences. When any stored piece is missing, the list
        // is seeded from its string array and saved at once, so later launches read the stored
        // copy, including items the user added.
        for (int i = 0; i < 3; i++) {
            spinnerLists[i] = loadSpinnerItems(i);
            if (spinnerLists[i] == null) {
                spinnerLists[i] = new ArrayList<String>();
                String[] initialItems;

                if (i == 0) {
                    initialItems = getResources().getStringArray(R.array.pe_type);
                } else if (i == 1) {
                    initialItems = getResources().getStringArray(R.array.pe_color);
                } else {
                    initialItems = getResources().getStringArray(R.array.pe_caiqie);
                }
                Collections.addAll(spinnerLists[i], initialItems);

                saveSpinnerItems(spinnerLists[i], i);
            }

            adapters[i] = new SwipeAdapter(this, spinnerLists[i]);
            spinners[i].setAdapter(adapters[i]);
        }
    }

    AlarmItem book=null;
    String action=null;
    private void showBook(){
        String name = book.name;
        // Names longer than 10 characters are cut to their first 10, so a 14-character name shows
        // only its first 10.
        String shortBookName = name.length() > 10 ? name.substring(0, 10) : name;
        nameEdit.setText(shortBookName);
        remarkEdit.setText(book.remark);//备注
        weightEdit.setText(EditItem.formatNumber(book.weight));
        lengthEdit.setText(EditItem.formatNumber(book.length));

        spinners[0].setSpinnerVal(book.type);
        spinners[1].setSpinnerVal(book.color);
        spinners[2].setSpinnerVal(book.material);
        selectedValues = new String[]{book.type, book.color, book.material};

    }

    //返回计划书
    private void returnBookToSchedule() {
        collectInput();

        Intent intent = new Intent(this, ScheduleControllerActivity.class);
        intent.putExtra("AssignmentBook_data", (Parcelable) book);
        // 79 matches the code onActivityResult sends when bookAt is -1, the new-book case.
        setResult(79, intent);
        finish();

    }

    private int spinnerIndex(MySpinner mySpinner) {
        // Maps a spinner view to its slot 0 to 2 by layout id. Any other view gives -1, which both
        // item listeners take as a reason to ignore the event.
        final int id = mySpinner.getId();
        if (id == R.id.creatbooktypeSpinner1) return 0;
        if (id == R.id.creatbooktypeSpinner2) return 1;
        if (id == R.id.creatbooktypeSpinner3) return 2;
        return -1;
    }
    //读取下拉框项目
    private ArrayList<String> loadSpinnerItems(int index) {
        // Lists are stored in three pieces: the first item under index + ".1", the last under
        // index + ".3", and the middle as a string set under spinnerKeys[index]. If any piece is
        // missing, the method returns null to trigger seeding.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> items = prefs.getStringSet(spinnerKeys[index], null);
        String firstString = prefs.getString(index + ".1", null);
        String lastString = prefs.getString(index + ".3", null);

        if (firstString == null || lastString == null || items == null) {
            return null;
        }

        // A set has no order and no duplicates, so the middle items come back in whatever order
        // the set gives. Example: a saved A,B,C,D reloads as A, then B and C in set order, then D.
        ArrayList<String> result = new ArrayList<>(items);
        result.add(0, firstString); // 添加第一个字符串
        result.add(lastString);   // 添加最后一个字符串
        return result;
    }

    /**
     * 读取输入：名称、备注、重量、长度、类型、颜色、材质
     */
    private void collectInput(){
        book.name= DurationParser.removeSpaces(nameEdit.getText().toString());
        book.remark= remarkEdit.getText().toString().trim();
        String weightStr = weightEdit.getText().toString();
        String lengthStr = lengthEdit.getText().toString();
        String sanitizedWeight = DurationParser.removeSpaces(weightStr);
        String sanitizedLength = DurationParser.removeSpaces(lengthStr);
        // A blank field or a lone "." keeps the book's previous weight or length instead of
        // reaching parseDouble, which would throw on them.
        if (sanitizedWeight != null && !sanitizedWeight.equals("") && !sanitizedWeight.equals(".")) {
            book.weight = Double.parseDouble(sanitizedWeight);
        }
        if (sanitizedLength != null && !sanitizedLength.equals("") && !sanitizedLength.equals(".")) {
            book.length = Double.parseDouble(sanitizedLength);
        }
        // selectedValues holds the edited book's values from showBook and changes in
        // onItemSelected. A spinner the user never touches keeps that value, "" for a new book.
        book.type= selectedValues[0];
        book.color= selectedValues[1];
        book.material= selectedValues[2];

    }
    /**
     * Defaults used until the service reports its modes; both are passed to CreatBookItemActivity
     * by the next button.
     */
    boolean isOneModer=true;
    boolean isInOsder=true;

    private void showFragment(Fragment fragment, String tag) {
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) return;// 片段已显示

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_input, fragment, tag);
        // addToBackStack lets the back key remove the fragment instead of leaving the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void saveSpinnerItems(ArrayList<String> items, int index) {
        int len = items.size();
        // Fewer than two items have no separate first and last, so nothing is written.
        if (len < 2) return;
        // Works on a copy so that the caller's list, which backs an adapter, keeps its ends.
        ArrayList<String> localItems = (ArrayList<String>) items.clone();

        // 取出首尾字符串
        String firstString = localItems.get(0);
        String lastString = localItems.get(len - 1);

        localItems.remove(len - 1); // 先移除尾部
        localItems.remove(0);        // 再移除头部（剩下中间部分）
        HashSet<String> value = new HashSet<>(localItems); // 中间部分存为集合

        // SharedPreferences 批量写入
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(index + ".1", firstString)
                .putStringSet(spinnerKeys[index], value)
                .putString(index + ".3", lastString)
                .apply();
    }

    private void readIntent() {
        Intent intent = getIntent();
        action=intent.getAction();
        if(action!=null){
        switch (action){
            case "ScheduleControllerActivity.ACTION":
                //新建
                int[] bookIds=intent.getIntArrayExtra("bookIds");
                if(bookIds!=null){
                    int count=bookIds.length;
                    // Random ids in 0..999 are drawn until one is not in bookIds. On a clash the
                    // loop restarts with i = -1, so the new id is checked against every entry
                    // again. With 1000 or more ids the activity finishes instead, since 0..999
                    // could then all be taken and the search would never end.
                    if(count>=1000){
                        finish();
                        break;
                    }
                    int id=(int)(Math.random()*1000);
                    for (int i = 0; i < count; i++) {
                        if(bookIds[i]==id){
                            id=(int)(Math.random()*1000);
                            i=-1;
                        }
                    }
                    book=new AlarmItem(id);
                }

                break;
            case "ScheduleControllerActivity":
                //编辑
                book=Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?intent.getParcelableExtra("book",AlarmItem.class) :intent.getParcelableExtra("book");
                bookAt = intent.getIntExtra("book_at",-1);
                showBook();
                break;
        }
        }
    }

    //初始化服务连接
    protected void initServiceHandler() {
        // 初始化Handler回调
        Handler mainHandler = new Handler(msg -> {
            // Message 4659 from AlarmServiceConnector marks the connection, and only then are the
            // mode flags read from the remote service. Returning false leaves the message to the
            // handler's default processing.
            if (msg.what == 4659) {
                // 服务已连接
                try {
                    isOneModer=serviceHandler.service.isOneMode();
                    isInOsder=serviceHandler.service.isInOsd();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return false;
        });

        // 创建服务连接器
        serviceHandler = new AlarmServiceConnector(this,mainHandler);
    }
    @Override
    public void onResult(int requestCode, int resultCode, Bundle data) {
        if (data == null) return;
        // Result code 28 comes from EditFragment, whose requestCode was set to the spinner index +
        // 1, hence the minus one.
        if (resultCode == 28) {
            int index = requestCode - 1;
            boolean isSuccess = data.getBoolean("Y/N", false);
            if (isSuccess) {// 获取编辑后的值
                String result = data.getString("result",null);
                if(result!=null){
                    int len = spinnerLists[index].size();
                    // The new entry goes just before the last one, so the last entry stays at the
                    // end. Example: size 4 inserts at 3, and an empty list inserts at 0.
                    spinnerLists[index].add(len>0?len-1:0, result);
                    adapters[index].notifyDataSetChanged();
                    saveSpinnerItems(spinnerLists[index], index);
                }
            }
            // The drop-down reopens whether or not an entry was added.
            spinners[index].showDropDown();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;

        // Request 79 is the next button's launch of CreatBookItemActivity. Result 95 carries the
        // finished book, which is passed straight on to this activity's caller.
        if (requestCode == 79 && resultCode == 95) {
            AlarmItem toEditBook = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? data.getParcelableExtra("AssignmentBook_data", AlarmItem.class)
                    : data.getParcelableExtra("AssignmentBook_data"));

            bookAt = data.getIntExtra("book_at",-1);
            boolean isRemote = data.getBooleanExtra("isRemote",false);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("AssignmentBook_data", (Parcelable) toEditBook);
            returnIntent.putExtra("book_at", bookAt);
            returnIntent.putExtra("isRemote", isRemote);
            // 78 when bookAt is set (the edit case) and 79 for a new book, matching the codes used
            // by the finish button and returnBookToSchedule.
            int currentResult = (bookAt != -1) ?  78 : 79;
            setResult(currentResult, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.creatbook_type);

        nameEdit = findViewById(R.id.creatbooktypeEditText1);
        remarkEdit = findViewById(R.id.creatbooktypeEditText2);
        weightEdit = findViewById(R.id.creatbooktypeEditText3);
        lengthEdit = findViewById(R.id.creatbooktypeEditText4);
        nextButton = findViewById(R.id.creatbooktypeButton1);
        finishButton = findViewById(R.id.creatbooktypeButton2);
        typeSpinner = findViewById(R.id.creatbooktypeSpinner1);
        colorSpinner = findViewById(R.id.creatbooktypeSpinner2);
        materialSpinner = findViewById(R.id.creatbooktypeSpinner3);
        spinners = new MySpinner[]{typeSpinner, colorSpinner, materialSpinner};
        spinnerLists = new ArrayList[3];
        adapters = new SwipeAdapter[3];

        // Must run before readIntent, since showBook sets spinner values through the adapters made
        // here.
        setupSpinners();

        initServiceHandler();
        readIntent();

        MySpinner.ItemListener spinnerItemListener=new MySpinner.ItemListener() {
                @Override
                public void onItemSelected(MySpinner parent, int position) {
                    final int index = spinnerIndex(parent);
                    if (index < 0) return;
                    Log.i("张小明", "mSpinner.setOnItemClickListene.onClick:" + position + "/" + spinnerLists[index].size());

                    // 直接判断是否是添加新选项（最后一个位置）
                    if (position < spinnerLists[index].size() - 1) {
                        selectedValues[index] = spinnerLists[index].get(position);

                    } else {
                        // In a list with a single entry, position 0 is also the last, so that
                        // entry is both selected and used to open the editor.
                        if (position == 0 & spinnerLists[index].size()==1) {
                            selectedValues[index] = spinnerLists[index].get(position);
                        }
                        // 输入新数据，修改旧数据
                        Fragment fragment = new EditFragment();
                        Bundle args = new Bundle();
                        // requestCode carries index + 1 so onResult can find the spinner;
                        // string_data passes the list's first entry.
                        args.putInt("requestCode", index + 1);
                        args.putInt("int_data", 0);
                        args.putString("string_data", spinnerLists[index].get(0));
                        fragment.setArguments(args);
                        // The fixed tag "03" lets showFragment skip a second editor while one is
                        // already showing.
                        showFragment(fragment, "03");

                    }
                }

                @Override
                public void onItemRemoved(MySpinner parent, int position) {
                    final int index = spinnerIndex(parent);
                    if (index < 0) return;

                    // Writes the spinner's list as it now stands, so the change survives the next
                    // launch.
                    saveSpinnerItems(spinnerLists[index], index);

                }
            };

        for (MySpinner spinner : spinners) {
            spinner.setOnItemListener(spinnerItemListener);

        }

        nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(action==null)return;
                    collectInput();
                    //获取到了“计划书句柄”、“输入数据”   ,到组成窗窗口，进行组成
                    Intent intent = new Intent(CreatBookTypeActivity.this, CreatBookItemActivity.class);

                    // The action passed on tells CreatBookItemActivity which mode it is in; only
                    // edit mode adds book_at.
                    if(action.equals("ScheduleControllerActivity.ACTION")) {
                        intent.setAction("CreatBookTypeActivity.action");

                    }else if(action.equals("ScheduleControllerActivity")){
                        intent.setAction("ScheduleControllerActivity");
                        intent.putExtra("book_at", bookAt);
                    }
                    intent.putExtra("AssignmentBook_data", (Parcelable) book);
                    intent.putExtra("isOneModer",isOneModer);
                    intent.putExtra("isInOsder",isInOsder);
                    // Request code 79 is what onActivityResult waits for.
                    startActivityForResult(intent,79);
               }
            });

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(action==null)return;
                switch (action){
                    case "ScheduleControllerActivity.ACTION":
                        returnBookToSchedule();
                        break;
                    case "ScheduleControllerActivity":
                        // Edit mode returns code 78 with isRemote set to false.
                        collectInput();
                        Intent intent = new Intent(CreatBookTypeActivity.this, ScheduleControllerActivity.class);
                        intent.putExtra("AssignmentBook_data", (Parcelable) book);
                        intent.putExtra("book_at",bookAt);
                        intent.putExtra("isRemote",false);
                        setResult(78, intent);
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service connection; setting it to null makes any later pass skip this.
        if(serviceHandler!=null){
            serviceHandler.unbind();
            serviceHandler = null;
        }
        super.onDestroy();
    }
}
