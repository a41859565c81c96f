package com.lorvirio;

import android.content.Intent;
import android.os.Bundle;

import alarm.ui.FragmentToActivityCallBack;

/**
 * One-field input: hosts EditFragment with the intent's extras as its arguments and returns to
 * the caller with "Y/N" and "result" on the launching intent, so the caller's "requestCode" extra
 * comes back with them.
 */
public class InputActivity extends FontScaleActivity implements FragmentToActivityCallBack {

    /** The result code this screen answers with. */
    int answerCode() {
        return 28;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            EditFragment fragment = new EditFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "input").commitNow();
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle data) {
        Intent intent = getIntent();
        intent.putExtras(data);
        setResult(answerCode(), intent);
    }
}
