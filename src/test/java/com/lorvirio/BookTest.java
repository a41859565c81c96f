/*
 * Exercises the task books end to end on Robolectric. Each test prepares books, plans and choices
 * straight through the AidlListService binder of AlarmService, starts the app through AppHost,
 * works its screens as a user would, and checks the outcome back through the same binder. Because
 * asInterface on a binder from the same process returns the service's own object, this binder and
 * the one the screens bind to change the same state. That is also why it can be cast to BookBinder
 * to call pieceFinished directly. Timer 1 of the screens is index 0 in the binder calls.
 */
package com.lorvirio;

import static com.lorvirio.AppHost.answer;
import static com.lorvirio.AppHost.book;
import static com.lorvirio.AppHost.confirm;
import static com.lorvirio.AppHost.follow;
import static com.lorvirio.AppHost.longPress;
import static com.lorvirio.AppHost.openFor;
import static com.lorvirio.AppHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Task books: the library, the task screen of a timer, counting through a book and the records. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    private static AidlListService books(AlarmService service) {
        return AidlListService.Stub.asInterface(service.onBind(new Intent("list")));
    }

    private static void text(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String shown(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The library is started plainly from the menu, not for a result, so follow is used and
     * nothing goes back to main.
     */
    private static ScheduleControllerActivity openLibrary(MainActivity main) {
        AppHost.selectMenu(main, 276);
        return follow(main, ScheduleControllerActivity.class);
    }

    /** The task screen of timer 1, reached through the set-value input's task-book choice. */
    private static Command openTask(MainActivity main) {
        // This is the button showing timer 1's set value; the input screen it opens offers the
        // task-book choice as a menu entry.
        main.findViewById(R.id.naozhongButton6).performClick();
        AppHost.Opened<Input_Activity> input = openFor(main, Input_Activity.class);
        AppHost.selectMenu(input.activity, Input_Activity.bookMenuId);
        // Handing the input's result to main is what makes main open the task screen, which is
        // then started for a result.
        answer(main, input);
        return openFor(main, Command.class).activity;
    }

    /** Chooses the first book of the task screen through its context menu. */
    private static void chooseFirstBook(Command task) {
        // Row 0 is the first book's header. Context entry 0 chooses that book, and the choice
        // takes effect only once the confirm dialog is answered yes.
        longPress((ExpandableListView) task.findViewById(R.id.commandExpandableListView1), 0);
        task.onContextItemSelected(new RoboMenuItem(0));
        confirm(task, true);
    }

    /** Opens a book's entry of the task screen's context menu (3 multiple, 4 switch rule). */
    private static void bookMenu(Command task, int entry) {
        longPress((ExpandableListView) task.findViewById(R.id.commandExpandableListView1), 0);
        task.onContextItemSelected(new RoboMenuItem(entry));
    }

    /** 任务运行设置 confirmed, with the coefficient typed when one is given. */
    private static void runSettings(Command task, String coefficient) {
        AppHost.selectMenu(task, 20);
        AppHost.Opened<ZhibiaoActivity> run = openFor(task, ZhibiaoActivity.class);
        if (coefficient != null) text(run.activity, R.id.zhibiaoEditText1, coefficient);
        // Confirm is the title bar's button. answer then hands the result to the task screen,
        // which is how the settings reach the service.
        run.activity.findViewById(R.id.title_confirm).performClick();
        answer(task, run);
    }

    /** Timer 1's task with one book (id 9, one item of 30 m x 3) attached. */
    private static AidlListService oneBookTask() throws Exception {
        // Book index 0 (id 9) is attached to timer 1's menu but is neither chosen nor running, so
        // each test chooses what it needs.
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(9, "书", new double[]{2, 30, 3}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        return service;
    }

    @Test
    public void bookCreatedInTheLibrarySurvivesRestart() throws Exception {
        MainActivity main = AppHost.startApp();
        ScheduleControllerActivity library = openLibrary(main);
        // The library's add button leads to the type screen, and that screen leads to the item
        // screen; each is opened for a result.
        library.findViewById(R.id.booksButton1).performClick();
        AppHost.Opened<CreatBookTypeActivity> type = openFor(library, CreatBookTypeActivity.class);
        text(type.activity, R.id.creatbooktypeEditText1, "书一");
        type.activity.findViewById(R.id.creatbooktypeButton1).performClick();
        AppHost.Opened<CreatBookItemActivity> items = openFor(type.activity, CreatBookItemActivity.class);
        text(items.activity, R.id.bookItemWeight, "2");
        text(items.activity, R.id.bookItemLength, "30");
        text(items.activity, R.id.bookItemCount, "3");
        items.activity.findViewById(R.id.bookItemAdd).performClick();
        items.activity.findViewById(R.id.bookItemFinish).performClick();
        // Results go back innermost first: the items to the type screen, then the type screen to
        // the library.
        answer(type.activity, items);
        answer(library, type);

        // restartAlarmService builds a new service, so the book is read from what the old one
        // stored, not from memory.
        List<AlarmItem> kept = books(AppHost.restartAlarmService()).getBooks();
        assertEquals(1, kept.size());
        assertEquals("书一", kept.get(0).name);
        assertEquals(30, kept.get(0).items.get(0).getLength(), 0);
        assertEquals(3, kept.get(0).items.get(0).getCount());
    }

    @Test
    public void spinnerRowDraggedUntilTheListTakesOverGoesBack() throws Exception {
        ScheduleControllerActivity library = openLibrary(AppHost.startApp());
        library.findViewById(R.id.booksButton1).performClick();
        CreatBookTypeActivity type = openFor(library, CreatBookTypeActivity.class).activity;
        MySpinner spinner = type.findViewById(R.id.creatbooktypeSpinner1);
        spinner.findViewById(R.id.myspinner_val).performClick();
        AppHost.idle();
        android.widget.ListView list = spinner.popup.getContentView().findViewById(R.id.tinksListView1);
        android.view.View name = list.getAdapter().getView(0, null, list).findViewById(R.id.tinknameTextView1);
        // Pressing at x 10 and moving to x 40 drags the row 30 px to the right, which the row's
        // parent follows with a scroll of -30.
        name.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 5, 0));
        name.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 40, 6, 0));
        assertEquals(-30, ((android.view.View) name.getParent()).getScrollX());
        // ACTION_CANCEL is what a child receives when a parent list takes over the gesture. The
        // row must scroll back to 0 rather than stay half open.
        name.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_CANCEL, 40, 30, 0));
        assertEquals(0, ((android.view.View) name.getParent()).getScrollX());
    }

    @Test
    public void libraryEditsABook() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        AlarmItem old = book(7, "旧名", new double[]{1, 10, 1});
        old.type = "PE膜";
        old.material = "分切";
        service.addBook(old);
        ScheduleControllerActivity library = openLibrary(AppHost.startApp());
        // Context entry 1 on the book's header opens the type screen to edit that book rather than
        // create a new one.
        longPress((ExpandableListView) library.findViewById(R.id.booksExpandableListView1), 0);
        library.onContextItemSelected(new RoboMenuItem(1));
        AppHost.Opened<CreatBookTypeActivity> type = openFor(library, CreatBookTypeActivity.class);
        text(type.activity, R.id.creatbooktypeEditText1, "新名");
        // Saving an edit must change only the name, keeping the id, type and material asserted
        // below.
        type.activity.findViewById(R.id.creatbooktypeButton2).performClick();
        answer(library, type);
        assertEquals("新名", service.getBooks().get(0).name);
        assertEquals(7, service.getBooks().get(0).id);
        assertEquals("PE膜", service.getBooks().get(0).type);
        assertEquals("分切", service.getBooks().get(0).material);
    }

    @Test
    public void itemInUseIsKeptAndOthersAreDeleted() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(1, "书", new double[]{1, 10, 2}, new double[]{1, 20, 2}));
        service.addBookToMenu(0, 0);
        service.chooseBook(0, 0);
        service.chooseItem(0, 0);
        ScheduleControllerActivity library = openLibrary(AppHost.startApp());
        ExpandableListView list = library.findViewById(R.id.booksExpandableListView1);
        // With group 0 expanded, flat positions 2 and 3 are the first and second items, as the
        // kept length of 10 at the end shows.
        list.expandGroup(0);
        // Item 0 is the one chosen for timer 1, so deleting it is refused and both items remain.
        longPress(list, 2);
        library.onContextItemSelected(new RoboMenuItem(2));
        confirm(library, true);
        assertEquals(2, service.getBooks().get(0).items.size());
        longPress(list, 3);
        library.onContextItemSelected(new RoboMenuItem(2));
        confirm(library, true);
        assertEquals(1, service.getBooks().get(0).items.size());
        assertEquals(10, service.getBooks().get(0).items.get(0).getLength(), 0);
    }

    @Test
    public void bookOfATaskIsNotDeletedAndClearingWaitsForTasks() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(1, "用", new double[]{1, 10, 2}));
        service.addBook(book(2, "闲", new double[]{1, 10, 2}));
        service.addBookToMenu(0, 0);
        // While a book is attached to a timer's menu it cannot be deleted and clearing the library
        // fails; an unattached book can be deleted.
        assertFalse(service.deleteBook(0));
        assertFalse(service.clearBooks());
        assertTrue(service.deleteBook(1));
        // abandonBooks detaches timer 1's books, after which the library's clear command, once
        // confirmed, empties the list.
        service.abandonBooks(0);
        ScheduleControllerActivity library = openLibrary(AppHost.startApp());
        AppHost.selectMenu(library, 1897);
        confirm(library, true);
        assertTrue(service.getBooks().isEmpty());
    }

    @Test
    public void taskAttachesChoosesAndProducesAnItem() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        AidlListService service = books(alarm);
        service.addBook(book(5, "书", new double[]{2, 30, 3}, new double[]{2, 45, 1}));
        service.setWeightEnabled(0, true);
        MainActivity main = AppHost.startApp();
        Command task = openTask(main);

        // Menu entry 11 opens the library for a result. Context entry 0 there attaches the book to
        // the task, and back returns to the task screen.
        AppHost.selectMenu(task, 11);
        AppHost.Opened<ScheduleControllerActivity> menu = openFor(task, ScheduleControllerActivity.class);
        longPress((ExpandableListView) menu.activity.findViewById(R.id.booksExpandableListView1), 0);
        menu.activity.onContextItemSelected(new RoboMenuItem(0));
        menu.activity.onBackPressed();
        answer(task, menu);
        assertEquals(List.of(0), service.getItemsByGroup(0));

        chooseFirstBook(task);
        assertEquals(0, service.getBookAt(0));

        ((ExpandableListView) task.findViewById(R.id.commandExpandableListView1)).performItemClick(null, 3, 0);
        // Position 3, just clicked, is the second item (weight 2, length 45); confirming the
        // choice sets the target to 45.
        confirm(task, true);
        assertEquals(1, service.getItemAt(0));
        assertEquals(45, alarm.state.target[0], 1e-9);
        // The main screen's set-value button shows the new target as well.
        assertEquals("45", ((TextView) main.findViewById(R.id.naozhongButton6)).getText().toString());
    }

    @Test
    public void itemOfAnotherMachineIsNotOffered() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(5, "书", new double[]{2, 30, 3}, new double[]{2, 45, 1}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        service.chooseBook(0, 0);
        service.chooseItem(0, 0);
        service.setEnabledFlag(0, true);
        // Timer 3 (machine 2) produces the only piece of item 2.
        service.setTimingPlan(new TimingPlan(2), 2);
        service.chooseBook(2, 0);
        service.chooseItem(2, 1);
        service.setEnabledFlag(2, true);
        Command task = openTask(AppHost.startApp());
        ((ExpandableListView) task.findViewById(R.id.commandExpandableListView1)).performItemClick(null, 3, 0);
        // The click on position 3 picks item 1, which timer 3 is making. The task refuses it with
        // a toast, opens no confirm dialog and keeps item 0.
        AppHost.idle();
        assertEquals("正由其他机台/卷取生产", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(task.getSupportFragmentManager().findFragmentByTag("dialogFragment"));
        assertEquals(0, service.getItemAt(0));
    }

    @Test
    public void taskRemovesABookButNotTheOneInUse() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(1, "用", new double[]{2, 30, 3}));
        service.addBook(book(2, "移", new double[]{2, 30, 3}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        service.addBookToMenu(0, 1);
        service.chooseBook(0, 0);
        Command task = openTask(AppHost.startApp());
        ExpandableListView list = task.findViewById(R.id.commandExpandableListView1);
        // Row 0 is book 0, the chosen one. Removing it from the task is refused even when
        // confirmed, so both books stay attached.
        longPress(list, 0);
        task.onContextItemSelected(new RoboMenuItem(2));
        confirm(task, true);
        assertEquals(2, service.getItemsByGroup(0).size());
        // Group 1's header comes right after group 0's children, at getChildrenCount(0) + 1; that
        // book is removed.
        longPress(list, list.getExpandableListAdapter().getChildrenCount(0) + 1);
        task.onContextItemSelected(new RoboMenuItem(2));
        confirm(task, true);
        assertEquals(List.of(0), service.getItemsByGroup(0));
    }

    @Test
    public void quantityMultipleIsKeptPerBook() throws Exception {
        AidlListService service = oneBookTask();
        Command task = openTask(AppHost.startApp());
        bookMenu(task, 3);
        AppHost.Opened<InputActivity> input = openFor(task, InputActivity.class);
        // The input opens with the book's current multiple, which is 1 when none was set.
        assertEquals("1", input.activity.getIntent().getStringExtra("data"));
        AppHost.type(input.activity, "4");
        answer(task, input);
        // The multiple is read back by timer index 0 and by the book's id, 9.
        assertEquals(4, service.getMultiple(0, 9));
    }

    @Test
    public void switchSettingsAreSavedUnderTheBookAndTheTask() throws Exception {
        AidlListService service = oneBookTask();
        Command task = openTask(AppHost.startApp());
        // Context entry 4 opens the switch rule of this book, which is saved under book index 0.
        bookMenu(task, 4);
        SwitchSetActivity book = follow(task, SwitchSetActivity.class);
        book.findViewById(R.id.switchSetYearly).performClick();
        text(book, R.id.switchSetEnd, "40");
        book.findViewById(R.id.switchSetSave).performClick();
        AppHost.idle();
        AlarmConfig saved = service.getSwitchRule(0, 0);
        assertTrue(saved.isRepeatYearly());
        assertFalse(saved.isRepeatDaily());
        assertEquals(40, saved.getEndValue(), 0);
        // Saving the book's rule leaves the task-wide rule, kept under -1, unset.
        assertNull(service.getSwitchRule(0, -1));

        // Menu entry 25 opens the same screen for the whole task.
        AppHost.selectMenu(task, 25);
        SwitchSetActivity whole = follow(task, SwitchSetActivity.class);
        whole.findViewById(R.id.switchSetOnce).performClick();
        whole.findViewById(R.id.switchSetSave).performClick();
        AppHost.idle();
        assertTrue(service.getSwitchRule(0, -1).isRepeatOnce());
    }

    @Test
    public void runSettingsAndCorrectionReachThePlan() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        AidlListService service = books(alarm);
        service.addBook(book(9, "书", new double[]{2, 30, 3}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        service.chooseBook(0, 0);
        service.chooseItem(0, 0);
        Command task = openTask(AppHost.startApp());

        AppHost.selectMenu(task, 20);
        AppHost.Opened<ZhibiaoActivity> run = openFor(task, ZhibiaoActivity.class);
        text(run.activity, R.id.zhibiaoEditText1, "1.5");
        text(run.activity, R.id.zhibiaoEditText2, "2");
        ((TitleLayout) run.activity.findViewById(R.id.title)).findViewById(R.id.title_confirm).performClick();
        // A coefficient of 1.5 and a supplement of 2 on a 30 m item give a target of 30 × 1.5 + 2
        // = 47.
        answer(task, run);
        assertEquals(1.5, service.getConfig(0).ratio, 1e-9);
        assertEquals(47, alarm.state.target[0], 1e-9);

        // pieceFinished is called with the task marked running in the service state. The
        // correction screen then opens with a finished product, since it would close at once
        // without one.
        alarm.state.tasks[0].running = true;
        ((BookBinder) service).pieceFinished(0);
        task.findViewById(R.id.command_xiuzh).performClick();
        AppHost.Opened<TiaoZheng> correction = openFor(task, TiaoZheng.class);
        text(correction.activity, R.id.tiaozhengRatio, "1.6");
        correction.activity.findViewById(R.id.title_confirm).performClick();
        answer(task, correction);
        // Only the ratio was typed, and it replaces 1.5 in the plan the service holds.
        assertEquals(1.6, service.getConfig(0).ratio, 1e-9);
    }

    @Test
    public void runSettingsGivenBeforeAnItemHoldForTheNextPieces() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.addBook(book(9, "书", new double[]{2, 5, 3}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        MainActivity main = AppHost.startApp();
        Command task = openTask(main);
        chooseFirstBook(task);
        // The coefficient 2 is given while no item is chosen yet.
        runSettings(task, "2");
        ((ExpandableListView) task.findViewById(R.id.commandExpandableListView1)).performItemClick(null, 2, 0);
        // The click on position 2 picks item 0, length 5, so confirming yields a target of 5 × 2 =
        // 10.
        confirm(task, true);
        assertEquals("10", shown(main, R.id.naozhongButton6));
        ((android.widget.CheckBox) task.findViewById(R.id.commandCheckBox1)).setChecked(true);
        AppHost.setSpeed(main, "60");
        ((androidx.appcompat.widget.SwitchCompat) main.findViewById(R.id.naozhongSwitch1)).setChecked(true);
        // At 60 m/min, 12 s is 12 m: past one 10 m piece but short of two. After that piece the
        // set value is still 10, so the coefficient held for the next piece.
        run(12000);
        assertEquals(1, service.getBooks().get(0).items.get(0).getRemainder());
        assertEquals("10", shown(main, R.id.naozhongButton6));
    }

    @Test
    public void confirmingRunSettingsKeepsSwitchRuleAndMultiple() throws Exception {
        oneBookTask();
        Command task = openTask(AppHost.startApp());
        bookMenu(task, 4);
        SwitchSetActivity rule = follow(task, SwitchSetActivity.class);
        rule.findViewById(R.id.switchSetOnce).performClick();
        rule.findViewById(R.id.switchSetSave).performClick();
        bookMenu(task, 3);
        AppHost.input(task, InputActivity.class, "3");
        // Run settings confirmed with no coefficient typed must not wipe the rule or the multiple
        // set just before.
        runSettings(task, null);
        bookMenu(task, 4);
        assertTrue(((android.widget.RadioButton) follow(task, SwitchSetActivity.class).findViewById(R.id.switchSetOnce)).isChecked());
        bookMenu(task, 3);
        assertEquals("3", openFor(task, InputActivity.class).activity.getIntent().getStringExtra("data"));
    }

    @Test
    public void runSettingsShowTheSupplementAndTheIntervalBox() throws Exception {
        AidlListService service = oneBookTask();
        Command task = openTask(AppHost.startApp());
        AppHost.selectMenu(task, 20);
        AppHost.Opened<ZhibiaoActivity> run = openFor(task, ZhibiaoActivity.class);
        assertTrue(run.activity.findViewById(R.id.zhibiaoEditText2).isShown());
        // The second radio button reveals the interval box, and clicking that box reveals the two
        // bound fields.
        run.activity.findViewById(R.id.zhibiaoRadioButton2).performClick();
        android.view.View box = run.activity.findViewById(R.id.constraintRadioButton);
        assertTrue(box.isShown());
        box.performClick();
        assertTrue(run.activity.findViewById(R.id.constraintV1).isShown());
        text(run.activity, R.id.constraintV1, "1.5");
        text(run.activity, R.id.constraintV2, "2");
        run.activity.findViewById(R.id.title_confirm).performClick();
        answer(task, run);
        // Confirming stores the box as limitEnabled, with the bounds 1.5 and 2.
        assertTrue(service.getConfig(0).limitEnabled);
        assertEquals(1.5, service.getConfig(0).lowerBound, 1e-9);
        assertEquals(2, service.getConfig(0).upperBound, 1e-9);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PartialWidgetUpdate.class)
    public void chosenBookWithoutSetValueShowsUnset() throws Exception {
        oneBookTask();
        MainActivity main = AppHost.startApp();
        ExampleAppWidgetProvider.currentIndex = 0;
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(main);
        int widget = shadowOf(manager).createWidget(ExampleAppWidgetProvider.class, R.layout.example_appwidget);
        Command task = openTask(main);
        chooseFirstBook(task);
        // A book chosen without an item has no set value, and the main screen, the task screen and
        // the home-screen widget all show 未设定.
        assertEquals("未设定", shown(main, R.id.naozhongButton6));
        assertEquals("未设定", shown(task, R.id.command_max));
        assertEquals("未设定", ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.command_max)).getText().toString());
    }

    @Test
    public void startPauseMaxAndBack() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.setTimingPlan(new TimingPlan(0), 0);
        MainActivity main = AppHost.startApp();
        AppHost.Opened<Command> task = null;
        // This is the same path as openTask, written out here because the Opened wrapper is needed
        // to answer main at the end.
        main.findViewById(R.id.naozhongButton6).performClick();
        AppHost.Opened<Input_Activity> input = openFor(main, Input_Activity.class);
        AppHost.selectMenu(input.activity, Input_Activity.bookMenuId);
        answer(main, input);
        task = openFor(main, Command.class);
        Command command = task.activity;
        android.widget.CheckBox run = command.findViewById(R.id.commandCheckBox1);
        run.setChecked(true);
        assertTrue(((BookBinder) service).plan(0).enabled);
        // Unticking the run box asks first, and only the confirmed answer disables the plan.
        run.setChecked(false);
        confirm(command, true);
        assertFalse(((BookBinder) service).plan(0).enabled);

        // The max field opens a plain input whose number becomes the meter distance.
        command.findViewById(R.id.command_max).performClick();
        AppHost.input(command, Input_Activity.class, "88");
        assertEquals(88, service.getMeterDistance(0), 1e-9);

        run.setChecked(true);
        // Back with the box ticked returns to main, and the timer then reports running through the
        // main binder.
        command.onBackPressed();
        answer(main, task);
        assertTrue(AlarmService2.Stub.asInterface(AppHost.startAlarmService().onBind(new Intent(AlarmService.MAIN_ACTION))).getTaskRunning()[0]);
    }

    @Test
    public void abandoningAllTasksEmptiesTheTask() throws Exception {
        AidlListService service = oneBookTask();
        service.chooseBook(0, 0);
        Command task = openTask(AppHost.startApp());
        // Menu entry 34 abandons everything: the screen closes, no book stays attached, and no
        // book is chosen (-1).
        AppHost.selectMenu(task, 34);
        assertTrue(task.isFinishing());
        assertTrue(service.getItemsByGroup(0).isEmpty());
        assertEquals(-1, service.getBookAt(0));
    }

    @Test
    public void countingWalksPiecesItemsAndBooks() throws Exception {
        AlarmService alarm = AppHost.startAlarmService();
        AidlListService service = books(alarm);
        AlarmService2 timers = AlarmService2.Stub.asInterface(alarm.onBind(new Intent(AlarmService.MAIN_ACTION)));
        // Book 0 holds item 0 (3 m, 2 pieces) and item 1 (4 m, 1 piece), and book 1 holds one 5 m
        // piece. Both books are attached to timer 1, which starts on book 0, item 0, with target
        // 3.
        service.addBook(book(1, "一", new double[]{1, 3, 2}, new double[]{1, 4, 1}));
        service.addBook(book(2, "二", new double[]{1, 5, 1}));
        service.setTimingPlan(new TimingPlan(0), 0);
        service.addBookToMenu(0, 0);
        service.addBookToMenu(0, 1);
        service.setWeightEnabled(0, true);
        service.chooseBook(0, 0);
        service.chooseItem(0, 0);
        service.setTarget(0, 3);
        service.setRunning(0, true);
        timers.setMachineSpeed(1000, 1, -1);
        timers.startTimer(1);

        run(3500);
        // After the first piece of item 0 the target stays 3, because a second piece is still due.
        assertEquals(1, service.getBooks().get(0).items.get(0).getRemainder());
        assertEquals(3, timers.getTargetValue(1), 0);
        timers.setReading(0, 1, SystemClock.elapsedRealtime(), true);
        run(3500);
        // After item 0's second piece, the task moves to item 1 and its target of 4.
        assertEquals(1, service.getItemAt(0));
        assertEquals(4, timers.getTargetValue(1), 0);
        timers.setReading(0, 1, SystemClock.elapsedRealtime(), true);
        // Clearing the broadcasts first means that the book-change broadcast found below comes
        // from the last run.
        shadowOf(alarm.getApplication()).clearBroadcastIntents();
        run(4500);
        // Item 1's single piece ends book 0, so the task moves to book 1 and its 5 m piece.
        assertEquals(1, service.getBookAt(0));
        assertEquals(5, timers.getTargetValue(1), 0);
        boolean bookChanged = false;
        for (Intent i : shadowOf(alarm.getApplication()).getBroadcastIntents()) {
            bookChanged |= AlarmService.LISTENDGUANGBO.equals(i.getAction());
        }
        assertTrue(bookChanged);
        // Three pieces were finished across the runs, and three records are kept.
        assertEquals(3, service.getRecords(0).size());
    }

    @Test
    public void editorOfTheCurrentItemFollowsFinishedPieces() throws Exception {
        AidlListService service = oneBookTask();
        service.chooseBook(0, 0);
        service.chooseItem(0, 0);
        service.setRunning(0, true);
        Command task = openTask(AppHost.startApp());
        // Position 2 is item 0, the running item, and context entry 1 opens its editor.
        longPress((ExpandableListView) task.findViewById(R.id.commandExpandableListView1), 2);
        task.onContextItemSelected(new RoboMenuItem(1));
        EditItem editor = openFor(task, EditItem.class).activity;
        EditText done = editor.findViewById(R.id.item2EditNum2);
        // The editor's finished-count field starts at 0 and follows pieceFinished to 1, the same
        // count the book reports.
        assertEquals("0", done.getText().toString());
        ((BookBinder) service).pieceFinished(0);
        AppHost.idle();
        assertEquals("1", done.getText().toString());
        assertEquals(1, service.getBooks().get(0).items.get(0).getRemainder());
        done.setText("");
        ((BookBinder) service).pieceFinished(0);
        AppHost.idle();
        assertEquals("1", done.getText().toString());
    }

    @Test
    public void recordsAreEditedThroughTheService() throws Exception {
        AidlListService service = books(AppHost.startAlarmService());
        service.setTimingPlan(new TimingPlan(0), 0);
        RecordItem first = new RecordItem();
        first.weight = 2;
        service.insertRecord(0, 0, first);
        Command task = openTask(AppHost.startApp());
        AppHost.selectMenu(task, 35);
        Record record = follow(task, Record.class);
        android.widget.ListView list = record.findViewById(R.id.recordListView);
        // The list has one row more than the single record, and row 1 is that record.
        assertEquals(2, list.getAdapter().getCount());
        longPress(list, 1);
        // Entry 3 adds a record after row 1 from the typed fields, leaving row 1 as it was; the
        // service then holds two records.
        record.onContextItemSelected(new RoboMenuItem(3));
        text(record, R.id.recordEditText1, "5");
        text(record, R.id.recordEditText3, "120");
        record.findViewById(R.id.recordButton1).performClick();
        assertEquals(2, ((RecordItem) list.getAdapter().getItem(1)).weight, 0);
        assertEquals(5, ((RecordItem) list.getAdapter().getItem(2)).weight, 0);
        List<RecordItem> kept = service.getRecords(0);
        assertEquals(2, kept.size());
        longPress(list, 1);
        // Entry 2 deletes the record at row 1.
        record.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(1, service.getRecords(0).size());
        // Menu entry 12, once confirmed, clears all of the timer's records.
        AppHost.selectMenu(record, 12);
        confirm(record, true);
        assertTrue(service.getRecords(0).isEmpty());
    }
}
