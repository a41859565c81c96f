/*
 * Robolectric tests that check how the app forecasts finish times for the pieces of a book, and
 * how reminders set some distance before the book's end get placed, edited, stored and rung.
 * taskAtKnownSpeed builds a running timer with fixed lengths, speed and reading, so each expected
 * time and distance can be worked out by hand. Each test that needs the forecast builds that task
 * first and only then calls startForecast. startForecast keeps the created ForecastService in a
 * field so that stopWorker can destroy it after every test. Results that arrive later are polled
 * with AppHost.waitFor rather than read at once.
 */
package com.lorvirio;

import static com.lorvirio.AppHost.answer;
import static com.lorvirio.AppHost.book;
import static com.lorvirio.AppHost.openFor;
import static com.lorvirio.AppHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Forecast of finish times and the reminders of a book. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /**
     * Set only by startForecast. It stays null in tests that never start the forecast, which is
     * why stopWorker checks it before destroying.
     */
    private ForecastService forecast;

    /** ForecastService, bound only: created by the host when a screen binds it. */
    private ForecastService startForecast() {
        forecast = Robolectric.buildService(ForecastService.class).create().get();
        // Hands the service to AppHost under the action "alarmService", the same action the remote
        // test binds with.
        AppHost.register(forecast, null, "alarmService");
        return forecast;
    }

    @After
    public void stopWorker() {
        // Runs after every test, including those that never started the forecast.
        if (forecast != null) forecast.onDestroy();
    }

    /** Timer 1 at 1 m/s on item 0 of a book {30 m x 2, 45 m x 1}, 10 m into a 30 m piece. */
    private static AidlListService taskAtKnownSpeed() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        AidlListService books = AppHost.runningTask(alarm, 30, new double[]{1, 30, 2}, new double[]{1, 45, 1});
        AlarmService2 timers = AlarmService2.Stub.asInterface(alarm.onBind(new Intent(AlarmService.MAIN_ACTION)));
        timers.setMachineSpeed(1000, 1, -1);
        // A reading of 10 on timer 1 puts it 10 m into its first 30 m piece, leaving 20 m of that
        // piece.
        timers.setReading(10, 1, SystemClock.elapsedRealtime(), true);
        timers.startTimer(1);
        return books;
    }

    @Test
    public void finishTimesFollowTheSpeed() throws Exception {
        taskAtKnownSpeed();
        startForecast();
        Intent intent = new Intent(AppHost.app(), ForecastActivity.class).putExtra("id", 0);
        // The start time is taken before the screen opens. The 1000 ms tolerance below absorbs the
        // time the screen and forecast take.
        long now = System.currentTimeMillis();
        ForecastActivity screen = AppHost.start(ForecastActivity.class, intent);
        ExpandableListView list = screen.findViewById(R.id.timeExpandableListView1);
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null));
        ScheduleAdapter adapter = (ScheduleAdapter) list.getExpandableListAdapter();
        assertTrue(list.isGroupExpanded(0));
        CalcCache first = adapter.getChild(0, 1);
        CalcCache second = adapter.getChild(0, 2);
        // At 1 m/s the 20 m left on the current piece take 20 s. The second 30 m piece of item 0
        // ends 30 s later, at 50 s, and item 1's 45 m piece ends 45 s after that, at 95 s.
        assertEquals(now + 20_000, first.timestamps.get(1), 1000);
        assertEquals(now + 50_000, first.timestamps.get(2), 1000);
        assertEquals(now + 95_000, second.timestamps.get(1), 1000);
    }

    @Test
    public void pagedTimesTakeARecycledFooterForARow() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        // One item of 150 pieces of 30 m. That gives the times list enough pieces to page and to
        // show a footer at child 100.
        AppHost.runningTask(alarm, 30, new double[]{1, 30, 150});
        AlarmService2 timers = AlarmService2.Stub.asInterface(alarm.onBind(new Intent(AlarmService.MAIN_ACTION)));
        timers.setMachineSpeed(1000, 1, -1);
        timers.startTimer(1);
        startForecast();
        ForecastActivity screen = AppHost.start(ForecastActivity.class, new Intent(AppHost.app(), ForecastActivity.class).putExtra("id", 0));
        ExpandableListView list = screen.findViewById(R.id.timeExpandableListView1);
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null));
        // Child 1 of group 0 is itself an ExpandableListView that holds the paged times of the
        // pieces.
        ExpandableListView times = (ExpandableListView) list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        android.widget.ExpandableListAdapter pages = times.getExpandableListAdapter();
        // The list hands a row back as it recycles it: the footer for the first piece, and that
        // row for the footer.
        View footer = pages.getChildView(0, 100, true, null, times);
        View row = pages.getChildView(0, 0, false, footer, times);
        assertEquals("第1件", ((android.widget.TextView) row.findViewById(R.id.item_2timeTextView1)).getText().toString());
        // When the row is handed back as its recycled view, the footer must build its own view
        // rather than reuse the row, so the piece label view is absent from it.
        assertEquals(null, pages.getChildView(0, 100, true, row, times).findViewById(R.id.item_2timeTextView1));
    }

    @Test
    public void remoteCalculationHandsBackThroughTheService() throws Exception {
        AidlListService books = taskAtKnownSpeed();
        startForecast();
        RequestCalculateInterface remote = RequestCalculateInterface.Stub.asInterface(
                forecast.onBind(new Intent("alarmService")));
        run(100);
        // The request goes through the service binder, and its result is written back to the
        // reminder list for timer 0 and book 3, which the wait polls. Exceptions from the list
        // count as not ready yet.
        remote.calculate(0, 0, 3, "-20", null, 1, new ArrayList<>(), 0);
        assertTrue(AppHost.waitFor(() -> {
            try {
                return !books.getWarnItems(0, 3).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        WarnItem warn = (WarnItem) books.getWarnItems(0, 3).get(0);
        // 20 m before the book's end falls 25 m into the piece of the second item.
        assertEquals("-20", warn.label);
        assertEquals(1, warn.groupIndex);
        assertEquals(1, warn.childIndex);
        // The 25 follows from 2 × 30 + 45 = 105 m in the book: 105 − 20 = 85 m, less the 60 m of
        // item 0.
        assertEquals(25, warn.distance, 0.1);
    }

    @Test
    public void reminderScreenBuildsEditsAndReturnsTheList() throws Exception {
        AidlListService books = taskAtKnownSpeed();
        startForecast();
        ArrayList<WarnItem> stored = new ArrayList<>();
        // One reminder is already stored for book 3, so the screen must open with exactly one row.
        stored.add(new WarnItem("旧", false, false));
        books.setWarnItems(0, 3, stored);
        AlarmService2.Stub.asInterface(AppHost.startAlarmService().onBind(new Intent(AlarmService.MAIN_ACTION))).setBookChecked(true, 0);
        MainActivity main = AppHost.startApp();
        main.findViewById(R.id.naozhongButton6).performClick();
        Command task = openFor(main, Command.class).activity;
        // Long-pressing the first group and choosing context item 5 opens SetBookWarnActivity for
        // that book.
        AppHost.longPress((ExpandableListView) task.findViewById(R.id.commandExpandableListView1), 0);
        task.onContextItemSelected(new RoboMenuItem(5));
        AppHost.Opened<SetBookWarnActivity> warn = openFor(task, SetBookWarnActivity.class);
        SetBookWarnActivity screen = warn.activity;
        ListView reminders = screen.findViewById(R.id.setBookWarn_listView1);
        assertTrue(AppHost.waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 1));

        // Menu 1 asks for a reminder spec through InputActivity, and answering with "-20" adds a
        // second row.
        AppHost.selectMenu(screen, 1);
        AppHost.Opened<InputActivity> spec = openFor(screen, InputActivity.class);
        AppHost.type(spec.activity, "-20");
        answer(screen, spec);
        assertTrue(AppHost.waitFor(() -> reminders.getAdapter().getCount() == 2));

        // Removing a row through the context menu and then menu 2 leaves one row. The stored list
        // at the end shows that the old reminder went and "-20" stayed.
        AppHost.longPress(reminders, 1);
        screen.onContextItemSelected(new RoboMenuItem(R.id.book_warn_menu_item_1));
        AppHost.selectMenu(screen, 2);
        assertEquals(1, reminders.getAdapter().getCount());

        ExpandableListView pieces = screen.findViewById(R.id.setBookWarn_expandableListView1);
        // The add control of group 1, child 0 on this screen ends up stored as groupIndex 0,
        // childIndex 1, as the asserts at the end check.
        View piece = pieces.getExpandableListAdapter().getChildView(1, 0, false, null, pieces);
        piece.findViewById(R.id.add).performClick();
        AppHost.input(screen, InputActivity.class, "12");

        // Leaving the screen sends the edited list back to the task screen. Only after answer
        // delivers that result does the book hold the new list.
        screen.onBackPressed();
        answer(task, warn);
        List kept = books.getWarnItems(0, 3);
        assertEquals(2, kept.size());
        assertEquals("-20", ((WarnItem) kept.get(0)).label);
        WarnItem added = (WarnItem) kept.get(1);
        assertEquals(0, added.groupIndex);
        assertEquals(1, added.childIndex);
        assertEquals(12, added.distance, 0);
        assertTrue(added.enabled);
    }

    @Test
    public void stoppedTimerKeepsItsPieceOutOfTheReminders() throws Exception {
        AidlListService books = taskAtKnownSpeed();
        // Timer 3 (machine 2) holds the only piece of item 1 of the same book, stopped.
        books.setTimingPlan(new TimingPlan(2), 2);
        books.addBookToMenu(2, 0);
        books.setWeightEnabled(2, true);
        books.chooseBook(2, 0);
        books.chooseItem(2, 1);
        books.setRunning(2, true);
        books.setTarget(2, 45);
        AlarmService2 timers = AlarmService2.Stub.asInterface(AppHost.startAlarmService().onBind(new Intent(AlarmService.MAIN_ACTION)));
        // Timer 2 is given a speed but is never started, so its piece stays held by a stopped
        // timer.
        timers.setMachineSpeed(1000, 2, -1);
        timers.setBookChecked(true, 0);
        startForecast();
        MainActivity main = AppHost.startApp();
        main.findViewById(R.id.naozhongButton6).performClick();
        Command task = openFor(main, Command.class).activity;
        AppHost.longPress((ExpandableListView) task.findViewById(R.id.commandExpandableListView1), 0);
        task.onContextItemSelected(new RoboMenuItem(5));
        SetBookWarnActivity screen = openFor(task, SetBookWarnActivity.class).activity;
        ListView reminders = screen.findViewById(R.id.setBookWarn_listView1);
        assertTrue(AppHost.waitFor(() -> reminders.getAdapter() != null));
        AppHost.selectMenu(screen, 1);
        AppHost.input(screen, InputActivity.class, "-20");
        // The wait also needs a non-negative groupIndex, which the reminder only gets once it has
        // been placed on a piece.
        assertTrue(AppHost.waitFor(() -> reminders.getAdapter().getCount() == 1
                && ((WarnItem) reminders.getAdapter().getItem(0)).groupIndex >= 0));
        // Timer 1 ends the book with the second piece of item 0, 10 m after the reminder.
        WarnItem warn = (WarnItem) reminders.getAdapter().getItem(0);
        // Without item 1, timer 1's book ends at 2 × 30 = 60 m. 60 − 20 = 40 m, which is 10 m into
        // the second 30 m piece.
        assertEquals(0, warn.groupIndex);
        assertEquals(2, warn.childIndex);
        assertEquals(10, warn.distance, 0.1);
    }

    @Test
    public void secondsReminderKeepsItsUnit() throws Exception {
        taskAtKnownSpeed();
        startForecast();
        // The screen is opened directly, with the book passed as a Parcelable, rather than through
        // the task screen.
        Intent intent = new Intent(AppHost.app(), SetBookWarnActivity.class).putExtra("id", 0).putExtra("bookId", 3)
                .putExtra("book", (android.os.Parcelable) book(3, "书", new double[]{1, 30, 2}, new double[]{1, 45, 1}));
        SetBookWarnActivity screen = AppHost.start(SetBookWarnActivity.class, intent);
        ListView reminders = screen.findViewById(R.id.setBookWarn_listView1);
        assertTrue(AppHost.waitFor(() -> reminders.getAdapter() != null));
        AppHost.selectMenu(screen, 1);
        AppHost.Opened<InputActivity> spec = openFor(screen, InputActivity.class);
        // Fakes InputActivity's answer with a spec in seconds instead of typing it.
        Intent typed = new Intent(spec.request).putExtra("Y/N", true).putExtra("result", "-5s");
        shadowOf(screen).receiveResult(spec.request, 28, typed);
        AppHost.idle();
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; i < reminders.getAdapter().getCount(); i++) {
                WarnItem w = (WarnItem) reminders.getAdapter().getItem(i);
                // Passes only when the label is still "-5s", not turned into metres, and the
                // reminder has been placed on a piece.
                if ("-5s".equals(w.label) && w.groupIndex >= 0) return true;
            }
            return false;
        }));
    }

    @Test
    public void reminderRingsOnItsPiece() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        AidlListService books = taskAtKnownSpeed();
        // The reminder sits on group 0, child 1 with 15. At 1 m/s from the reading of 10, the
        // timer reaches that point about 5 s in.
        WarnItem warn = new WarnItem("-20", 0, 1, 15, 0);
        warn.enabled = true;
        warn.important = true;
        ArrayList<WarnItem> list = new ArrayList<>();
        list.add(warn);
        books.setWarnItems(0, 3, list);
        // After 4 s the reading is near 14 and nothing has played. By 6 s it is past 15 and the
        // sound has played.
        run(4000);
        assertFalse(shadowOf(alarm.soundPlayer.soundPool).wasResourcePlayed(R.raw.a));
        run(2000);
        assertTrue(shadowOf(alarm.soundPlayer.soundPool).wasResourcePlayed(R.raw.a));
        // The reminder was marked important, and the test also expects the vibrator to be running.
        Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void lengthModeColoursTheLengthCoefficientByItsOwnFlag() {
        Intent intent = new Intent(AppHost.app(), ZhibiaoActivity.class)
                .putExtra("onSchedule", new TimingPlan(0)).putExtra("isTrue", new boolean[]{true, false});
        ZhibiaoActivity screen = AppHost.start(ZhibiaoActivity.class, intent);
        // With the first flag true and the second false, zhibiaoEditText1 is coloured blue from
        // its own flag alone.
        assertEquals(Color.BLUE, ((EditText) screen.findViewById(R.id.zhibiaoEditText1)).getCurrentTextColor());
    }
}
