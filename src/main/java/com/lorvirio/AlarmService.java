/*
 * Runs in the foreground and derives each timer's reading on demand as its base reading plus speed
 * times the time since its base moment, so nothing accumulates per tick and a missed tick loses no
 * metres. A Handler loop on the main looper checks the alarm moments of each running timer, copies
 * values into the static mirror arrays and broadcasts them. All lasting settings sit in one
 * Serializable State, which most setters rewrite to a private file and onCreate reads back before
 * rebuilding each timer's sound bank from saved sound keys. The timer binder numbers timers and
 * most groups from 1, while the internal methods use 0-based timer t (0..5) and machine g = t / 2.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import alarm.ui.ParcelableItem;

/**
 * The metre counters of the three machines (groups 0..2, two timers each, timers 0..5). A running
 * timer counts metres from its last reading at its machine's speed (mm/s), broadcasts its whole
 * metres every refresh interval, and rings when it passes its alarm moments and its set value.
 * It also keeps the task books, the tasks of the timers, their records and reminders, and the
 * sounds. It runs in the app's process: the widget and the keep-alive code read its statics.
 * The binder handed out depends on the action of the bind intent.
 */
public class AlarmService extends Service {
    static final String MAIN_ACTION = "com.mhb.alarm.MainActivity.ACTION";
    /**
     * Action of broadcastCount; its extra "mhb" is {timer number from 1, whole metres}.
     */
    static final String GUANGBO = "com.mhb.service.GUANGBO";
    /**
     * Action of broadcastTarget; its extra "ServiceSetMax" is {timer index from 0, set value} as
     * doubles.
     */
    static final String SETMAXGUANGBO = "com.mhb.service.SETMAXGUANGBO";
    static final String LISTENDGUANGBO = "com.mhb.service.LISTENDGUANGBO";
    /**
     * Key of the final moment, used both in the rung sets and as a sound name in each timer's
     * sound bank.
     */
    static final String END_MOMENT = "终点";
    private static final String CHANNEL_ID = "alarm_service";
    private static final int FOREGROUND_ID = 10;
    /**
     * Alarm notifications use ids 100 to 105, one per timer, which is what stopAllTimers cancels.
     */
    private static final int ALARM_NOTIFICATION_BASE = 100;

    /** Power mode: above 0 the screen-off keep-alive runs while a timer counts. */
    static int currentPowerMode;
    /**
     * These three statics are written only by publish, so they lag the State until the next
     * publish or tick.
     */
    static boolean[] channelEnabled = new boolean[6];
    static int[] channelCounts = new int[6];
    static double[] maxValues = new double[6];

    static {
        // Before the service is created, readers see no set value here rather than a set value of
        // 0.
        Arrays.fill(maxValues, Double.POSITIVE_INFINITY);
    }

    /** The set value of timer index (0..5), ±Infinity when none. */
    static double getTarget(int index) {
        return maxValues[index];
    }

    /** The whole metres of timer index (0..5). */
    static int getWholeMetres(int index) {
        return channelCounts[index];
    }

    /**
     * Null until onCreate replaces it with the loaded or fresh State.
     */
    State state;
    SoundPlayer soundPlayer;
    /**
     * Main-looper handler: the tick runs on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final TimerBinder timerBinder = new TimerBinder();
    final BookBinder bookBinder = new BookBinder(this);
    private final TinkBinder tinkBinder = new TinkBinder();
    private final GuardBinder guardBinder = new GuardBinder();
    /**
     * Prevents a second tick chain from being posted; cleared in onDestroy so a tick already
     * queued returns without reposting.
     */
    private boolean ticking;
    /**
     * unregisterReceiver throws for a receiver that was never registered, so onDestroy checks this
     * first.
     */
    private boolean screenReceiverRegistered;

