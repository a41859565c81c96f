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

import java.util.HashSet;
import java.util.Map;

/**
 * Audition (试听) of the sound at position "tink" of the list AlarmService hands out (getTinkMap):
 * plays it on this screen's own pool, and on confirm saves it for the alarm moment ("ip",
 * "naodian") through the AidlTink binder, or returns result 1 with the reminder ("bookWarnItem")
 * whose sound it has set.
 */
public class AuditionActivity extends FontScaleActivity {
    SoundPlayer player;
    int tink;
    /** AlarmService's own sound at position tink; null until the binder has arrived. */
    ParcelableItem item;
    /** The same sound in this screen's player: its key and its sample, -1 when it has none. */
    private int local = -1;
    private int sample = -1;
    private final HashSet<Integer> loaded = new HashSet<>();
    private final TinkConnection connection = new TinkConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audition);
        final Intent intent = getIntent();
        tink = intent.getIntExtra("tink", 0);
        player = new SoundPlayer(this);
        final TextView nameView = findViewById(R.id.auditionName);
        // The pool loads asynchronously: the sound plays once both its sample and the service's list are there.
        player.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) return;
                loaded.add(sampleId);
                if (sampleId == sample) player.playSound(local);
            }
        });
        connection.onConnected = new Runnable() {
            @Override
            public void run() {
                try {
                    item = TinkMapHelper.toItemMap(connection.service.getTinkMap()).get(tink);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                nameView.setText(item != null ? item.name : "");
                local = item != null ? localKey(item) : -1;
                sample = local >= 0 ? player.sounds.get(local).value : -1;
                if (loaded.contains(sample)) player.playSound(local);
            }
        };
        connection.bind(this);
        Button play = findViewById(R.id.auditionPlay);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.playSound(local);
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

    /** The key of sound in this screen's player: a built-in keeps its key, a recording is found by its file. */
    private int localKey(ParcelableItem sound) {
        if (sound.tag == null) return tink;
        for (Map.Entry<Integer, ParcelableItem> e : player.sounds.entrySet()) {
            if (sound.tag.equals(e.getValue().tag)) return e.getKey();
        }
        return -1;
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
