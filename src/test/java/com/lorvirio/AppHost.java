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

    /** Creates and starts AlarmService and registers its binder for each action the code binds with. */
    static AlarmService startAlarmService() {
        AlarmService service = Robolectric.buildService(AlarmService.class, new Intent(AlarmService.MAIN_ACTION)).create().startCommand(0, 1).get();
        register(service, ALARM_ACTIONS);
        return service;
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
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
        }
        return start(expected, next);
    }

    /** Answers the pending permission request of the activity as a user does. */
    static void answerPermission(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** From the launcher through the licence gate to the main screen, as a user starting the app. */
    static MainActivity startApp() {
        startAlarmService();
        JianChaActivity gate = start(JianChaActivity.class, new Intent(Intent.ACTION_MAIN));
        answerPermission(gate, true);
        return follow(gate, MainActivity.class);
    }
}