    /** Everything the service keeps across restarts, saved to a private file. */
    static class State implements Serializable {
        // 2: the moments rung are kept, and each moment's sound by a key that survives a restart.
        private static final long serialVersionUID = 2L;
        /**
         * Deserialization does not run these initializers: a field added without changing
         * serialVersionUID comes back null or 0 from an older file, while a changed UID makes load
         * fail and start from a fresh State.
         */
        double[] speed = new double[3];
        double[] qian = new double[3];
        double[] width = new double[3];
        boolean[] vRelevancy = new boolean[3];
        boolean[] qRelevancy = new boolean[3];
        /**
         * A label of "/" splits into no names, so by default a machine has no moments before the
         * end.
         */
        String[] momentLabel = {"/", "/", "/"};
        String[] groupName = {"", "", ""};
        String[] noEnable = {"", "", ""};
        boolean[] kzq = new boolean[3];
        /**
         * Index 0 switches the sound in ring, index 1 the vibration in vibrate.
         */
        boolean[] reminderModes = {true, true};
        /**
         * The tick clamps this to at least 0.1 s.
         */
        double refreshSeconds = 1;
        boolean powerKey;
        int powerMode;
        String[] shortcutLabels = {"1", "2", "3", "4", "5", "6"};
        /**
         * baseMetres and baseTime form the base reading of each timer; baseTime is in
         * SystemClock.elapsedRealtime milliseconds.
         */
        double[] baseMetres = new double[6];
        long[] baseTime = new long[6];
        /**
         * Positive infinity means no set value, so checkMoments returns at once.
         */
        double[] target = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        boolean[] running = new boolean[6];
        boolean[] intercept = new boolean[6];
        boolean[] quiet = new boolean[6];
        boolean[] bookChecked = new boolean[6];
        boolean[] taskRunning = new boolean[6];
        /** The sound chosen for each timer's moments, by its stableKey. */
        HashMap<String, String>[] tinkKeys = newTinkKeys();
        /** The moments already rung, per timer: each rings once until the reading falls below the set value. */
        HashSet<String>[] rung = newRung();
        /** The library of task books and the tasks of the timers. */
        ArrayList<AlarmItem> books = new ArrayList<>();
        BookBinder.Task[] tasks = BookBinder.newTasks();
        /** Reminders per machine and book id: "group:bookId". */
        HashMap<String, ArrayList<byte[]>> warnings = new HashMap<>();
        /**
         * Records per timer, indexed 0..5.
         */
        ArrayList<RecordItem>[] records = newRecords();

        @SuppressWarnings("unchecked")
        private static HashMap<String, String>[] newTinkKeys() {
            // Java cannot create a generic array directly, hence the raw array and the unchecked
            // warning.
            HashMap<String, String>[] keys = new HashMap[6];
            for (int i = 0; i < 6; i++) keys[i] = new HashMap<>();
            return keys;
        }

        @SuppressWarnings("unchecked")
        private static ArrayList<RecordItem>[] newRecords() {
            ArrayList<RecordItem>[] lists = new ArrayList[6];
            for (int i = 0; i < 6; i++) lists[i] = new ArrayList<>();
            return lists;
        }
    }

    // Runtime state that is not kept.
    /** Reading just before the last pushed reading, per timer. */
    final double[] previousReading = new double[6];
    /** Whether the set value had rung (its piece counted) just before the last pushed reading, per timer. */
    final boolean[] previousReached = new boolean[6];
    /**
     * Set by noteZeroed and cleared by finishPiece.
     */
    final boolean[] zeroedEarly = new boolean[6];
    /**
     * While true for a timer, noteZeroed appends to its reset history; setMeasuring clears that
     * history on each call.
     */
    final boolean[] measuring = new boolean[6];
    /**
     * Each entry is {reading before the reset, elapsedRealtime of the reset}.
     */
    final List<double[]>[] resetHistory = newHistory();
    /**
     * hasRecord, recordMetres and recordTime are the snapshot taken by recordShortcut when the
     * screen turns off with the power key option set.
     */
    final boolean[] hasRecord = new boolean[6];
    final double[] recordMetres = new double[6];
    long recordTime;

    @SuppressWarnings("unchecked")
    private static List<double[]>[] newHistory() {
        List<double[]>[] h = new List[6];
        for (int i = 0; i < 6; i++) h[i] = new ArrayList<>();
        return h;
    }

