package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the metre counters, served by AlarmService to MainActivity and
 * PowerModeActivity. t is a one-based timer (1..6), i a zero-based one (0..5), g a machine.
 * The service runs in the app's own process, so callers always get the local Stub.
 */
public interface AlarmService2 extends IInterface {
    double getAlarmInterval(int group) throws RemoteException;

    double[] getAllTimes() throws RemoteException;

    double[] getTimeSlots() throws RemoteException;

    boolean[] getRepeatStates() throws RemoteException;

    boolean[] getSoundFlags() throws RemoteException;

    String getAlarmLabel(int timer) throws RemoteException;

    boolean[] getEnabledFlags() throws RemoteException;

    double getCurrentTime() throws RemoteException;

    boolean isServiceRunning() throws RemoteException;

    String[] listAlarmNames() throws RemoteException;

    String[] getAlarmLabels() throws RemoteException;

    double getAlarmDuration(int timer) throws RemoteException;

    boolean[] getRepeatFlags() throws RemoteException;

    boolean[] getActiveFlags() throws RemoteException;

    boolean[] getWeekdayFlags() throws RemoteException;

    boolean[] getVibrateFlags() throws RemoteException;

    boolean[] getVibrateStates() throws RemoteException;

    double getAlarmTime(int timer) throws RemoteException;

    boolean isAlarmSet(int timer) throws RemoteException;

    long getNextTriggerTime() throws RemoteException;

    double getAlarmVolume(int timer) throws RemoteException;

    boolean isAlarmRepeating(int index) throws RemoteException;

    List<Double> getAlarmHistory(int index) throws RemoteException;

    int getAlarmStatus(int index) throws RemoteException;

    String getAlarmName(int group) throws RemoteException;

    boolean hasAlarm(int group) throws RemoteException;

    int getAlarmCount() throws RemoteException;

    void setAlarmLabel(String name, int group) throws RemoteException;

    void setAutoDismiss(boolean kzq, int group) throws RemoteException;

    void updateAlarm(double metres, int timer, long elapsedRealtime, boolean pushed) throws RemoteException;

    void setAlarmTag(String name, int group) throws RemoteException;

    void resetAlarm(int index) throws RemoteException;

    void setVibrateFlags(boolean[] modes) throws RemoteException;

    void setAlarmDelay(double qian, int group) throws RemoteException;

    void setAlarmTime(double width, int group) throws RemoteException;

    void setAlarmActive(boolean vRelevancy, int group) throws RemoteException;

    void setSnoozeEnabled(boolean qRelevancy, int group) throws RemoteException;

    void setMasterEnabled(boolean powerKey) throws RemoteException;

    void setMuted(boolean running, int index) throws RemoteException;

    void scheduleAlarm(double speed, int group, int resetTimer) throws RemoteException;

    void enableAlarm(int timer) throws RemoteException;

    void stopAlarm(int timer) throws RemoteException;

    void clearAlarms() throws RemoteException;

    void setAlarmVibrate(int timer, boolean toZero) throws RemoteException;

    void updateMax(String tag, double[] speeds, double speed, double target, int timer) throws RemoteException;

    void setRepeatEnabled(boolean enabled, int timer) throws RemoteException;

    void setSoundEnabled(boolean enabled, int timer) throws RemoteException;

    void setAlarmEnabled(int index, boolean measuring) throws RemoteException;

    void clearRecord(int index) throws RemoteException;

    void addAlarm(double seconds) throws RemoteException;

    void renameAlarm(String label, int timer) throws RemoteException;

    void setWeekdayEnabled(boolean checked, int index) throws RemoteException;

    void setAlarmVolume(double target, int timer) throws RemoteException;

    void removeAlarm(int timer) throws RemoteException;

    void disableAlarm(int powerMode) throws RemoteException;

    public abstract static class Stub extends Binder implements AlarmService2 {
        private static final String DESCRIPTOR = "com.mhb.alarm.AlarmService2";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The service lives in the caller's process, so the binder is the Stub itself. */
        public static AlarmService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof AlarmService2 ? (AlarmService2) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
