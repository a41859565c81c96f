/*
 * Shows a help screen with three tab buttons, each of which shows one of three scroll sections and
 * its matching text while hiding the others. Tab 2 also reveals an extra text and a button that
 * opens UseNoticeActivity and closes this screen. All four buttons share the single onClick below,
 * which tells them apart by view id.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 帮助界面
 */
public class HelpActivity extends FontScaleActivity implements View.OnClickListener {
    Button tabButton1;
    Button tabButton2;
    Button tabButton3;
    Button toUseNoticeButton;

    ScrollView sectionScroll1;
    ScrollView sectionScroll2;
    ScrollView sectionScroll3;

    TextView helpText1;
    TextView helpText2;
    TextView helpText3;
    TextView helpText4;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Tabs 1 and 3 break out to the shared tail below. Tab 2, the notice button and unknown
        // ids return early instead.
        switch (v.getId()) {
            case R.id.menuhelpButton1:

                sectionScroll2.setVisibility(View.GONE);
                sectionScroll3.setVisibility(View.GONE);
                sectionScroll1.setVisibility(View.VISIBLE);
                helpText1.setVisibility(View.VISIBLE);
                helpText2.setVisibility(View.GONE);
                helpText3.setVisibility(View.GONE);

                break;

            case R.id.menuhelpButton2:
                sectionScroll1.setVisibility(View.GONE);
                sectionScroll3.setVisibility(View.GONE);
                sectionScroll2.setVisibility(View.VISIBLE);
                helpText1.setVisibility(View.GONE);
                helpText2.setVisibility(View.VISIBLE);
                helpText3.setVisibility(View.GONE);
                // Tab 2 is the only case that shows the extra text and the notice button.
                helpText4.setVisibility(View.VISIBLE);
                toUseNoticeButton.setVisibility(View.VISIBLE);
                // Returns so the tail below does not hide what tab 2 just showed.
                return;

            case R.id.menuhelpButton3:
                sectionScroll1.setVisibility(View.GONE);
                sectionScroll2.setVisibility(View.GONE);
                sectionScroll3.setVisibility(View.VISIBLE);
                helpText1.setVisibility(View.GONE);
                helpText2.setVisibility(View.GONE);
                helpText3.setVisibility(View.VISIBLE);
                break;

            case R.id.menuhelpTo:
                Intent toUseNotice = new Intent(this, UseNoticeActivity.class);
                startActivity(toUseNotice);
                // Finishing means Back from the notice screen does not return to help.
                finish();
                return;

            default:
                // Clicks from any other view change nothing.
                return;
        }
        // Reached only from tabs 1 and 3, which hide the items that tab 2 may have shown.
        helpText4.setVisibility(View.GONE);
        toUseNoticeButton.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_help);

        sectionScroll1 = findViewById(R.id.menuhelpscrollview1);
        sectionScroll2 = findViewById(R.id.menuhelpscrollview2);
        sectionScroll3 = findViewById(R.id.menuhelpscrollview3);

        helpText1 = findViewById(R.id.menuhelpTextView1);
        helpText2 = findViewById(R.id.menuhelpTextView2);
        helpText3 = findViewById(R.id.menuhelpTextView3);
        helpText4 = findViewById(R.id.menuhelpTextView4);

        tabButton1 = findViewById(R.id.menuhelpButton1);
        tabButton2 = findViewById(R.id.menuhelpButton2);
        tabButton3 = findViewById(R.id.menuhelpButton3);

        toUseNoticeButton = findViewById(R.id.menuhelpTo);

        // The activity itself is the listener for all four buttons.
        tabButton1.setOnClickListener(this);
        tabButton2.setOnClickListener(this);
        tabButton3.setOnClickListener(this);
        toUseNoticeButton.setOnClickListener(this);
    }
}