    @SuppressWarnings("unchecked")
    private static HashSet<String>[] newRung() {
        HashSet<String>[] h = new HashSet[6];
        for (int i = 0; i < 6; i++) h[i] = new HashSet<>();
        return h;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: everything below reads state.
        state = load();
        soundPlayer = new SoundPlayer(this);
        HashMap<String, ParcelableItem> byKey = new HashMap<>();
        // Maps each current sound key to its stable key, so the stable keys saved in tinkKeys find
        // their sounds even after the recordings are renumbered.
        for (Integer key : soundPlayer.sounds.keySet()) byKey.put(stableKey(key), soundPlayer.sounds.get(key));
        for (int i = 0; i < 6; i++) {
            // SoundBank is an inner class, so it is created through the soundPlayer instance.
            soundPlayer.channels[i] = soundPlayer.new SoundBank();
            for (Map.Entry<String, String> e : state.tinkKeys[i].entrySet()) {
                ParcelableItem item = byKey.get(e.getValue());
                // A saved binding whose sound no longer exists is dropped here; the moment then
                // falls back to the end's sound in ring.
                if (item != null) soundPlayer.channels[i].putSound(e.getKey(), item);
            }
        }
        currentPowerMode = state.powerMode;
        // Fills the mirrors from the restored state before the first tick, including stopped
        // timers, which ticks skip.
        for (int i = 0; i < 6; i++) publish(i);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        screenReceiverRegistered = true;
        // Posts the first tick at once rather than after one refresh interval.
        startTicking();
    }

    /**
     * What names the sound at key after a restart too: a recording's file, or a built-in sound's
     * key (the built-ins keep keys 0 to 2; the recordings' keys are renumbered at each load).
     */
    String stableKey(int key) {
        ParcelableItem item = soundPlayer.sounds.get(key);
        // For example, a built-in sound at key 1 with no tag yields "1".
        return item.tag != null ? item.tag : String.valueOf(key);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, so the service stays in the foreground after each
        // restart.
        startForeground(FOREGROUND_ID, buildNotification("计米器闹钟", "闹钟运行中"));
        // START_STICKY restarts can deliver a null intent, hence the check; logging is only
        // switched on here, never off.
        if (intent != null && intent.getBooleanExtra("isLog", false)) {
            MyApplication.loggingEnabled = true;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if ("list".equals(action)) return bookBinder;
        if ("MHb_Tink".equals(action)) return tinkBinder;
        if ("guard".equals(action)) return guardBinder;
        // Any other action, including a null one (the literal's equals handles null), gets the
        // timer binder.
        return timerBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the tick chain before saving, so no tick changes the state after it is written.
        ticking = false;
        handler.removeCallbacksAndMessages(null);
        if (screenReceiverRegistered) unregisterReceiver(screenReceiver);
        save();
        if (soundPlayer.soundPool != null) soundPlayer.soundPool.release();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- state file

    private File stateFile() {
        return new File(getFilesDir(), "alarm_state");
    }

    private State load() {
        File f = stateFile();
        // With no file yet, a fresh State with the defaults is used.
        if (f.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                return (State) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Log.e("计米器闹钟", "读取闹钟数据失败: " + e);
            }
        }
        return new State();
    }

    /** Writes the state; every change calls it, so a restart keeps what was set. */
    synchronized void save() {
        // Writes the whole state each time, truncating the file; synchronized keeps two writers
        // from interleaving in one file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile()))) {
            out.writeObject(state);
        } catch (IOException e) {
            Log.e("计米器闹钟", "保存闹钟数据失败: " + e);
        }
    }

    // ---------------------------------------------------------------- counting

    /** The reading of timer t (0..5) now. */
    double reading(int t) {
        double metres = state.baseMetres[t];
        double v = state.speed[t / 2];
        // A stopped timer, or a machine speed of 0 or below, leaves the base reading unchanged.
        if (state.running[t] && v > 0) {
            // Speed in mm/s times milliseconds, divided by 1e6, gives metres: 500 mm/s for 60000
            // ms adds 30 m.
            metres += v * (SystemClock.elapsedRealtime() - state.baseTime[t]) / 1e6;
        }
        return metres;
    }

    /** Starts counting timer t from metres read at elapsed. */
    void rebase(int t, double metres, long elapsed) {
        // Callers take reading(t) before changing running or speed, because reading uses the
        // current values of both.
        state.baseMetres[t] = metres;
        state.baseTime[t] = elapsed;
    }

