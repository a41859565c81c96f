/*
 * Tests the counters of the main screen together with AlarmService, which keeps the readings,
 * targets, flags and records behind them. Each test sets values through the screens or directly
 * through the AlarmService2 binder, moves the clock with run, and reads the result back through
 * the binder, the views, static fields of the service, broadcasts or notifications. The tests that
 * restart the service check that what it stores is loaded again. Typed speeds per minute are
 * stored scaled, as 60 gives one unit a second, so run(3000) at "60" adds about 3 to a reading.
 */
package com.lorvirio;

import static com.lorvirio.AppHost.answer;
import static com.lorvirio.AppHost.input;
import static com.lorvirio.AppHost.openFor;
import static com.lorvirio.AppHost.run;
import static com.lorvirio.AppHost.setSpeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The metre counters of the main screen, run through AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static String text(Activity a, int id) {
        // Reads the text of a view by id; it fails if that view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlarmService2 binder(AlarmService service) {
        // Binding with MAIN_ACTION gives the timer interface, and asInterface returns the
        // service's own binder, so its calls act on this service directly.
        return AlarmService2.Stub.asInterface(service.onBind(new Intent(AlarmService.MAIN_ACTION)));
    }

    @Test
    public void startLoadsWhatTheServiceKeeps() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        AlarmService2 timers = binder(service);
        timers.setGroupName("甲", 1);
        timers.setTargetValue(120, 1);
        timers.setShortcutLabel("快", 1);
        // The values are written before the main screen starts, so they appear only if the screen
        // loads them from the service when it starts.
        timers.setReading(35, 2, SystemClock.elapsedRealtime(), true);
        MainActivity main = AppHost.startApp();
        assertEquals("甲", text(main, R.id.naozhongTextView1));
        assertEquals("120", text(main, R.id.naozhongButton6));
        assertEquals("快", text(main, R.id.main2Button1));
        assertEquals("35", text(main, R.id.naozhongButton4));
    }

    @Test
    public void machineSettingsComeBackAfterRestart() throws Exception {
        MainActivity main = AppHost.startApp();
        main.findViewById(R.id.naozhongTextView1).performClick();
        AppHost.Opened<SetV_Activity> setV = openFor(main, SetV_Activity.class);
        ((EditText) setV.activity.findViewById(R.id.name_edit)).setText("一号");
        ((EditText) setV.activity.findViewById(R.id.v_edit)).setText("30");
        ((EditText) setV.activity.findViewById(R.id.qianyin_edit)).setText("2.5");
        setV.activity.findViewById(R.id.button2).performClick();
        answer(main, setV);

        AlarmService service = AppHost.restartAlarmService();
        AlarmService2 timers = binder(service);
        // The typed 30 per minute is stored as 30 × 1000 / 60 = 500; after the restart it must be
        // read back from storage, together with the name and the 2.5.
        assertEquals(500, timers.getSpeed(1), 1e-9);
        assertEquals(2.5, timers.getQianValues()[0], 1e-9);
        assertEquals("一号", timers.getGroupNames()[0]);
        MainActivity again = AppHost.startApp();
        assertEquals("一号", text(again, R.id.naozhongTextView1));
    }

    @Test
    public void speedScreenWorksWhereTheDecimalSeparatorIsAComma() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        // In the German locale a decimal comma is used, so this checks that the speed still parses
        // and scales to 500; the default locale is put back in finally so other tests are not
        // affected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            MainActivity main = AppHost.startApp();
            setSpeed(main, "60");
            main.findViewById(R.id.naozhongTextView1).performClick();
            AppHost.Opened<SetV_Activity> setV = openFor(main, SetV_Activity.class);
            ((android.widget.CheckBox) setV.activity.findViewById(R.id.v_relevancy_checkBox)).setChecked(true);
            ((EditText) setV.activity.findViewById(R.id.v_edit)).setText("30");
            setV.activity.findViewById(R.id.button2).performClick();
            answer(main, setV);
            assertEquals(500, binder(AppHost.startAlarmService()).getSpeed(1), 1e-9);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void runningTimerCountsRingsAndNotifies() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        setSpeed(main, "60");
        main.findViewById(R.id.naozhongButton6).performClick();
        input(main, Input_Activity.class, "5");
        assertEquals("5", text(main, R.id.naozhongButton6));

        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // At one unit a second, three seconds show 2 or 3, since the first tick can land on either
        // side of the boundary.
        run(3000);
        int shown = Integer.parseInt(text(main, R.id.naozhongButton3));
        assertTrue("counts up: " + shown, shown >= 2 && shown <= 3);
        assertTrue(AlarmService.channelEnabled[0]);
        assertEquals(5, AlarmService.getTarget(0), 1e-9);

        // By six seconds the target 5 has passed, so the alarm sound, notification 100 and the
        // vibration must all have started.
        run(3000);
        assertTrue(Integer.parseInt(text(main, R.id.naozhongButton3)) >= 5);
        assertTrue(AlarmService.getWholeMetres(0) >= 5);
        assertTrue(AppHost.waitFor(() -> shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.a)));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(100));
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void rungSetValueDoesNotRingAgainAfterARestart() throws Exception {
        MainActivity main = AppHost.startApp();
        setSpeed(main, "60");
        main.findViewById(R.id.naozhongButton6).performClick();
        input(main, Input_Activity.class, "3");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        run(4000);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(100));
        // The notification is cancelled before the restart, so one that appeared again would have
        // to come from the restarted service ringing the same set value again.
        manager.cancel(100);
        AppHost.restartAlarmService();
        run(2000);
        assertNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void switchIsRefusedWithoutSpeedAndStopsCounting() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        SwitchCompat switch1 = main.findViewById(R.id.naozhongSwitch1);
        switch1.setChecked(true);
        // Without a speed the switch flips back off at once.
        assertFalse(switch1.isChecked());
        setSpeed(main, "60");
        switch1.setChecked(true);
        run(2000);
        switch1.setChecked(false);
        // Once the switch is off, the reading must stay the same over the following five seconds.
        double stopped = binder(service).getReading(1);
        run(5000);
        assertEquals(stopped, binder(service).getReading(1), 1e-9);
        assertFalse(AlarmService.channelEnabled[0]);
    }

    @Test
    public void typedReadingCountsFromTheTap() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // The clock is read at the tap, and the typed 25 counts from that moment, not from when
        // the value is delivered: after the two seconds below the reading is about 27.
        long tap = SystemClock.elapsedRealtime();
        main.findViewById(R.id.naozhongButton3).performClick();
        AppHost.Opened<InputTvActivity> tv = openFor(main, InputTvActivity.class);
        run(2000);
        AppHost.type(tv.activity, "25");
        answer(main, tv);
        assertEquals(25 + (SystemClock.elapsedRealtime() - tap) / 1000.0, binder(service).getReading(1), 0.01);
    }

    @Test
    public void setValueIsBroadcast() throws Exception {
        MainActivity main = AppHost.startApp();
        AppHost.startAlarmService();
        main.findViewById(R.id.naozhongButton7).performClick();
        input(main, Input_Activity.class, "12.5");
        Intent sent = null;
        // Only the last SETMAXGUANGBO broadcast is kept; its array holds 1 first and the typed
        // 12.5 second.
        for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (AlarmService.SETMAXGUANGBO.equals(i.getAction())) sent = i;
        }
        assertNotNull(sent);
        double[] max = sent.getDoubleArrayExtra("ServiceSetMax");
        assertEquals(1, max[0], 0);
        assertEquals(12.5, max[1], 1e-9);
    }

    @Test
    public void momentsOfTheLabelRingBeforeTheEnd() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        AppHost.selectMenu(main, 273);
        AppHost.Opened<SetWarnActivity> warn = openFor(main, SetWarnActivity.class);
        ((EditText) warn.activity.findViewById(R.id.setWarnLabel)).setText("3/1");
        ((EditText) warn.activity.findViewById(R.id.setWarnNoEnable)).setText("1");
        warn.activity.findViewById(R.id.setWarnConfirm).performClick();
        answer(main, warn);
        List<String> names = AidlTink.Stub.asInterface(service.onBind(new Intent("MHb_Tink"))).getTinkNames(0);
        // The label "3/1" gives moments 3 and 1 before the end, followed by "终点"; setting "1" as
        // not enabled keeps moment 1 from ringing.
        assertEquals(List.of("3", "1", "终点"), names);

        setSpeed(main, "60");
        main.findViewById(R.id.naozhongButton6).performClick();
        input(main, Input_Activity.class, "10");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // With target 10 at one unit a second, moment 3 is due at 7 s: not yet rung at 5 s, rung
        // by 8 s, and the end follows at 10 s, within the 11 s reached below.
        run(5000);
        assertFalse(service.state.rung[0].contains("3"));
        run(3000);
        assertTrue(service.state.rung[0].contains("3"));
        assertFalse(service.state.rung[0].contains("终点"));
        assertTrue(AppHost.waitFor(() -> shadowOf(service.soundPlayer.soundPool).wasResourcePlayed(R.raw.a)));
        run(3000);
        assertTrue(service.state.rung[0].contains("终点"));
        assertFalse("switched off", service.state.rung[0].contains("1"));
    }

    @Test
    public void zeroOfARunningTaskAsksForAFinishedProduct() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        AlarmService2 timers = binder(service);
        timers.setTaskRunning(true, 0);
        timers.setTargetValue(10, 1);
        timers.setReading(4, 1, SystemClock.elapsedRealtime(), true);
        MainActivity main = AppHost.startApp();
        run(1000);
        Button reset = main.findViewById(R.id.naozhongButton2);
        // The first click does not zero; only a second click zeros the reading, and during a
        // running task that counts as an early zero, which opens the confirm dialog.
        reset.performClick();
        assertEquals(4, timers.getReading(1), 1e-9);
        reset.performClick();
        AppHost.idle();
        assertEquals(0, timers.getReading(1), 1e-9);
        assertTrue(timers.isZeroedEarly(0));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialogFragment"));
        // Confirming the dialog clears the early-zero flag.
        main.onConfirmed(main.resetConfirmMessage, true);
        assertFalse(timers.isZeroedEarly(0));
    }

    @Test
    public void zeroAfterTheCountedPieceAsksNothing() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        // After this running task has been set up, its counted piece is already complete at the
        // time of the zero, so the double click zeros without opening a dialog.
        AppHost.runningTask(service, 4, new double[]{1, 4, 1}, new double[]{1, 12, 1});
        binder(service).setTaskRunning(true, 0);
        MainActivity main = AppHost.startApp();
        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        run(5500);
        assertEquals("12", text(main, R.id.naozhongButton6));
        Button reset = main.findViewById(R.id.naozhongButton2);
        reset.performClick();
        reset.performClick();
        AppHost.idle();
        assertEquals(0, binder(service).getReading(1), 0.1);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialogFragment"));
    }

    @Test
    public void measuredSpeedIsStoredAndBroadcast() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        main.findViewById(R.id.naozhongButton1).performClick();
        assertEquals(main.getString(R.string.cesuzhong), text(main, R.id.naozhongButton1));
        main.findViewById(R.id.naozhongButton3).performClick();
        // Two readings ten seconds apart, 100 and 110, measure 10 units in 10 s, which is stored
        // as 1000 within 10 and broadcast as "ServiceSetV".
        input(main, InputTvActivity.class, "100");
        run(10000);
        main.findViewById(R.id.naozhongButton3).performClick();
        input(main, InputTvActivity.class, "110");
        assertEquals(1000, binder(service).getSpeed(1), 10);
        assertEquals(main.getString(R.string.complete_velocity), text(main, R.id.naozhongButton1));
        boolean sent = false;
        for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
            sent |= "ServiceSetV".equals(i.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void deniedZeroDuringMeasurementLeavesTheReadingWhole() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        main.findViewById(R.id.naozhongButton6).performClick();
        input(main, Input_Activity.class, "100");
        main.findViewById(R.id.naozhongButton1).performClick();
        main.findViewById(R.id.naozhongButton3).performClick();
        input(main, InputTvActivity.class, "40");
        Button reset = main.findViewById(R.id.naozhongButton2);
        // The double click zeros the reading during the measurement; when the second reading
        // arrives, the dialog asks about that zero, and answering no keeps 110 as the reading.
        reset.performClick();
        reset.performClick();
        AppHost.idle();
        run(10000);
        main.findViewById(R.id.naozhongButton3).performClick();
        input(main, InputTvActivity.class, "110");
        android.app.AlertDialog asked = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(110, binder(service).getReading(1), 0.5);
    }

    @Test
    public void zeroDuringMeasurementIsRemembered() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        AlarmService2 timers = binder(service);
        timers.setMeasuring(0, true);
        timers.setReading(40, 1, SystemClock.elapsedRealtime(), true);
        // Each zero during a measurement records the reading before it: 40, then 35 after the
        // recordShortcut call, so one zero comes before the record.
        timers.setReading(0, 1, SystemClock.elapsedRealtime(), true);
        timers.noteZeroed(1);
        run(1000);
        service.recordShortcut();
        run(1000);
        timers.setReading(35, 1, SystemClock.elapsedRealtime(), true);
        timers.setReading(0, 1, SystemClock.elapsedRealtime(), true);
        timers.noteZeroed(1);
        assertEquals(List.of(40.0, 35.0), timers.getResetMetres(0));
        assertEquals(1, timers.countResetsBeforeRecord(0));
        // Ending the measurement clears the list of readings before zeros.
        timers.setMeasuring(0, false);
        assertTrue(timers.getResetMetres(0).isEmpty());
    }

    @Test
    public void powerKeyRecordsAndRestores() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        AlarmService2 timers = binder(service);
        AppHost.selectMenu(main, 534);
        AppHost.Opened<PowerKeyActivity> key = openFor(main, PowerKeyActivity.class);
        // The first radio button with the confirm button enables the power key, and the value only
        // reaches the service after answer delivers the result.
        key.activity.findViewById(R.id.powerRadioButton1).performClick();
        key.activity.findViewById(R.id.powerButton).performClick();
        answer(main, key);
        assertTrue(timers.isPowerKeyEnabled());

        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        run(4000);
        // Screen off while counting records about 4 units at four seconds; six seconds later the
        // reading is about 10.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
        assertTrue(timers.hasRecord(1));
        assertEquals(4, timers.getRecordMetres(1), 0.2);
        run(6000);
        // With true the recorded 4 is taken off, leaving 6; with false it is added back, giving
        // 10.
        timers.resetOrRestore(1, true);
        assertEquals(6, timers.getReading(1), 0.2);
        timers.resetOrRestore(1, false);
        assertEquals(10, timers.getReading(1), 0.2);
        timers.clearRecord(0);
        assertFalse(timers.hasRecord(1));
    }

    @Test
    public void powerModeStartsKeepAliveWhileCounting() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        binder(service).setPowerMode(1);
        // setPowerMode also sets the static currentPowerMode, which the screen-off handling reads.
        assertEquals(1, AlarmService.currentPowerMode);
        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // Earlier activity starts are cleared so the next started activity found is the one that
        // screen off causes.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(KeepLiveActivity.class.getName(), started.getComponent().getClassName());
        // When the screen comes back on, the service broadcasts the finish action for the
        // keep-alive screen.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idle();
        boolean finish = false;
        for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
            finish |= "com.mhb.alarm_FinishActivity".equals(i.getAction());
        }
        assertTrue(finish);
    }

    @Test
    public void flagsAreKeptAcrossRestart() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        AlarmService2 timers = binder(service);
        // setIntercept and setQuiet take a position one above the array index they fill (2 gives
        // [1], 3 gives [2]), while setTaskRunning and setBookChecked fill the index they are
        // given.
        timers.setIntercept(true, 2);
        timers.setQuiet(true, 3);
        timers.setTaskRunning(true, 4);
        timers.setBookChecked(true, 5);
        timers.setKzq(true, 1);
        timers.setNoEnable("1/2", 2);
        timers.setReminderModes(new boolean[]{false, true});
        timers.setRefreshSeconds(0.5);
        timers = binder(AppHost.restartAlarmService());
        assertTrue(timers.getInterceptFlags()[1]);
        assertTrue(timers.getQuietFlags()[2]);
        assertTrue(timers.getTaskRunning()[4]);
        assertTrue(timers.getBookChecked()[5]);
        assertTrue(timers.getKzq(1));
        assertEquals("1/2", timers.getNoEnable(2));
        assertFalse(timers.getReminderModes()[0]);
        assertEquals(0.5, timers.getRefreshSeconds(), 0);
    }

    @Test
    public void exitStoppingAlarmsStopsEveryTimer() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch2)).setChecked(true);
        // The guard part of the exit ends the process; it is left out here.
        shadowOf(main.getApplication()).declareComponentUnbindable(new android.content.ComponentName(main, GuardService.class));
        // Menu 1369 asks for confirmation, and the positive button stops both running counters.
        AppHost.selectMenu(main, 1369);
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(binder(service).getRunningFlags()[0]);
        assertFalse(binder(service).getRunningFlags()[1]);
    }

    @Test
    public void exitKeepingAlarmsLeavesThemCounting() throws Exception {
        AlarmService service = AppHost.startAlarmService();
        binder(service).setTaskRunning(true, 3);
        MainActivity main = AppHost.startApp();
        setSpeed(main, "60");
        ((SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // Menu 1368 finishes the main screen but leaves the counter running, so three seconds add
        // about 3, allowing for tick timing.
        AppHost.selectMenu(main, 1368);
        assertTrue(main.isFinishing());
        run(3000);
        assertTrue(binder(service).getReading(1) >= 2.9);
    }

    @Test
    public void resultArrivingWithoutBinderIsReplayed() throws Exception {
        MainActivity main = AppHost.startApp();
        AlarmService service = AppHost.startAlarmService();
        main.findViewById(R.id.naozhongTextView1).performClick();
        AppHost.Opened<SetV_Activity> setV = openFor(main, SetV_Activity.class);
        ((EditText) setV.activity.findViewById(R.id.v_edit)).setText("6");
        setV.activity.findViewById(R.id.button2).performClick();
        java.lang.reflect.Field binder = MainActivity.class.getDeclaredField("alarmService");
        binder.setAccessible(true);
        // The main screen's binder field is cleared before the result arrives, so the result has
        // to be kept and replayed once the binder is back: 6 per minute is stored as 6 × 1000 / 60
        // = 100.
        binder.set(main, null);
        answer(main, setV);
        assertEquals(100, binder(service).getSpeed(1), 1e-9);
    }
}
