/*
 * Drives the input, settings, help, licence-gate and purchase screens of the app through AppHost
 * under Robolectric, and checks what each screen hands back and what the alarm service then keeps.
 * Most tests start the main screen, open a screen by a click or a menu id, act on its views, and
 * deliver its result back with answer or follow. The outcome is then read through the
 * AlarmService2 binder that timers() returns, through shared preferences, toasts or notifications.
 * The gate tests start JianChaActivity directly, with the alarm service already running.
 */
package com.lorvirio;

import static com.lorvirio.AppHost.answer;
import static com.lorvirio.AppHost.follow;
import static com.lorvirio.AppHost.openFor;
import static com.lorvirio.AppHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Input and settings screens, the licence gate and the purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each call asks AppHost.startAlarmService for the service and binds it with MAIN_ACTION, so
     * the reads see what the screens just stored; asInterface hands back the binder that onBind
     * returned.
     */
    private static AlarmService2 timers() {
        return AlarmService2.Stub.asInterface(AppHost.startAlarmService().onBind(new Intent(AlarmService.MAIN_ACTION)));
    }

    @Test
    public void inputCarriesTheRequestCodeBackAndRefusesInvalidText() throws Exception {
        MainActivity main = AppHost.startApp();
        main.findViewById(R.id.naozhongButton3).performClick();
        AppHost.Opened<InputTvActivity> tv = openFor(main, InputTvActivity.class);
        EditText field = tv.activity.findViewById(R.id.yeditEditText1);
        // The field takes a DigitsKeyListener, so its keyboard input is restricted to the
        // characters that listener allows.
        assertTrue(field.getKeyListener() instanceof DigitsKeyListener);
        // An incomplete expression such as "1+" is refused: a toast appears and the screen stays
        // open, so no result exists yet.
        AppHost.type(tv.activity, "1+");
        assertEquals("非法", ShadowToast.getTextOfLatestToast());
        assertFalse(tv.activity.isFinishing());
        // A complete expression is accepted and the screen returns result code 1573, with the
        // request code 101 it was opened with echoed back in the extras.
        AppHost.type(tv.activity, "12+3");
        assertEquals(1573, shadowOf(tv.activity).getResultCode());
        Intent result = shadowOf(tv.activity).getResultIntent();
        assertEquals(101, result.getIntExtra("requestCode", -1));
        assertEquals("12+3", result.getStringExtra("result"));
        // Once the result is delivered to the main screen, the expression is evaluated into the
        // reading: 12 + 3 gives 15.
        answer(main, tv);
        assertEquals(15, timers().getReading(1), 1e-9);
    }

    @Test
    public void cancelledInputChangesNothing() throws Exception {
        MainActivity main = AppHost.startApp();
        main.findViewById(R.id.naozhongButton7).performClick();
        AppHost.Opened<Input_Activity> input = openFor(main, Input_Activity.class);
        // The second button cancels, and the screen returns "Y/N" as false, so the main screen
        // must not store anything.
        input.activity.findViewById(R.id.editButton2).performClick();
        AppHost.idle();
        assertFalse(shadowOf(input.activity).getResultIntent().getBooleanExtra("Y/N", true));
        answer(main, input);
        // With nothing stored, the set value is still the service's unset value of positive
        // infinity.
        assertEquals(Double.POSITIVE_INFINITY, timers().getTargetValue(2), 0);
    }

    @Test
    public void alarmTimeScreenShowsAndReturnsTheMachineSettings() throws Exception {
        // These values are written before the screen opens, so the screen has to load them from
        // the service rather than start empty.
        timers().setNoEnable("5", 1);
        timers().setKzq(true, 1);
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 274);
        AppHost.Opened<SetWarnActivity> warn = openFor(main, SetWarnActivity.class);
        // With no moments set, the label field shows just "/".
        assertEquals("/", ((TextView) warn.activity.findViewById(R.id.setWarnLabel)).getText().toString());
        assertEquals("5", ((TextView) warn.activity.findViewById(R.id.setWarnNoEnable)).getText().toString());
        ((android.widget.CheckBox) warn.activity.findViewById(R.id.setWarnKzq)).setChecked(false);
        ((EditText) warn.activity.findViewById(R.id.setWarnLabel)).setText("10/5");
        warn.activity.findViewById(R.id.setWarnConfirm).performClick();
        // Confirming returns result code 75, and the main screen only applies the values once
        // answer delivers them.
        assertEquals(75, shadowOf(warn.activity).getResultCode());
        answer(main, warn);
        assertEquals("10/5", timers().getMomentLabel(3));
        assertFalse(timers().getKzq(1));
    }

    @Test
    public void interceptAndReminderModeScreensReturnTheirFlags() throws Exception {
        MainActivity main = AppHost.startApp();
        // The intercept screen is opened from a context menu item, and the reminder mode screen
        // later from a menu id; both return their flags when back is pressed, not through a
        // confirm button.
        main.onContextItemSelected(new RoboMenuItem(1670));
        AppHost.Opened<InterceptActivity> intercept = openFor(main, InterceptActivity.class);
        intercept.activity.findViewById(R.id.quiet).performClick();
        intercept.activity.onBackPressed();
        answer(main, intercept);
        // Only the quiet flag was toggled, so the intercept flag at the same index stays off.
        assertTrue(timers().getQuietFlags()[1]);
        assertFalse(timers().getInterceptFlags()[1]);

        AppHost.selectMenu(main, 304);
        AppHost.Opened<SetRemindersModeActivity> mode = openFor(main, SetRemindersModeActivity.class);
        mode.activity.findViewById(R.id.modeCheckBox2).performClick();
        mode.activity.onBackPressed();
        answer(main, mode);
        // Clicking the second check box clears the second mode and leaves the first one on.
        assertFalse(timers().getReminderModes()[1]);
        assertTrue(timers().getReminderModes()[0]);
    }

    @Test
    public void powerModeScreenSetsThePowerMode() throws Exception {
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 533);
        // follow is used because this screen returns no result; the second radio button starts out
        // checked.
        PowerModeActivity power = follow(main, PowerModeActivity.class);
        assertTrue(((android.widget.RadioButton) power.findViewById(R.id.powerModeRadioButton2)).isChecked());
        power.findViewById(R.id.powerModeRadioButton1).performClick();
        // The mode is only stored once the activity is torn down, so the test calls finish and
        // onDestroy itself before reading the mode back.
        power.finish();
        power.onDestroy();
        assertEquals(1, timers().getPowerMode());
    }

    @Test
    public void fontSizeIsStoredAndTheAppRestartsThroughTheGate() throws Exception {
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 34339);
        // A new font size finishes the main screen; the value 1.5 is stored under "fs" in the
        // "noEnableTixing" preferences, where 1 is the default read here.
        AppHost.input(main, InputActivity.class, "1.5");
        assertTrue(main.isFinishing());
        assertEquals(1.5f, main.getSharedPreferences("noEnableTixing", 0).getFloat("fs", 1), 0);
        // The restart goes through the gate, which copies the stored size into the static scale
        // before it opens the main screen again.
        JianChaActivity gate = follow(main, JianChaActivity.class);
        follow(gate, MainActivity.class);
        assertEquals(1.5f, JianChaActivity.scale, 0);
    }

    @Test
    public void aboutAndHelpWithItsNotice() {
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 768);
        AboutActivity about = follow(main, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.plainText)).getText().length() > 0);
        AppHost.selectMenu(main, 512);
        HelpActivity help = follow(main, HelpActivity.class);
        // The third help button shows the third scroll view and hides the first; the second button
        // then shows the section from which menuhelpTo leads to the notice.
        help.findViewById(R.id.menuhelpButton3).performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.menuhelpscrollview3).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.menuhelpscrollview1).getVisibility());
        help.findViewById(R.id.menuhelpButton2).performClick();
        help.findViewById(R.id.menuhelpTo).performClick();
        UseNoticeActivity notice = follow(help, UseNoticeActivity.class);
        assertTrue(((TextView) notice.findViewById(R.id.plainText)).getText().length() > 0);
    }

    @Test
    public void gateExitsWhenThePhonePermissionIsRefused() {
        AppHost.startAlarmService();
        JianChaActivity gate = AppHost.start(JianChaActivity.class, new Intent(Intent.ACTION_MAIN));
        // A refused phone permission finishes the gate with a toast, and no screen of the app
        // follows.
        AppHost.answerPermission(gate, false);
        assertTrue(gate.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请赋予"));
        assertNull(AppHost.nextOwnActivity(gate));
    }

    @Test
    public void gateGoesOnAfterTwoBackPresses() {
        AppHost.startAlarmService();
        JianChaActivity gate = AppHost.start(JianChaActivity.class, new Intent(Intent.ACTION_MAIN));
        // After three seconds, a single back press still opens nothing; only the second one leads
        // on to the main screen.
        run(3000);
        gate.onBackPressed();
        assertNull(AppHost.nextOwnActivity(gate));
        gate.onBackPressed();
        follow(gate, MainActivity.class);
    }

    @Test
    public void purchaseShowsTheMonthsCodeAndTheStandInRefusesEveryCode() throws Exception {
        MainActivity main = AppHost.startApp();
        AppHost.selectMenu(main, 535);
        HideActivity hide = follow(main, HideActivity.class);
        hide.findViewById(R.id.hideButton1).performClick();
        // The second radio choice followed by the first button sends the purchase to the gate,
        // which shows a code between the prefix "请发送随机码：" and "  到".
        GouMai buy = follow(hide, GouMai.class);
        buy.findViewById(R.id.maiRadioButton2).performClick();
        buy.findViewById(R.id.maiButton1).performClick();
        JianChaActivity gate = follow(buy, JianChaActivity.class);
        String shown = ((TextView) gate.findViewById(R.id.jianchaTextView1)).getText().toString();
        String code = shown.substring("请发送随机码：".length(), shown.indexOf("  到"));
        // The code decodes to a number, and after the second option its third and fourth digits
        // from the end must read "24".
        String number = String.valueOf(Base62Codec.decode(code, true, 0));
        assertEquals("24", number.substring(number.length() - 4, number.length() - 2));
        assertEquals(View.VISIBLE, gate.findViewById(R.id.jianchaButton).getVisibility());
        gate.findViewById(R.id.jianchaButton).performClick();
        AppHost.Opened<InputActivity> input = AppHost.openFor(gate, InputActivity.class);
        // Any typed code is refused: the gate shows "验证码错误" and finishes.
        AppHost.type(input.activity, "123456");
        answer(gate, input);
        assertEquals("验证码错误", ((TextView) gate.findViewById(R.id.jianchaTextView1)).getText().toString());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void purchaseAttemptsAreLimitedADay() {
        AppHost.startAlarmService();
        // Each round starts a new gate with the month extra and grants the permission; by the
        // fifth attempt the gate shows the toast below and finishes.
        Intent intent = new Intent(AppHost.app(), JianChaActivity.class).putExtra("month", 12);
        JianChaActivity gate = null;
        for (int i = 0; i < 5; i++) {
            gate = AppHost.start(JianChaActivity.class, new Intent(intent));
            AppHost.answerPermission(gate, true);
        }
        assertEquals("请改天再购买，即将自动退出！", ShadowToast.getTextOfLatestToast());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void interruptionNoticeLeadsToThePurchaseWhichClearsIt() {
        Context app = AppHost.app();
        // The sticky broadcast is already waiting when the main screen registers for it, so its
        // "info" text is shown at once, followed by "，".
        app.sendStickyBroadcast(new Intent("com.mhb.alarm:stopBroadcast").putExtra("info", "试用到期"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 stands for the interruption notice; going on to the purchase screen must
        // cancel it.
        manager.notify(2, new NotificationCompat.Builder(app, "x").setSmallIcon(R.mipmap.ic_launcher).build());
        MainActivity main = AppHost.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gone).getVisibility());
        assertEquals("试用到期，", ((TextView) main.findViewById(R.id.main2View)).getText().toString());
        main.findViewById(R.id.goneButton).performClick();
        follow(main, GouMai.class);
        AppHost.idle();
        assertNull(shadowOf(manager).getNotification(2));
    }
}
