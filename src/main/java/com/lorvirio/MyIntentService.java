/*
 * Deletes a file on the IntentService worker thread, so callers do not block. An intent with
 * action "dele" carries the File in its "del" extra.
 */
package com.lorvirio;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class MyIntentService extends IntentService {

    public MyIntentService() {
        super("MyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if("dele".equals(intent.getAction())){
            File file=(File)intent.getSerializableExtra("del");
            String absolutePath;//删除的文件绝对路径
            if(file!=null&&file.exists()){
                absolutePath=file.getAbsolutePath();//保存要删除的文件的绝对路径
                // A failed delete is only logged, and only when debug is set.
                if(!file.delete()){
                    if(BootScreenActivity.debug) Log.e("计米器闹钟","录音后台未能删除"+absolutePath);
                }
            }
        }
    }
}
