/*
 * Declares the calls a client makes on the book binder, in five groups: licence codes, the library
 * of task books and their items, the per-timer tasks and settings, reminders and forecast results,
 * and per-timer records. Stub supplies only the binder plumbing: it registers itself under its
 * descriptor when built, and asInterface hands back that same object found through
 * queryLocalInterface. There is no transact handling or proxy, so a binder from another process
 * yields null rather than a working interface. Every operation is left to the concrete subclass.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the task books, the tasks of the timers, the records, the reminders and
 * the licence code, served by AlarmService for the action "list". Lists and objects come back as
 * copies, as a binder would hand them: a caller changes its copy and also tells the service.
 */
public interface AidlListService extends IInterface {
    // licence
    String createRandomCode(int month) throws RemoteException;

    /**
     * Takes the same month argument as createRandomCode, so a caller checks a code against the
     * month it was created for.
     */
    boolean verifyCode(String randomCode, String inputCode, int month) throws RemoteException;

    // book library
    List<AlarmItem> getBooks() throws RemoteException;

    List<AlarmItem> getAllItems() throws RemoteException;

    List<AlarmItem> getStations() throws RemoteException;

    void addBook(AlarmItem book) throws RemoteException;

    void replaceBook(int at, AlarmItem book) throws RemoteException;

    /**
     * Overload of the three-argument replaceItem further down; Java picks between them by argument
     * count and types, so renaming one changes which call sites bind where.
     */
    void replaceItem(int at, AlarmItem book) throws RemoteException;

    /**
     * The add, replace and delete calls above take positions, not ids; a caller that holds a
     * copied list must keep its positions in step with the service's list.
     */
    void saveBooks() throws RemoteException;

    void hasAlarms() throws RemoteException;

    boolean deleteBook(int at) throws RemoteException;

    boolean clearBooks() throws RemoteException;

    void replaceItem(int bookAt, int itemAt, Item item) throws RemoteException;

    void addFilter(int bookAt, int itemAt, Item item) throws RemoteException;

    void deleteItem(int bookAt, int itemAt) throws RemoteException;

    void setPriority(int bookAt, int itemAt) throws RemoteException;

    boolean isItemInUse(int bookAt, int itemAt) throws RemoteException;

    boolean isMatch(int bookAt, int itemAt) throws RemoteException;

    boolean isOneMode() throws RemoteException;

    boolean isInOsd() throws RemoteException;

    // tasks of the timers (task = zero-based timer)
    List<Integer> getItemsByGroup(int task) throws RemoteException;

    List<Integer> getMenuBookIds(int task) throws RemoteException;

    List<Integer> getStationIds(int task) throws RemoteException;

    List<AlarmItem> getItemsFor(int task) throws RemoteException;

    /**
     * The started flag selects between two id lists for the same task, so callers must pass the
     * state they mean.
     */
    List<Integer> getMeterIds(int task, boolean started) throws RemoteException;

    void addBookToMenu(int task, int bookAt) throws RemoteException;

    void removeAt(int task, int position) throws RemoteException;

    TimingPlan getTimingPlan(int task) throws RemoteException;

    TimingPlan getConfig(int task) throws RemoteException;

    void setTimingPlan(TimingPlan plan, int task) throws RemoteException;

    void updateConfig(int task, TimingPlan plan) throws RemoteException;

    int getBookAt(int task) throws RemoteException;

    int getStationIndex(int task) throws RemoteException;

    int getItemAt(int task) throws RemoteException;

    int getSlotIndex(int task) throws RemoteException;

    boolean[] getFlags(int task) throws RemoteException;

    boolean[] getSlotFlags(int task) throws RemoteException;

    /**
     * This and getSpeed take a group rather than a task, so their argument is not the timer index
     * that the neighbouring calls take.
     */
    double getLevel(int group) throws RemoteException;

    double getSpeed(int group) throws RemoteException;

    int getReading(int task) throws RemoteException;

    AlarmEntry getTask(int task) throws RemoteException;

    AlarmEntry getAlarmEntry(int task) throws RemoteException;

    /**
     * The caller passes its own elapsedRealtime reading, so the distance is computed for the
     * caller's moment, not for the moment the call arrives.
     */
    double getElapsedDistance(long elapsedRealtime, int task) throws RemoteException;

    double getMeterDistance(int task) throws RemoteException;

    AlarmConfig getSwitchRule(int task, int bookAt) throws RemoteException;

    int getMultiple(int task, int bookId) throws RemoteException;

    void setMultiple(int task, int bookId, int multiple) throws RemoteException;

    void setTarget(int task, double metres) throws RemoteException;

    void setActive(int task, boolean active) throws RemoteException;

    boolean isActive(int task) throws RemoteException;

    void setRunning(int task, boolean running) throws RemoteException;

    void setEnabledFlag(int task, boolean enabled) throws RemoteException;

    void setAutoRun(int task, boolean autoRun) throws RemoteException;

    void setRatio(int task, double ratio) throws RemoteException;

    void setCeiling(int task, double ceiling) throws RemoteException;

    void setWeightEnabled(int task, boolean enabled) throws RemoteException;

    void setLengthEnabled(int task, boolean enabled) throws RemoteException;

    void chooseBook(int task, int bookPosition) throws RemoteException;

    void chooseItem(int task, int itemAt) throws RemoteException;

    void abandonBooks(int task) throws RemoteException;

    // reminders and forecast results
    void setWarnItems(int group, int bookId, List entries) throws RemoteException;

    List getWarnItems(int group, int bookId) throws RemoteException;

    void saveWarnings(int group, int bookId, String note, List<WarnItem> warns) throws RemoteException;

    void saveResults(int task, List results) throws RemoteException;

    // records of a timer
    List<RecordItem> getRecords(int timer) throws RemoteException;

    /**
     * index is a position within the timer's record list, as in removeRecord.
     */
    void insertRecord(int timer, int index, RecordItem item) throws RemoteException;

    void removeRecord(int timer, int index) throws RemoteException;

    void clearRecords(int timer) throws RemoteException;

    /**
     * Abstract: a subclass must implement every method of the interface, and gets asBinder for
     * free.
     */
    public abstract static class Stub extends Binder implements AidlListService {
        /**
         * Must be identical in attachInterface and queryLocalInterface; both use this one
         * constant, so changing it changes both together.
         */
        private static final String DESCRIPTOR = "com.mhb.alarm.AidlListService";

        public Stub() {
            // Registers this object so that queryLocalInterface on it with DESCRIPTOR returns it;
            // without this, asInterface would return null.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The service lives in the caller's process, so the binder is the Stub itself. */
        public static AidlListService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Returns null when the binder holds some other interface or none locally, for example
            // a binder from another process, since no proxy is built here.
            return localInterface instanceof AidlListService ? (AidlListService) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            // The binder and the interface are the same object, matching what asInterface returns.
            return this;
        }
    }
}
