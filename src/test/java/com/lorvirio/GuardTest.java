/*
 * Robolectric tests for the app's keep-alive parts: the guard service that restarts the alarm
 * service, the screen-off keep-alive activity with music, the log screen and log service, the
 * crash handler, the home-screen widget and the small receivers. Robolectric only records service
 * starts here. So a test reads the next started-service intent from the shadow application, builds
 * that service itself and calls its start command. Where other starts may come first, a loop skips
 * them. timers() binds the alarm service so tests can drive timers and power mode directly, and
 * some checks reach private members by reflection.
 */
package com.lorvirio;

import static com.lorvirio.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Keep-alive, guard, log, crash log, the widget and the small receivers. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    /**
     * Starts the alarm service through AppHost and wraps its binder for the main action. This
     * gives direct calls such as setPowerMode and startTimer.
     */
    private static AlarmService2 timers() {
        return AlarmService2.Stub.asInterface(AppHost.startAlarmService().onBind(new Intent(AlarmService.MAIN_ACTION)));
    }

    @Test
    public void guardBindsTheAlarmServiceRebindsAndStops() throws Exception {
        AppHost.startAlarmService();
        GuardService guard = Robolectric.buildService(GuardService.class).create().get();
        AppHost.register(guard, (String) null);
        GuardActivity screen = AppHost.start(GuardActivity.class, null);
        Switch guardSwitch = screen.findViewById(R.id.LogSwitch1);
        assertFalse(guardSwitch.isChecked());
        guardSwitch.setChecked(true);
        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(GuardService.class.getName(), start.getComponent().getClassName());
        // The start is only recorded, so the test delivers onStartCommand by hand and idles the
        // looper for the guard's posted work.
        guard.onStartCommand(start, 0, 1);
        AppHost.idle();
        GuardInterface binder = GuardInterface.GuardStub.asInterface(guard.onBind(start));
        assertTrue(binder.isActive());
        assertNotNull(shadowOf(guard).getLastForegroundNotification());
        // Once started, the guard runs in the foreground with a notification on the channel "ID".
        assertNotNull(((android.app.NotificationManager) guard.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("ID"));

        // The guard's connection to the alarm service is private. It is read by reflection so the
        // test can fake the alarm service going away.
        Field field = GuardService.class.getDeclaredField("connection");
        field.setAccessible(true);
        android.content.ServiceConnection connection = (android.content.ServiceConnection) field.get(guard);
        // Drains every recorded service start, so the next one read can only come from the
        // disconnect.
        while (shadowOf(AppHost.app()).getNextStartedService() != null) { }
        connection.onServiceDisconnected(new ComponentName(AppHost.app(), AlarmService.class));
        Intent again = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), again.getComponent().getClassName());
        // On disconnect the guard starts the alarm service again with the action "guard".
        assertEquals("guard", again.getAction());
        AppHost.idle();

        // The screen's own connection is lost: switching off waits for it to come back, which then
        // shows the guard's real state.
        ComponentName guardName = new ComponentName(AppHost.app(), GuardService.class);
        screen.serviceConnection.onServiceDisconnected(guardName);
        // Switching off while the screen is unbound does not reach the guard. When the connection
        // returns, the switch is reset to the guard's real state, still active, so it reads
        // checked.
        guardSwitch.setChecked(false);
        screen.serviceConnection.onServiceConnected(guardName, guard.onBind(start));
        assertTrue(guardSwitch.isChecked());

        // With the connection back, switching off reaches the guard, which turns inactive and
        // stops itself.
        guardSwitch.setChecked(false);
        assertFalse(binder.isActive());
        assertTrue(shadowOf(guard).isStoppedBySelf());
    }

    @Test
    public void screenOffWithPowerModeKeepsAliveWithMusic() throws Exception {
        AlarmService2 timers = timers();
        // Power mode 1 with a running timer is the case in which turning the screen off must keep
        // the app alive.
        timers.setPowerMode(1);
        timers.setMachineSpeed(1000, 1, -1);
        timers.startTimer(1);
        // Registers the raw jing clip with a 500 ms duration so that the shadow MediaPlayer has
        // media data to load for it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "android.resource://" + AppHost.app().getPackageName() + "/" + R.raw.jing), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        PowerManager power = (PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE);
        // The device is made non-interactive before the broadcast, so the screen really reads as
        // off.
        shadowOf(power).setIsInteractive(false);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
        Intent keep = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(KeepLiveActivity.class.getName(), keep.getComponent().getClassName());
        KeepLiveActivity live = AppHost.start(KeepLiveActivity.class, keep);
        Intent music = shadowOf(AppHost.app()).getNextStartedService();
        // Other services may start first, so intents are skipped until the music service's intent
        // appears. If none is found, music ends null and the assert fails.
        while (music != null && !PlayerMusicService.class.getName().equals(music.getComponent().getClassName())) {
            music = shadowOf(AppHost.app()).getNextStartedService();
        }
        assertNotNull(music);
        // Built and started by hand. Its static playing flag shows that the music is running.
        PlayerMusicService player = Robolectric.buildService(PlayerMusicService.class, music).create().startCommand(0, 1).get();
        assertTrue(PlayerMusicService.playing);
        shadowOf(power).setIsInteractive(true);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idle();
        // Turning the screen back on finishes the keep-alive activity.
        assertTrue(live.isFinishing());
        player.onDestroy();
    }

    @Test
    public void logScreenStartsTheLogServiceWhichWritesTheLog() throws Exception {
        MainActivity main = AppHost.startApp();
        // Menu item 535 opens HideActivity.
        AppHost.selectMenu(main, 535);
        HideActivity hide = follow(main, HideActivity.class);
        ((CheckBox) hide.findViewById(R.id.hideCheckBox1)).setChecked(true);
        // Checking the first box starts LogService. The loop skips any services started before it.
        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        while (!LogService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(AppHost.app()).getNextStartedService();
        }
        LogService log = Robolectric.buildService(LogService.class, start).create().startCommand(0, 1).get();
        // The log is written asynchronously, so the test waits for a non-empty log file.
        assertTrue(AppHost.waitFor(() -> log.logFile != null && log.logFile.length() > 0));
        ((CheckBox) hide.findViewById(R.id.hideCheckBox1)).setChecked(false);
        // Unchecking the box stops that same service.
        assertEquals(LogService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        ((CheckBox) hide.findViewById(R.id.hideCheckBox2)).setChecked(true);
        // The second box sets the static BootScreenActivity.showAd flag.
        assertTrue(BootScreenActivity.showAd);

        // The start2 and stop2 broadcasts, made explicit to the app's package, switch the static
        // MyApplication.loggingEnabled on and off.
        AppHost.app().sendBroadcast(new Intent("com.mhb.alarm_DemoUser_Log.start2").setPackage(AppHost.app().getPackageName()));
        AppHost.idle();
        assertTrue(MyApplication.loggingEnabled);
        AppHost.app().sendBroadcast(new Intent("com.mhb.alarm_DemoUser_Log.stop2").setPackage(AppHost.app().getPackageName()));
        AppHost.idle();
        assertFalse(MyApplication.loggingEnabled);
    }

    @Test
    public void crashHandlerIsInstalledAndWritesTheReport() throws Exception {
        // The application installs CrashHandler as the default handler while starting.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // As MyApplication does, with the external storage mounted (the host starts without it).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().init(AppHost.app());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // saveCrashLog is private and is called by reflection, so a report is written without any
        // thread having to die.
        Method handle = CrashHandler.class.getDeclaredMethod("saveCrashLog", Throwable.class);
        handle.setAccessible(true);
        handle.invoke(handler, new IllegalStateException("测试崩溃"));
        File dir = new File(AppHost.app().getExternalFilesDir(null), "MyApp/E_Runtime");
        File[] logs = dir.listFiles();
        // Expects exactly one report under MyApp/E_Runtime in the app's external files directory,
        // holding the exception's message.
        assertEquals(1, logs.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("测试崩溃"));
    }

    /**
     * Reads a TextView's text by id from a widget or screen view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = PartialWidgetUpdate.class)
    public void widgetKeepsItsValuesAndButtonsThroughBroadcastsAndARedraw() throws Exception {
        // Resets the widget's static index, which would otherwise outlive a test.
        ExampleAppWidgetProvider.currentIndex = -1;
        MainActivity main = AppHost.startApp();
        // Sets speed 60 and max 20 and turns the second switch on, then runs 1 s before the widget
        // exists.
        AppHost.setSpeed(main, "60");
        main.findViewById(R.id.naozhongButton7).performClick();
        AppHost.input(main, Input_Activity.class, "20");
        ((androidx.appcompat.widget.SwitchCompat) main.findViewById(R.id.naozhongSwitch2)).setChecked(true);
        AppHost.run(1000);
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(manager).createWidget(ExampleAppWidgetProvider.class, R.layout.example_appwidget);
        // The show button is pressed on the widget's own view, and then the timer runs 2 s more.
        shadowOf(manager).getViewFor(id).findViewById(R.id.showButton).performClick();
        AppHost.run(2000);
        main.findViewById(R.id.naozhongButton7).performClick();
        // The max is changed to 25 after the widget was made. The widget is then rebuilt as if the
        // phone had turned, which redraws it from scratch.
        AppHost.input(main, Input_Activity.class, "25");
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = shadowOf(manager).getViewFor(id);
        // After the redraw the widget must still show the show text, the main screen's current
        // reading and the new max of 25. Each of these texts keeps a positive end margin.
        assertEquals(":2", text(widget, R.id.show));
        String reading = ((TextView) main.findViewById(R.id.naozhongButton4)).getText().toString();
        assertTrue(Integer.parseInt(reading) >= 2);
        assertEquals(reading, text(widget, R.id.command_run));
        assertEquals("25", text(widget, R.id.command_max));
        for (int text : new int[]{R.id.show, R.id.command_run, R.id.command_max}) {
            assertTrue(((android.view.ViewGroup.MarginLayoutParams) widget.findViewById(text).getLayoutParams()).getMarginEnd() > 0);
        }
        // Earlier starts are cleared, so the next started activity can only come from the widget's
        // click.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        widget.findViewById(R.id.showActivity).performClick();
        AppHost.idle();
        assertEquals(JianChaActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverStartsTheAlarmServiceAndTheListenerIsDeclared() throws Exception {
        Context app = AppHost.app();
        // An explicit broadcast of the start action to MyBroadcastReceiver must start
        // AlarmService.
        app.sendBroadcast(new Intent("com.mhb.alarm_DEMO_START_ALARMSERVICE").setClass(app, MyBroadcastReceiver.class));
        AppHost.idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // DService must be declared in the manifest with the notification-listener bind
        // permission.
        assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
                app.getPackageManager().getServiceInfo(new ComponentName(app, DService.class), 0).permission);
    }
}
