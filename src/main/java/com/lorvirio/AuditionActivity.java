package com.lorvirio;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import alarm.ui.ParcelableItem;

/**
 * Audition (试听) of sound "tink": plays it, and on confirm saves it for the alarm moment
 * ("ip", "naodian") through the AidlTink binder, or returns result 1 with the reminder
 * ("bookWarnItem") whose sound it has set.
 */
public class AuditionActivity extends FontScaleActivity {
    SoundPlayer player;
    int tink;
    ParcelableItem item;
    private final TinkConnection connection = new TinkConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audition);
        final Intent intent = getIntent();
        tink = intent.getIntExtra("tink", 0);
        player = new SoundPlayer(this);
        item = player.sounds.get(tink);
        TextView nameView = findViewById(R.id.auditionName);
        nameView.setText(item != null ? item.name : "");
        // The pool loads asynchronously: the sound plays once its own sample is ready.
        player.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (item != null && sampleId == item.value && status == 0) player.playSound(tink);
            }
        });
        connection.bind(this);
        Button play = findViewById(R.id.auditionPlay);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.playSound(tink);
            }
        });
        Button confirm = findViewById(R.id.auditionConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(intent);
            }
        });
    }

    private void confirm(Intent intent) {
        WarnItem warnItem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra("bookWarnItem", WarnItem.class) : intent.getParcelableExtra("bookWarnItem");
        Intent data = new Intent();
        if (warnItem != null) {
            warnItem.sound = item;
            data.putExtra("bookWarnItem", warnItem);
            setResult(1, data);
        } else {
            try {
                if (connection.service != null && item != null) {
                    connection.service.saveTinkInfo(intent.getIntExtra("ip", -1), intent.getStringExtra("naodian"), item);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        player.soundPool.release();
        super.onDestroy();
    }
}
