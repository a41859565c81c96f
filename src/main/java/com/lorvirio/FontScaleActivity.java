/*
 * Base activity that pins the app's font scale and traces lifecycle callbacks. Every getResources
 * call overwrites fontScale with the static JianChaActivity.scale and pushes the configuration
 * back, so text size ignores the system setting. Each lifecycle override calls super first, then
 * logs the runtime class's simple name and the callback under one fixed tag.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that fixes the font scale and logs its lifecycle steps under one tag, prefixed
 * with the concrete screen's name.
 */
@SuppressLint("Registered")
public class FontScaleActivity extends AppCompatActivity {

    @Override
    public Resources getResources() {
        //禁止app字体大小跟随系统字体大小调节
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Set on every lookup, so a new value of the static scale applies to resources fetched
        // after it changes.
        configuration.fontScale = JianChaActivity.scale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getSimpleName of the runtime class, so a subclass named Foo logs
        // Foo-->onActivityResult().
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onActivityResult()");
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onCreat()");
    }
    protected void onDestroy() {
        super.onDestroy();
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onDestroy()");
    }

    protected void onPause() {
        super.onPause();
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onPause()");
    }
    protected void onStart() {
        super.onStart();
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onStart()");
    }
    protected void onStop() {
        super.onStop();
        String tag = this.getClass().getSimpleName();
        Log.d("计米器闹钟",tag+"-->onStop()");
    }
}
