package com.lorvirio;

import static com.lorvirio.AppHost.answer;
import static com.lorvirio.AppHost.follow;
import static com.lorvirio.AppHost.openFor;
import static com.lorvirio.AppHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import alarm.ui.ParcelableItem;

/** Ringtones: the sound store, the sounds of the alarm moments and of reminders, recording. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private static AidlTink tinks(AlarmService service) {
        return AidlTink.Stub.asInterface(service.onBind(new Intent("MHb_Tink")));
    }

    /** A recording as RecordActivity leaves it in the cache. */
    private static String recording(String name) throws Exception {
        File f = new File(AppHost.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f.getAbsolutePath();
    }

    @Test
    public void managementDeletesRecordedSoundsAndRenames() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        tinks(service).putTink("甲", recording("a.m4a"));
        tinks(service).putTink("乙", recording("b.m4a"));
        assertTrue(new File(service.getFilesDir(), "a.m4a").isFile());
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 280);
        SelectTinkActivity select = follow(main, SelectTinkActivity.class);
        ListView list = select.findViewById(R.id.tinksListView1);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(service.soundPlayer.sounds.get(0).enabled);
        list.performItemClick(null, 3, 0);
        assertFalse(service.soundPlayer.sounds.get(3).enabled);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
        AppHost.Opened<TinkRenameActivity> rename = openFor(select, TinkRenameActivity.class);
        ((EditText) rename.activity.findViewById(R.id.renameEdit)).setText("丙");
        rename.activity.findViewById(R.id.renameConfirm).performClick();
        shadowOf(select).receiveResult(rename.request, shadowOf(rename.activity).getResultCode(), shadowOf(rename.activity).getResultIntent());
        assertEquals("丙", service.soundPlayer.sounds.get(4).name);
        assertEquals("丙", ((ParcelableItem) list.getAdapter().getItem(4)).name);
    }

    @Test
    public void auditionChoosesTheSoundAMomentRingsWith() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        MainActivity main = AppHost.startApp();
        main.onContextItemSelected(new RoboMenuItem(-273));
        SetTinkActivity moments = follow(main, SetTinkActivity.class);
        ListView names = moments.findViewById(R.id.tinksListView1);
        assertEquals("终点", names.getAdapter().getItem(0));
        names.performItemClick(null, 0, 0);
        SelectTinkActivity select = follow(moments, SelectTinkActivity.class);
        ListView list = select.findViewById(R.id.tinksListView1);
        list.performItemClick(null, 1, 1);
        AppHost.Opened<AuditionActivity> audition = openFor(select, AuditionActivity.class);
        shadowOf(audition.activity.player.soundPool).notifyResourceLoaded(R.raw.igf, true);
        assertTrue(AppHost.waitFor(() -> shadowOf(audition.activity.player.soundPool).wasResourcePlayed(R.raw.igf)));
        audition.activity.findViewById(R.id.auditionConfirm).performClick();
        answer(select, audition);
        assertEquals(service.soundPlayer.sounds.get(1).value, tinks(service).getTinkInfo(0, "终点").value);

        AlarmService2 timers = AlarmService2.Stub.asInterface(service.onBind(new Intent(AlarmService.MAIN_ACTION)));
        timers.scheduleAlarm(1000, 1, -1);
        timers.setAlarmVolume(2, 1);
        timers.enableAlarm(1);
        run(3000);
        assertTrue(AppHost.waitFor(() -> shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.igf)));
        assertFalse(shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.a));
    }

    @Test
    public void reminderSoundGoesBackToTheReminderScreen() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        WarnItem warn = new WarnItem("-10", true, false);
        java.util.ArrayList<WarnItem> stored = new java.util.ArrayList<>();
        stored.add(warn);
        AidlListService.Stub.asInterface(service.onBind(new Intent("list"))).appendEntries(1, 4, stored);
        Intent intent = new Intent(AppHost.app(), SelectTinkActivity.class);
        intent.putExtra("ip", 2);
        intent.putExtra("bookId", 4);
        intent.putExtra("bookWarnItem", warn);
        SelectTinkActivity select = AppHost.start(SelectTinkActivity.class, intent);
        ((ListView) select.findViewById(R.id.tinksListView1)).performItemClick(null, 2, 2);
        AppHost.Opened<AuditionActivity> audition = openFor(select, AuditionActivity.class);
        audition.activity.findViewById(R.id.auditionConfirm).performClick();
        answer(select, audition);
        assertEquals(2118, shadowOf(select).getResultCode());
        WarnItem back = shadowOf(select).getResultIntent().getParcelableExtra("bookWarnItem");
        assertEquals(service.soundPlayer.sounds.get(2).value, back.sound.value);
        WarnItem kept = (WarnItem) AidlListService.Stub.asInterface(service.onBind(new Intent("list"))).getWarnItems(1, 4).get(0);
        assertEquals(back.sound.value, kept.sound.value);
    }

    @Test
    public void recordingIsSavedAndItsTemporaryFileDeleted() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        RecordActivity record = AppHost.start(RecordActivity.class, null);
        AppHost.answerPermission(record, true);
        record.findViewById(R.id.recordStart).performClick();
        run(2000);
        record.findViewById(R.id.recordStop).performClick();
        File temp = record.audioFile;
        assertTrue(temp.isFile());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                temp.getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        record.findViewById(R.id.recordPlay).performClick();
        AppHost.idle();
        assertTrue(RecordActivity.sharedPlayer.isPlaying());
        run(1500);
        assertEquals("播放完毕", ((android.widget.TextView) record.findViewById(R.id.statusTextView1)).getText().toString());
        record.findViewById(R.id.recordSave).performClick();
        assertEquals(4, service.soundPlayer.sounds.size());
        assertTrue(new File(service.getFilesDir(), temp.getName()).isFile());
        record.findViewById(R.id.recordFinish).performClick();
        Intent dele = shadowOf(AppHost.app()).getNextStartedService();
        while (dele != null && !"dele".equals(dele.getAction())) dele = shadowOf(AppHost.app()).getNextStartedService();
        assertNotNull(dele);
        MyIntentService cleaner = Robolectric.buildService(MyIntentService.class, dele).create().get();
        java.lang.reflect.Method handle = MyIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(cleaner, dele);
        assertFalse(temp.exists());
    }
}
