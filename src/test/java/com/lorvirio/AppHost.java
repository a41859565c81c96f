package com.lorvirio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands for Android in the tests and the start command: it creates the app's own services and
 * hands what their onBind returns to the binds of the code, and starts activities as Android
 * would.
 */
public final class AppHost {
    static final String[] ALARM_ACTIONS = {"list", "MHb_Tink", "guard", AlarmService.MAIN_ACTION, "PowerMode"};

    private AppHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Application currentApp;
    private static AlarmService current;

    /** AlarmService of this test: created, started and its binder registered for each action the code binds with. */
    static AlarmService startAlarmService() {
        if (current == null || currentApp != app()) {
            current = Robolectric.buildService(AlarmService.class, new Intent(AlarmService.MAIN_ACTION)).create().startCommand(0, 1).get();
            currentApp = app();
            register(current, ALARM_ACTIONS);
        }
        return current;
    }

    /** Destroys AlarmService and starts a new one, which reads what the old one kept. */
    static AlarmService restartAlarmService() {
        startAlarmService().onDestroy();
        current = null;
        return startAlarmService();
    }

    /** Waits for work of the app's own threads (a sound played on a timer thread). */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    /** Registers service.onBind for intents of its class with each action (null: no action). */
    static void register(Service service, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action).setClass(app(), service.getClass());
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), service.getClass()), service.onBind(intent));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the way Android would start the given intent, up to resumed and visible. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls));
        T activity = controller.setup().visible().get();
        idle();
        return activity;
    }

    /** The next activity that from started, started in its turn. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = nextOwnActivity(from);
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
        }
        return start(expected, next);
    }

    /** The next activity of the app that from started (the system's permission screen left out). */
    static Intent nextOwnActivity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !app().getPackageName().equals(next.getComponent().getPackageName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** Answers the pending permission request of the activity as a user does. */
    static void answerPermission(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return; // granted before: nothing is asked
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** A screen opened for a result, with the request that opened it. */
    static final class Opened<T extends Activity> {
        final Intent request;
        final T activity;

        Opened(Intent request, T activity) {
            this.request = request;
            this.activity = activity;
        }
    }

    /** Starts the screen that from asked for with a result. */
    static <T extends Activity> Opened<T> openFor(Activity from, Class<T> expected) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null || !expected.getName().equals(next.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + (next == null ? null : next.intent));
        }
        return new Opened<>(next.intent, start(expected, new Intent(next.intent)));
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    static void answer(Activity from, Opened<?> opened) {
        org.robolectric.shadows.ShadowActivity screen = shadowOf(opened.activity);
        shadowOf(from).receiveResult(opened.request, screen.getResultCode(), screen.getResultIntent());
        idle();
    }

    /** Types text into an open input screen (EditFragment) and confirms it. */
    static void type(Activity input, String text) {
        ((android.widget.EditText) input.findViewById(R.id.yeditEditText1)).setText(text);
        input.findViewById(R.id.editButton1).performClick();
        idle();
    }

    /** Opens a one-field input from the screen, types the text and hands the answer back. */
    static void input(Activity from, Class<? extends Activity> inputClass, String text) {
        Opened<? extends Activity> opened = openFor(from, inputClass);
        type(opened.activity, text);
        answer(from, opened);
    }

    /** Selects an item of the activity's options menu (submenus included) as a tap would. */
    static void selectMenu(Activity activity, int id) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        android.view.MenuItem item = find(menu, id);
        if (item == null) throw new AssertionError("no menu item " + id);
        if (!activity.onOptionsItemSelected(item) && item.getIntent() != null) activity.startActivity(item.getIntent());
        idle();
    }

    private static android.view.MenuItem find(android.view.Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) return item;
            if (item.hasSubMenu()) {
                android.view.MenuItem inner = find(item.getSubMenu(), id);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** Machine 1's speed in m/min through SetV_Activity. */
    static void setSpeed(MainActivity main, String metresPerMinute) {
        main.findViewById(R.id.naozhongTextView1).performClick();
        Opened<SetV_Activity> setV = openFor(main, SetV_Activity.class);
        ((android.widget.EditText) setV.activity.findViewById(R.id.v_edit)).setText(metresPerMinute);
        setV.activity.findViewById(R.id.button2).performClick();
        answer(main, setV);
    }

    /** Lets the clock run for the given milliseconds, running what falls due. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Answers the open ConfirmDialogFragment of the screen. */
    static void confirm(androidx.fragment.app.FragmentActivity activity, boolean yes) {
        idle();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (dialog == null) throw new AssertionError("no confirm dialog");
        dialog.getDialog().findViewById(yes ? R.id.yes : R.id.no).performClick();
        idle();
    }

    /** A long press on a row of a list, which picks the row for its context menu. */
    static void longPress(android.widget.AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /** A book of items given as {weight, length, count}. */
    static AlarmItem book(int id, String name, double[]... items) {
        AlarmItem book = new AlarmItem(id);
        book.name = name;
        for (double[] i : items) {
            Item item = new Item();
            item.setWeight(i[0]);
            item.setLength(i[1]);
            item.setCount((int) i[2]);
            book.items.add(item);
        }
        return book;
    }

    /** Timer 1's task running on item 0 of one book (id 3) of the given items, with its set value. */
    static AidlListService runningTask(AlarmService alarm, double target, double[]... items) throws android.os.RemoteException {
        AidlListService books = AidlListService.Stub.asInterface(alarm.onBind(new Intent("list")));
        books.addBook(book(3, "书", items));
        books.setTimingPlan(new TimingPlan(0), 0);
        books.addBookToMenu(0, 0);
        books.setWeightEnabled(0, true);
        books.chooseBook(0, 0);
        books.chooseItem(0, 0);
        books.setRunning(0, true);
        books.setEnabledFlag(0, true);
        books.setTarget(0, target);
        return books;
    }

    /** From the launcher through the licence gate to the main screen, as a user starting the app. */
    static MainActivity startApp() {
        startAlarmService();
        JianChaActivity gate = start(JianChaActivity.class, new Intent(Intent.ACTION_MAIN));
        answerPermission(gate, true);
        return follow(gate, MainActivity.class);
    }
}
