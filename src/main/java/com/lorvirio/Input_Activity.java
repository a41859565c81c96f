package com.lorvirio;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Input of a timer's set value: like InputActivity. From the main screen (an "id" extra) its
 * menu also offers the task book, which answers 28 with "Y/N" and no "result".
 */
public class Input_Activity extends InputActivity {
    static final int bookMenuId = 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().hasExtra("id")) {
            menu.add(0, bookMenuId, 0, "任务书").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == bookMenuId) {
            Intent intent = getIntent();
            intent.removeExtra("result");
            intent.putExtra("Y/N", true);
            setResult(answerCode(), intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