    private void startTicking() {
        if (ticking) return;
        ticking = true;
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            for (int t = 0; t < 6; t++) {
                // Timers skipped here keep their last published value in the mirrors.
                if (state.running[t] && state.speed[t / 2] > 0) {
                    double metres = reading(t);
                    checkMoments(t, metres);
                    publish(t);
                    broadcastCount(t);
                }
            }
            // For example, refreshSeconds 0.05 gives 100 ms and 2.5 gives 2500 ms.
            long delay = (long) (Math.max(0.1, state.refreshSeconds) * 1000);
            handler.postDelayed(this, delay);
        }
    };

    /** Copies timer t into the statics that the widget and the keep-alive read. */
    void publish(int t) {
        channelEnabled[t] = state.running[t];
        // Truncates to whole metres: 12.9 m publishes 12.
        channelCounts[t] = (int) reading(t);
        maxValues[t] = state.target[t];
    }

    void broadcastCount(int t) {
        Intent intent = new Intent(GUANGBO);
        // Payload timer is numbered from 1, so index 2 sends {3, metres}; the reading is taken
        // again here, so it can differ slightly from the one just checked.
        intent.putExtra("mhb", new int[]{t + 1, (int) reading(t)});
        sendAppBroadcast(intent);
    }

    void broadcastTarget(int t) {
        publish(t);
        Intent intent = new Intent(SETMAXGUANGBO);
        intent.putExtra("ServiceSetMax", new double[]{t, state.target[t]});
        sendAppBroadcast(intent);
    }

    private void broadcastGroup(String action, int g, double value) {
        Intent intent = new Intent(action);
        // The extra key is the action string itself, and g is sent 0-based.
        intent.putExtra(action, new double[]{g, value});
        sendAppBroadcast(intent);
    }

    void sendAppBroadcast(Intent intent) {
        // The widget is a manifest receiver: the package lets the broadcast reach it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The alarm moments of machine g: the names of its label, which are distances before the end. */
    List<String> momentNames(int g) {
        List<String> names = new ArrayList<>();
        // For example, " 10m/5m//10m" yields ["10m", "5m"]: names are trimmed, and blanks and
        // repeats are dropped; each call returns a new list.
        for (String s : state.momentLabel[g].split("/")) {
            if (!s.trim().isEmpty() && !names.contains(s.trim())) names.add(s.trim());
        }
        return names;
    }

    private boolean switchedOff(int g, String name) {
        for (String s : state.noEnable[g].split("/")) {
            // Exact match after trimming, so "5m" does not switch off "5 m".
            if (s.trim().equals(name)) return true;
        }
        return false;
    }

    /** Rings each moment of timer t once as the reading passes it, then the end at the set value. */
    void checkMoments(int t, double metres) {
        double target = state.target[t];
        if (Double.isInfinite(target)) return;
        int g = t / 2;
        for (String name : momentNames(g)) {
            // Each name is turned by DurationParser, with the machine's speed, into metres before
            // the end.
            double before = DurationParser.parseDuration(DurationParser.removeSpaces(name).toLowerCase(), state.speed[g], true);
            if (Double.isInfinite(before) || before <= 0 || switchedOff(g, name)) continue;
            // For example, with target 1000 and before 50, the moment rings once while the reading
            // is in [950, 1000); rung.add returns false once it has rung. A reading that jumps
            // past 1000 within one tick skips the moment and rings only the end.
            if (metres >= target - before && metres < target && state.rung[t].add(name)) {
                ring(t, name, false);
            }
        }
        // Reminders are checked on every tick, not only when a moment rings.
        bookBinder.checkReminders(t, metres);
        // Rings once per piece: the END_MOMENT key stays in rung until a reading or target change
        // clears it, so pieceFinished runs once per end.
        if (metres >= target && state.rung[t].add(END_MOMENT)) {
            ring(t, END_MOMENT, true);
            bookBinder.pieceFinished(t);
        }
    }

    /** Plays the moment's sound; at the end also posts the notification and vibrates. */
    void ring(int t, String moment, boolean end) {
        save(); // the moment stays rung after a restart
        int g = t / 2;
        if (state.reminderModes[0]) {
            // A deleted sound (disabled) counts as missing: the moment falls back to the end's sound.
            ParcelableItem sound = soundPlayer.channels[t].getSound(moment);
            soundPlayer.channels[t].playDelayed(sound != null && sound.enabled ? moment : END_MOMENT, 0L);
        }
        if (end) {
            // The title is the machine's noEnable text when it is non-empty, otherwise
            // machineName.
            String name = state.noEnable[g].isEmpty() ? machineName(g) : state.noEnable[g];
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(ALARM_NOTIFICATION_BASE + t, buildNotification(name,
                    "计米器" + (t + 1) + "已到设定值" + EditItem.formatDecimal(state.target[t]) + "米"));
            vibrate();
        }
    }

    void vibrate() {
        // The length check covers arrays of any length that setReminderModes may store.
        if (state.reminderModes.length > 1 && state.reminderModes[1] && MyApplication.hasVibrator) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Waits 0 ms, vibrates 800 ms, pauses 400 ms, vibrates 800 ms; -1 means no repeat.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400, 800}, -1));
            } else {
                // Before API 26 the long array overload is the only one available.
                vibrator.vibrate(new long[]{0, 800, 400, 800}, -1);
            }
        }
    }

    String machineName(int g) {
        // An empty or null group name falls back to a name numbered from 1, so g 0 gives suffix 1.
        return state.groupName[g] == null || state.groupName[g].isEmpty() ? "卷取" + (g + 1) : state.groupName[g];
    }

    /** Sets the set value of timer t and tells the screens. */
    void setTarget(int t, double target) {
        // Applies, saves, then broadcasts, so receivers of the broadcast find the new value
        // already saved.
        applyTarget(t, target);
        save();
        broadcastTarget(t);
    }

    /** A new set value rings anew unless the reading already passed it. */
    private void applyTarget(int t, double target) {
        state.target[t] = target;
        // For example, at a reading of 980 a new target of 1000 clears rung and every moment can
        // ring again; at 1200 rung is kept, so an end already rung does not ring again.
        if (reading(t) < target) state.rung[t].clear();
    }

    private Notification buildNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with the same id is allowed, so calling this on every
            // notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "计米器闹钟", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, JianChaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with no update flag, so every notification opens JianChaActivity through
        // the same pending intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title).setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pending).setWhen(System.currentTimeMillis()).build();
    }

    // ---------------------------------------------------------------- screen off / on

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // The screen-off event is treated as a power key press and snapshots the readings.
                if (state.powerKey) recordShortcut();
                // The keep-alive activity starts only when the power mode is above 0 and at least
                // one timer is running.
                if (currentPowerMode > 0 && anyRunning()) {
                    startActivity(new Intent(AlarmService.this, KeepLiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                sendBroadcast(new Intent("com.mhb.alarm_FinishActivity"));
            }
        }
    };

    boolean anyRunning() {
        for (boolean b : state.running) if (b) return true;
        return false;
    }

    /** A press of the power key: records the moment and the reading of every running timer. */
    void recordShortcut() {
        recordTime = SystemClock.elapsedRealtime();
        for (int t = 0; t < 6; t++) {
            // hasRecord marks only running timers, while recordMetres is stored for all six.
            hasRecord[t] = state.running[t];
            recordMetres[t] = reading(t);
        }
    }

    // ---------------------------------------------------------------- binders

    /** The metre counters, for MainActivity and PowerModeActivity. */
    class TimerBinder extends AlarmService2.Stub {
        /**
         * In this binder, parameters named timer and group count from 1; those named index, and
         * group in getNoEnable, getKzq, setNoEnable and setKzq, count from 0.
         */
        @Override
        public double getSpeed(int group) {
            return state.speed[group - 1];
        }

        @Override
        public double[] getQianValues() {
            // The getters return clones, so a caller cannot change the state arrays through them.
            return state.qian.clone();
        }

        @Override
        public double[] getWidths() {
            return state.width.clone();
        }

        @Override
        public boolean[] getVRelevancy() {
            return state.vRelevancy.clone();
        }

        @Override
        public boolean[] getQRelevancy() {
            return state.qRelevancy.clone();
        }

        @Override
        public String getMomentLabel(int timer) {
            // Timers 1 and 2 map to machine 0, and timers 5 and 6 to machine 2.
            return state.momentLabel[(timer - 1) / 2];
        }

        @Override
        public boolean[] getReminderModes() {
            return state.reminderModes.clone();
        }

        @Override
        public double getRefreshSeconds() {
            return state.refreshSeconds;
        }

        @Override
        public boolean isPowerKeyEnabled() {
            return state.powerKey;
        }

        @Override
        public String[] getGroupNames() {
            return state.groupName.clone();
        }

        @Override
        public String[] getShortcutLabels() {
            return state.shortcutLabels.clone();
        }

        @Override
        public double getTargetValue(int timer) {
            return state.target[timer - 1];
        }

        @Override
        public boolean[] getInterceptFlags() {
            return state.intercept.clone();
        }

        @Override
        public boolean[] getQuietFlags() {
            return state.quiet.clone();
        }

        @Override
        public boolean[] getBookChecked() {
            return state.bookChecked.clone();
        }

        @Override
        public boolean[] getTaskRunning() {
            return state.taskRunning.clone();
        }

        @Override
        public boolean[] getRunningFlags() {
            return state.running.clone();
        }

        @Override
        public double getReading(int timer) {
            // Live reading, including metres counted since the last tick.
            return reading(timer - 1);
        }

        @Override
        public boolean hasRecord(int timer) {
            return hasRecord[timer - 1];
        }

        @Override
        public long getRecordTime() {
            return recordTime;
        }

        @Override
        public double getRecordMetres(int timer) {
            return recordMetres[timer - 1];
        }

        @Override
        public boolean isZeroedEarly(int index) {
            return zeroedEarly[index];
        }

        @Override
        public List<Double> getResetMetres(int index) {
            List<Double> metres = new ArrayList<>();
            // Only the metres of each reset are returned; the times are used by
            // countResetsBeforeRecord.
            for (double[] reset : resetHistory[index]) metres.add(reset[0]);
            return metres;
        }

        @Override
        public int countResetsBeforeRecord(int index) {
            int count = 0;
            // Counts resets at or before the power key moment; if no snapshot has been taken,
            // recordTime is 0 and no reset is counted.
            for (double[] reset : resetHistory[index]) if (reset[1] <= recordTime) count++;
            return count;
        }

        @Override
        public String getNoEnable(int group) {
            return state.noEnable[group];
        }

        @Override
        public boolean getKzq(int group) {
            return state.kzq[group];
        }

        @Override
        public int getPowerMode() {
            return state.powerMode;
        }

        @Override
        public void setNoEnable(String name, int group) {
            state.noEnable[group] = name == null ? "" : name;
            save();
        }

        @Override
        public void setKzq(boolean kzq, int group) {
            state.kzq[group] = kzq;
            save();
        }

        @Override
        public void setReading(double metres, int timer, long elapsedRealtime, boolean pushed) {
            int t = timer - 1;
            // The reading and the end state are captured before the rebase; noteZeroed uses them
            // to judge the reset that follows.
            previousReading[t] = reading(t);
            previousReached[t] = state.rung[t].contains(END_MOMENT);
            // The caller's elapsedRealtime becomes the base moment, so counting continues from the
            // caller's moment, not the moment of arrival.
            rebase(t, metres, elapsedRealtime);
            // A new reading below the set value lets every moment ring again; at or above it, the
            // rung moments stay rung.
            if (metres < state.target[t]) state.rung[t].clear();
            save();
            publish(t);
            broadcastCount(t);
        }

        @Override
        public void setGroupName(String name, int group) {
            state.groupName[group - 1] = name;
            save();
        }

        @Override
        public void finishPiece(int index) {
            zeroedEarly[index] = false;
            bookBinder.pieceFinished(index);
        }

        @Override
        public void setReminderModes(boolean[] modes) {
            // A null array keeps the old modes, but the state is still saved.
            if (modes != null) state.reminderModes = modes.clone();
            save();
        }

        @Override
        public void setQian(double qian, int group) {
            state.qian[group - 1] = qian;
            save();
            // The broadcast carries the machine 0-based.
            broadcastGroup("ServiceSetHz", group - 1, qian);
        }

        @Override
        public void setWidth(double width, int group) {
            state.width[group - 1] = width;
            save();
        }

        @Override
        public void setVRelevancy(boolean vRelevancy, int group) {
            state.vRelevancy[group - 1] = vRelevancy;
            save();
        }

        @Override
        public void setQRelevancy(boolean qRelevancy, int group) {
            state.qRelevancy[group - 1] = qRelevancy;
            save();
        }

        @Override
        public void setPowerKeyEnabled(boolean powerKey) {
            state.powerKey = powerKey;
            save();
        }

        @Override
        public void setTaskRunning(boolean running, int index) {
            state.taskRunning[index] = running;
            save();
        }

        @Override
        public void setMachineSpeed(double speed, int group, int resetTimer) {
            setSpeed(group - 1, speed, resetTimer);
        }

        @Override
        public void startTimer(int timer) {
            setRunning(timer - 1, true);
        }

        @Override
        public void stopTimer(int timer) {
            setRunning(timer - 1, false);
        }

        /** The reading goes on from where it is now. */
        private void setRunning(int t, boolean running) {
            // Setting the same state again does nothing, so the base is not moved.
            if (state.running[t] == running) return;
            // Rebasing before flipping running freezes a stopping timer at its current reading,
            // for example 120.4 m, and starts a starting timer counting from that base now.
            rebase(t, reading(t), SystemClock.elapsedRealtime());
            state.running[t] = running;
            save();
            publish(t);
        }

        @Override
        public void stopAllTimers() {
            // Each stop goes through setRunning, so readings freeze at their current values.
            for (int t = 0; t < 6; t++) stopTimer(t + 1);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (int t = 0; t < 6; t++) manager.cancel(ALARM_NOTIFICATION_BASE + t);
        }

        @Override
        public void resetOrRestore(int timer, boolean toZero) {
            int t = timer - 1;
            // Without a snapshot for this timer, nothing changes.
            if (!hasRecord[t]) return;
            // The base moment becomes the key press, so a running timer reads as if reset then:
            // reset to zero 60 s after the press at 500 mm/s, it now reads 30 m.
            rebase(t, toZero ? 0 : recordMetres[t], recordTime);
            state.rung[t].clear();
            save();
            publish(t);
            broadcastCount(t);
        }

        @Override
        public void updateMax(String tag, double[] speeds, double speed, double target, int timer) {
            int t = timer - 1;
            // A null tag keeps the machine's current moment label.
            if (tag != null) state.momentLabel[t / 2] = tag;
            // Applying only a changed target avoids clearing the rung moments when the same value
            // is sent again; no target broadcast is sent here.
            if (target != state.target[t]) {
                applyTarget(t, target);
                publish(t);
            }
            save();
        }

        @Override
        public void setIntercept(boolean enabled, int timer) {
            state.intercept[timer - 1] = enabled;
            save();
        }

        @Override
        public void setQuiet(boolean enabled, int timer) {
            state.quiet[timer - 1] = enabled;
            save();
        }

        @Override
        public void setMeasuring(int index, boolean on) {
            measuring[index] = on;
            resetHistory[index].clear();
        }

        @Override
        public void clearRecord(int index) {
            // Not saved: the snapshot is runtime state only.
            hasRecord[index] = false;
        }

        @Override
        public void setRefreshSeconds(double seconds) {
            // Values of 0 or below are ignored, but the state is still saved.
            if (seconds > 0) state.refreshSeconds = seconds;
            save();
        }

        @Override
        public void setShortcutLabel(String label, int timer) {
            state.shortcutLabels[timer - 1] = label;
            save();
        }

        @Override
        public void setBookChecked(boolean checked, int index) {
            state.bookChecked[index] = checked;
            save();
        }

        @Override
        public void setTargetValue(double target, int timer) {
            setTarget(timer - 1, target);
        }

        @Override
        public void noteZeroed(int timer) {
            int t = timer - 1;
            // Uses the reading captured by the last setReading, taken just before the reading was
            // zeroed.
            double before = previousReading[t];
            // Logs a reset only while measuring and only when something had been counted.
            if (measuring[t] && before > 0) {
                resetHistory[t].add(new double[]{before, SystemClock.elapsedRealtime()});
            }
            // For example, with target 1000 and a previous reading of 800 with the end not rung,
            // the zeroing was early; a previous reading of 1000 with the end rung was not.
            zeroedEarly[t] = state.taskRunning[t] && before > 0 && before < state.target[t] && !previousReached[t];
            // After zeroing, every moment and the end can ring again.
            state.rung[t].clear();
        }

        @Override
        public void setPowerMode(int powerMode) {
            state.powerMode = powerMode;
            // The static copy is what the screen receiver checks.
            currentPowerMode = powerMode;
            save();
        }
    }

    /** Sets machine g's speed; running timers go on from their reading now, resetTimer from its last reading. */
    void setSpeed(int g, double speed, int resetTimer) {
        long now = SystemClock.elapsedRealtime();
        for (int t = g * 2; t < g * 2 + 2; t++) {
            // resetTimer counts from 1; its timer keeps its old base, so its reading is recomputed
            // at the new speed over its whole time since that base. A value matching neither timer
            // rebases both.
            if (t != resetTimer - 1) rebase(t, reading(t), now);
        }
        state.speed[g] = speed;
        save();
        // Broadcasts the machine 0-based.
        broadcastGroup("ServiceSetV", g, speed);
    }

    /** The ringtones: the sound store of the SoundPlayer and the sounds chosen for each moment. */
    class TinkBinder extends AidlTink.Stub {
        @Override
        public void applyTinkConfig(int group, int bookId, WarnItem config) {
            bookBinder.applyWarnSound(group, bookId, config);
        }

        @Override
        public void deleteTink(int key) {
            ParcelableItem item = soundPlayer.sounds.get(key);
            // Only sounds with a tag, the recordings, are removed; built-in keys are ignored.
            if (item != null && item.tag != null) soundPlayer.removeRecording(item.tag);
        }

        @Override
        public ParcelableItem getTinkInfo(int index, String name) {
            // An index outside 0..5 returns null instead of throwing.
            return index >= 0 && index < 6 ? soundPlayer.channels[index].getSound(name) : null;
        }

        @Override
        public Map getTinkMap() {
            // Returns the live map, not a copy.
            return soundPlayer.sounds;
        }

        @Override
        public List<String> getTinkNames(int index) {
            // momentNames returns a new list, so appending the end moment does not alter any
            // stored list; END_MOMENT always comes last.
            List<String> names = momentNames(index / 2);
            names.add(END_MOMENT);
            return names;
        }

        @Override
        public boolean hasTink(String name) {
            for (ParcelableItem item : soundPlayer.sounds.values()) {
                // Matches the end of the name of any enabled sound, so a short name can match
                // several.
                if (item.enabled && item.name.endsWith(name)) return true;
            }
            return false;
        }

        @Override
        public void putTink(String name, String path) {
            soundPlayer.addRecording(name, path);
        }

        @Override
        public void saveTinkInfo(int index, String name, ParcelableItem item) {
            if (index < 0 || index >= 6 || name == null || item == null) return;
            for (Map.Entry<Integer, ParcelableItem> e : soundPlayer.sounds.entrySet()) {
                // Sounds are matched by their value field, not by key; each matching sound is
                // bound in turn, so the last match wins.
                if (e.getValue().value == item.value) {
                    soundPlayer.channels[index].putSound(name, e.getValue());
                    // Stores the stable key, so the binding survives the renumbering of recordings
                    // at the next load.
                    state.tinkKeys[index].put(name, stableKey(e.getKey()));
                }
            }
            save();
        }

        @Override
        public void setTinkStatus(int index, String name) {
            // With the binding removed, ring plays the end's sound for this moment.
            soundPlayer.channels[index].removeSound(name);
            state.tinkKeys[index].remove(name);
            save();
        }

        @Override
        public void updateTink(String name, String path) {
            soundPlayer.renameRecording(path, name);
        }
    }

    /** For the keep-alive guard: answers while the service is alive. */
    class GuardBinder extends GuardAidl.GuardAidlStub {
        @Override
        public boolean isGuarded() {
            // Any answer at all shows the service is alive.
            return true;
        }
    }

    /** A parcelable as bytes, to keep it in the state file. */
    static byte[] marshall(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable writes the class name before the fields, so unmarshall needs a class
            // loader that can load that class.
            parcel.writeParcelable(p, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    @SuppressLint("ParcelClassLoader")
    static <T> T unmarshall(byte[] bytes, ClassLoader loader) {
        // Null bytes give null without touching a Parcel.
        if (bytes == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it must be rewound before reading.
            parcel.setDataPosition(0);
            // The cast to T is unchecked; a wrong type fails with ClassCastException at the
            // caller's assignment.
            return parcel.readParcelable(loader);
        } finally {
            parcel.recycle();
        }
    }
}
