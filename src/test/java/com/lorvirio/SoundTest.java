/*
 * Exercises the sound store of AlarmService together with the screens that manage, choose,
 * audition and record sounds. Sounds are added through the AidlTink binder from files that
 * recording() writes to the cache. The service keeps copies of those files in its files directory
 * and lists them after its built-in sounds, which the tests reach by list position. The helpers
 * drive the management list and the path from a shortcut's context item through a moment to a
 * sound in AuditionActivity. Playback is checked through the shadow SoundPool, or through
 * MediaPlayer info registered beforehand.
 */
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
        // The "MHb_Tink" action makes onBind hand back the sound binder rather than the timer
        // binder.
        return AidlTink.Stub.asInterface(service.onBind(new Intent("MHb_Tink")));
    }

    /** A recording as RecordActivity leaves it in the cache. */
    private static String recording(String name) throws Exception {
        // Three bytes are enough for the file to exist and not be empty; the caller passes its
        // absolute path to putTink.
        File f = new File(AppHost.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f.getAbsolutePath();
    }

    /** 设置 → 铃声管理 → 铃声管理, where a tap deletes the recording at that position. */
    private static void deleteInManagement(MainActivity main, int position) {
        // Management opens from a menu id, and a tap at a position acts on the sound at that
        // position.
        AppHost.selectMenu(main, 280);
        ((ListView) follow(main, SelectTinkActivity.class).findViewById(R.id.tinksListView1)).performItemClick(null, position, position);
    }

    /** A shortcut button's 设置铃声 → the moment at that position → the sound at that position. */
    private static AppHost.Opened<AuditionActivity> audition(MainActivity main, int moment, int sound) {
        // The context item id -273 opens the moments of a shortcut; the moment and sound positions
        // are passed as both the position and the id of the click.
        main.onContextItemSelected(new RoboMenuItem(-273));
        SetTinkActivity moments = follow(main, SetTinkActivity.class);
        ((ListView) moments.findViewById(R.id.tinksListView1)).performItemClick(null, moment, moment);
        SelectTinkActivity select = follow(moments, SelectTinkActivity.class);
        ((ListView) select.findViewById(R.id.tinksListView1)).performItemClick(null, sound, sound);
        return openFor(select, AuditionActivity.class);
    }

    @Test
    public void managementDeletesRecordedSoundsAndRenames() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        // putTink copies each recording into the service's files directory, which the assertion
        // below checks for the first one.
        tinks(service).putTink("甲", recording("a.m4a"));
        tinks(service).putTink("乙", recording("b.m4a"));
        assertTrue(new File(service.getFilesDir(), "a.m4a").isFile());
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 280);
        SelectTinkActivity select = follow(main, SelectTinkActivity.class);
        ListView list = select.findViewById(R.id.tinksListView1);
        // The two recordings come after three built-in sounds, so the list holds 5 rows and the
        // recordings sit at positions 3 and 4.
        assertEquals(5, list.getAdapter().getCount());
        // Tapping a built-in sound leaves it enabled, while tapping the recording at position 3
        // disables it; the pause between taps lets the first one settle.
        list.performItemClick(null, 0, 0);
        assertTrue(service.soundPlayer.sounds.get(0).enabled);
        run(100);
        list.performItemClick(null, 3, 0);
        assertFalse(service.soundPlayer.sounds.get(3).enabled);
        run(100);
        // A disabled row shows its name in this faded colour.
        assertEquals(0x2028AED5, ((android.widget.TextView) list.getChildAt(3).findViewById(R.id.tinknameTextView1)).getCurrentTextColor());

        // A long press is consumed, so its release does not also delete the sound.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4));
        AppHost.Opened<TinkRenameActivity> rename = openFor(select, TinkRenameActivity.class);
        ((EditText) rename.activity.findViewById(R.id.renameEdit)).setText("丙");
        rename.activity.findViewById(R.id.renameConfirm).performClick();
        // Robolectric does not deliver results by itself, so the rename result goes back to the
        // list screen by hand, and both the service and the adapter then carry the new name.
        shadowOf(select).receiveResult(rename.request, shadowOf(rename.activity).getResultCode(), shadowOf(rename.activity).getResultIntent());
        assertEquals("丙", service.soundPlayer.sounds.get(4).name);
        assertEquals("丙", ((ParcelableItem) list.getAdapter().getItem(4)).name);
    }

    @Test
    public void auditionChoosesTheSoundAMomentRingsWith() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        AppHost.Opened<AuditionActivity> audition = audition(AppHost.startApp(), 0, 1);
        // SoundPool plays only after a load is reported, so the load is reported by hand before
        // waiting for the sound to play.
        shadowOf(audition.activity.player.soundPool).notifyResourceLoaded(R.raw.igf, true);
        assertTrue(AppHost.waitFor(() -> shadowOf(audition.activity.player.soundPool).wasResourcePlayed(R.raw.igf)));
        audition.activity.findViewById(R.id.auditionConfirm).performClick();
        // Confirming makes the end moment "终点" of moment group 0 ring with the sound at position
        // 1.
        assertEquals(service.soundPlayer.sounds.get(1).value, tinks(service).getTinkInfo(0, "终点").value);

        AlarmService2 timers = AlarmService2.Stub.asInterface(service.onBind(new Intent(AlarmService.MAIN_ACTION)));
        // A speed of 1000 counts one unit a second, so the target 2 is reached within the three
        // seconds run below.
        timers.setMachineSpeed(1000, 1, -1);
        timers.setTargetValue(2, 1);
        timers.startTimer(1);
        run(3000);
        assertTrue(AppHost.waitFor(() -> shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.igf)));
        // The chosen sound rings at the end instead of R.raw.a, which rings in the other tests
        // where no sound was chosen.
        assertFalse(shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.a));
    }

    @Test
    public void auditionAfterADeletionKeepsTheTappedSoundAcrossARestart() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        tinks(service).putTink("甲", recording("a.m4a"));
        tinks(service).putTink("乙", recording("b.m4a"));
        String b = new File(service.getFilesDir(), "b.m4a").getAbsolutePath();
        MainActivity main = AppHost.startApp();
        // Deleting the recording at position 3 leaves 乙 in the list at position 4, so the audition
        // must still get 乙, with its file path, and not a shifted neighbour.
        deleteInManagement(main, 3);
        AuditionActivity audition = audition(main, 0, 4).activity;
        // The name shown is the position plus one followed by the sound's name.
        assertEquals("5乙", ((android.widget.TextView) audition.findViewById(R.id.auditionName)).getText().toString());
        shadowOf(audition.player.soundPool).notifyPathLoaded(b, true);
        assertTrue(AppHost.waitFor(() -> shadowOf(audition.player.soundPool).wasPathPlayed(b)));
        audition.findViewById(R.id.auditionConfirm).performClick();
        assertEquals(b, tinks(service).getTinkInfo(0, "终点").tag);
        // The chosen path is kept by the service, and after a restart it is loaded again from
        // storage.
        assertEquals(b, tinks(AppHost.restartAlarmService()).getTinkInfo(0, "终点").tag);
    }

    @Test
    public void deletedRecordingNoLongerRingsItsMoment() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        tinks(service).putTink("甲", recording("a.m4a"));
        String a = new File(service.getFilesDir(), "a.m4a").getAbsolutePath();
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 273);
        AppHost.Opened<SetWarnActivity> warn = openFor(main, SetWarnActivity.class);
        ((EditText) warn.activity.findViewById(R.id.setWarnLabel)).setText("2");
        warn.activity.findViewById(R.id.setWarnConfirm).performClick();
        answer(main, warn);
        // Moment 0 gets the recording at position 3, which is then deleted, so when the moment
        // rings it has to fall back to R.raw.a and never play the deleted file.
        audition(main, 0, 3).activity.findViewById(R.id.auditionConfirm).performClick();
        deleteInManagement(main, 3);
        AppHost.setSpeed(main, "60");
        main.findViewById(R.id.naozhongButton6).performClick();
        AppHost.input(main, Input_Activity.class, "5");
        ((androidx.appcompat.widget.SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        run(4500);
        assertTrue(AppHost.waitFor(() -> shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.a)));
        assertFalse(shadowOf(service.soundPlayer.soundPool).wasPathPlayed(a));
    }

    @Test
    public void reminderSoundGoesBackToTheReminderScreen() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        WarnItem warn = new WarnItem("-10", true, false);
        java.util.ArrayList<WarnItem> stored = new java.util.ArrayList<>();
        stored.add(warn);
        // The warn item is stored in the list service under the keys 1 and 4, and it also goes
        // into the extras, so the sound screen has to update both.
        AidlListService.Stub.asInterface(service.onBind(new Intent("list"))).setWarnItems(1, 4, stored);
        Intent intent = new Intent(AppHost.app(), SelectTinkActivity.class);
        intent.putExtra("ip", 2);
        intent.putExtra("bookId", 4);
        intent.putExtra("bookWarnItem", warn);
        SelectTinkActivity select = AppHost.start(SelectTinkActivity.class, intent);
        ((ListView) select.findViewById(R.id.tinksListView1)).performItemClick(null, 2, 2);
        AppHost.Opened<AuditionActivity> audition = openFor(select, AuditionActivity.class);
        audition.activity.findViewById(R.id.auditionConfirm).performClick();
        answer(select, audition);
        // Result code 2118 returns the warn item to the reminder screen, carrying the value of the
        // sound tapped at position 2, and the stored copy gets that same value.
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
        // Recording needs the permission, so it is granted before the start button is clicked.
        AppHost.answerPermission(record, true);
        record.findViewById(R.id.recordStart).performClick();
        run(2000);
        record.findViewById(R.id.recordStop).performClick();
        File temp = record.audioFile;
        assertTrue(temp.isFile());
        // ShadowMediaPlayer only plays sources it has info for; a length of 1000 ms means the 1500
        // ms run below goes past the end and the status shows "播放完毕".
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                temp.getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        record.findViewById(R.id.recordPlay).performClick();
        AppHost.idle();
        assertTrue(RecordActivity.sharedPlayer.isPlaying());
        run(1500);
        assertEquals("播放完毕", ((android.widget.TextView) record.findViewById(R.id.statusTextView1)).getText().toString());
        record.findViewById(R.id.recordSave).performClick();
        // Saving adds the recording as a fourth sound after the three built-in ones and copies the
        // file into the files directory.
        assertEquals(4, service.soundPlayer.sounds.size());
        assertTrue(new File(service.getFilesDir(), temp.getName()).isFile());
        record.findViewById(R.id.recordFinish).performClick();
        Intent dele = shadowOf(AppHost.app()).getNextStartedService();
        while (dele != null && !"dele".equals(dele.getAction())) dele = shadowOf(AppHost.app()).getNextStartedService();
        assertNotNull(dele);
        MyIntentService cleaner = Robolectric.buildService(MyIntentService.class, dele).create().get();
        // onHandleIntent is protected, so it is called by reflection to run the deletion
        // synchronously; after that, the temporary file in the cache is gone.
        java.lang.reflect.Method handle = MyIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(cleaner, dele);
        assertFalse(temp.exists());
    }
}
