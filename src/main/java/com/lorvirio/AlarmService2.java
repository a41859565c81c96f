/*
 * Declares the binder contract through which screens read and change the metre counters, machine
 * speeds, per-timer flags and reminder settings held by the service, plus an abstract Stub that a
 * service subclasses to implement it. The Stub registers itself under a fixed descriptor when
 * constructed, and asInterface finds it again through that descriptor. The Stub overrides no
 * onTransact, so calls reach an implementation only as direct Java calls on the local object. A
 * binder from another process therefore yields null from asInterface.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the metre counters, served by AlarmService to MainActivity and
 * PowerModeActivity. timer is a one-based timer (1..6), index a zero-based one (0..5), group a
 * machine, one-based (1..3) except in getNoEnable, getKzq, setNoEnable and setKzq (0..2).
 * The service runs in the app's own process, so callers always get the local Stub.
 */
public interface AlarmService2 extends IInterface {
    double getSpeed(int group) throws RemoteException;

    double[] getQianValues() throws RemoteException;

    double[] getWidths() throws RemoteException;

    boolean[] getVRelevancy() throws RemoteException;

    boolean[] getQRelevancy() throws RemoteException;

    String getMomentLabel(int timer) throws RemoteException;

    boolean[] getReminderModes() throws RemoteException;

    double getRefreshSeconds() throws RemoteException;

    boolean isPowerKeyEnabled() throws RemoteException;

    String[] getGroupNames() throws RemoteException;

    String[] getShortcutLabels() throws RemoteException;

    double getTargetValue(int timer) throws RemoteException;

    boolean[] getInterceptFlags() throws RemoteException;

    boolean[] getQuietFlags() throws RemoteException;

    boolean[] getBookChecked() throws RemoteException;

    boolean[] getTaskRunning() throws RemoteException;

    boolean[] getRunningFlags() throws RemoteException;

    double getReading(int timer) throws RemoteException;

    boolean hasRecord(int timer) throws RemoteException;

    long getRecordTime() throws RemoteException;

    double getRecordMetres(int timer) throws RemoteException;

    boolean isZeroedEarly(int index) throws RemoteException;

    List<Double> getResetMetres(int index) throws RemoteException;

    int countResetsBeforeRecord(int index) throws RemoteException;

    String getNoEnable(int group) throws RemoteException;

    boolean getKzq(int group) throws RemoteException;

    int getPowerMode() throws RemoteException;

    void setNoEnable(String name, int group) throws RemoteException;

    void setKzq(boolean kzq, int group) throws RemoteException;

    void setReading(double metres, int timer, long elapsedRealtime, boolean pushed) throws RemoteException;

    void setGroupName(String name, int group) throws RemoteException;

    void finishPiece(int index) throws RemoteException;

    void setReminderModes(boolean[] modes) throws RemoteException;

    void setQian(double qian, int group) throws RemoteException;

    void setWidth(double width, int group) throws RemoteException;

    void setVRelevancy(boolean vRelevancy, int group) throws RemoteException;

    void setQRelevancy(boolean qRelevancy, int group) throws RemoteException;

    void setPowerKeyEnabled(boolean powerKey) throws RemoteException;

    void setTaskRunning(boolean running, int index) throws RemoteException;

    void setMachineSpeed(double speed, int group, int resetTimer) throws RemoteException;

    void startTimer(int timer) throws RemoteException;

    void stopTimer(int timer) throws RemoteException;

    void stopAllTimers() throws RemoteException;

    void resetOrRestore(int timer, boolean toZero) throws RemoteException;

    void updateMax(String tag, double[] speeds, double speed, double target, int timer) throws RemoteException;

    void setIntercept(boolean enabled, int timer) throws RemoteException;

    void setQuiet(boolean enabled, int timer) throws RemoteException;

    void setMeasuring(int index, boolean measuring) throws RemoteException;

    void clearRecord(int index) throws RemoteException;

    void setRefreshSeconds(double seconds) throws RemoteException;

    void setShortcutLabel(String label, int timer) throws RemoteException;

    void setBookChecked(boolean checked, int index) throws RemoteException;

    void setTargetValue(double target, int timer) throws RemoteException;

    void noteZeroed(int timer) throws RemoteException;

    void setPowerMode(int powerMode) throws RemoteException;

    public abstract static class Stub extends Binder implements AlarmService2 {
        /**
         * The descriptor links attachInterface to queryLocalInterface, so both must use this same
         * string; if they differed, asInterface would return null even in-process.
         */
        private static final String DESCRIPTOR = "com.mhb.alarm.AlarmService2";

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface return
            // it later; without this call every lookup returns null.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The service lives in the caller's process, so the binder is the Stub itself. */
        public static AlarmService2 asInterface(IBinder binder) {
            // A null binder gives null, so callers must check the result before use.
            if (binder == null) {
                return null;
            }
            // For a remote binder proxy, queryLocalInterface returns null, and so does this
            // method. It never builds a proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check also returns null for a local interface registered under this
            // descriptor that does not implement AlarmService2, instead of throwing
            // ClassCastException.
            return localInterface instanceof AlarmService2 ? (AlarmService2) localInterface : null;
        }

        /**
         * The Stub is its own binder, which is why the object handed out by the service and the
         * one found through queryLocalInterface are the same.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
