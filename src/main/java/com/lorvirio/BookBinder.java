package com.lorvirio;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * AlarmService's "list" binder: the library of task books, the task of each timer (its books,
 * current book and item, plan and flags), the reminders of each machine's books, the records of
 * each timer and the licence code. Lists and objects are handed out as copies.
 * verifyCode is a stand-in for the vendor's licence server, which cannot be had: it refuses
 * every code.
 */
class BookBinder extends AidlListService.Stub {
    private final AlarmService service;
    /** Reminders already rung, per timer: "label/item/metres@piece". */
    private final HashSet<String>[] remindersRung = newSets();

    /** The task of one timer. The plan travels as bytes in the state file. */
    static class Task implements Serializable {
        private static final long serialVersionUID = 1L;
        ArrayList<Integer> books = new ArrayList<>();
        int bookAt = -1;
        int itemAt = -1;
        boolean[] flags = new boolean[2];
        boolean active;
        boolean running;
        boolean autoRun;
        byte[] planBytes;
        byte[] entryBytes;
        transient TimingPlan plan;
        transient boolean planRead;

        /** The plan is Parcelable, not Serializable: it is written as its parcel bytes. */
        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            if (planRead) planBytes = plan == null ? null : AlarmService.marshall(plan);
            out.defaultWriteObject();
        }
    }

    static Task[] newTasks() {
        Task[] tasks = new Task[6];
        for (int i = 0; i < 6; i++) tasks[i] = new Task();
        return tasks;
    }

    @SuppressWarnings("unchecked")
    private static HashSet<String>[] newSets() {
        HashSet<String>[] sets = new HashSet[6];
        for (int i = 0; i < 6; i++) sets[i] = new HashSet<>();
        return sets;
    }

    BookBinder(AlarmService service) {
        this.service = service;
    }

    private List<AlarmItem> books() {
        return service.state.books;
    }

    private Task task(int t) {
        return service.state.tasks[t];
    }

    /** The plan of task t, its book and item set from the library; null when the task has none. */
    TimingPlan plan(int t) {
        Task task = task(t);
        if (!task.planRead) {
            task.plan = AlarmService.unmarshall(task.planBytes, TimingPlan.class.getClassLoader());
            task.planRead = true;
        }
        TimingPlan plan = task.plan;
        if (plan != null) {
            plan.timer = t;
            plan.primary = task.bookAt >= 0 && task.bookAt < books().size() ? books().get(task.bookAt) : null;
            plan.secondary = plan.primary != null && task.itemAt >= 0 && task.itemAt < plan.primary.items.size()
                    ? plan.primary.items.get(task.itemAt) : null;
        }
        return plan;
    }

    private void storePlan(int t, TimingPlan plan) {
        Task task = task(t);
        task.plan = plan;
        task.planRead = true;
        save();
    }

    private void save() {
        service.save();
    }

    /** Applies edit to task t's plan and keeps it; nothing happens when the task has no plan. */
    private void editPlan(int t, java.util.function.Consumer<TimingPlan> edit) {
        TimingPlan plan = plan(t);
        if (plan == null) return;
        edit.accept(plan);
        storePlan(t, plan);
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T copy(T p) {
        return p == null ? null : (T) AlarmService.unmarshall(AlarmService.marshall(p), p.getClass().getClassLoader());
    }

    private static <T extends Parcelable> ArrayList<T> copies(List<T> list) {
        ArrayList<T> out = new ArrayList<>();
        for (T p : list) out.add(copy(p));
        return out;
    }

    // ---------------------------------------------------------------- licence

    /**
     * A random code for the month: random digits, then the month in the third- and fourth-last
     * digits, then two random digits, in Base62Codec's form.
     */
    @Override
    public String createRandomCode(int month) {
        Random random = new Random();
        long number = (100000 + random.nextInt(900000)) * 10000L + (month % 100) * 100L + random.nextInt(100);
        return Base62Codec.encode(number, true, 0);
    }

    /**
     * Stand-in for the vendor's licence server, which cannot be had: it refuses every code.
     */
    @Override
    public boolean verifyCode(String randomCode, String inputCode, int month) {
        return false;
    }

    // ---------------------------------------------------------------- library

    @Override
    public List<AlarmItem> getBooks() {
        return copies(books());
    }

    @Override
    public List<AlarmItem> getAllItems() {
        return getBooks();
    }

    @Override
    public List<AlarmItem> getStations() {
        return getBooks();
    }

    @Override
    public void addBook(AlarmItem book) {
        books().add(copy(book));
        save();
    }

    @Override
    public void replaceBook(int at, AlarmItem book) {
        if (at < 0 || at >= books().size()) return;
        books().set(at, copy(book));
        save();
    }

    @Override
    public void replaceItem(int at, AlarmItem book) {
        replaceBook(at, book);
    }

    @Override
    public void saveBooks() {
        save();
    }

    @Override
    public void hasAlarms() {
        save();
    }

    /** A book attached to a task is in use and stays. */
    @Override
    public boolean deleteBook(int at) {
        if (at < 0 || at >= books().size()) return false;
        for (Task task : service.state.tasks) {
            if (task.books.contains(at)) return false;
        }
        books().remove(at);
        for (Task task : service.state.tasks) {
            for (int i = 0; i < task.books.size(); i++) {
                if (task.books.get(i) > at) task.books.set(i, task.books.get(i) - 1);
            }
            if (task.bookAt > at) task.bookAt--;
        }
        save();
        return true;
    }

    /** Empties the library; refused while a task has books. */
    @Override
    public boolean clearBooks() {
        for (Task task : service.state.tasks) {
            if (!task.books.isEmpty()) return false;
        }
        books().clear();
        save();
        return true;
    }

    @Override
    public void replaceItem(int bookAt, int itemAt, Item item) {
        if (bookAt < 0 || bookAt >= books().size()) return;
        List<Item> items = books().get(bookAt).items;
        if (itemAt < 0 || itemAt >= items.size()) return;
        items.set(itemAt, copy(item));
        save();
    }

    @Override
    public void addFilter(int bookAt, int itemAt, Item item) {
        replaceItem(bookAt, itemAt, item);
    }

    @Override
    public void deleteItem(int bookAt, int itemAt) {
        if (bookAt < 0 || bookAt >= books().size()) return;
        List<Item> items = books().get(bookAt).items;
        if (itemAt < 0 || itemAt >= items.size()) return;
        items.remove(itemAt);
        for (Task task : service.state.tasks) {
            if (task.bookAt == bookAt && task.itemAt >= itemAt) {
                task.itemAt = task.itemAt == itemAt ? -1 : task.itemAt - 1;
            }
        }
        save();
    }

    @Override
    public void setPriority(int bookAt, int itemAt) {
        deleteItem(bookAt, itemAt);
    }

    /** An item is in use while it is the current item of a task. */
    @Override
    public boolean isItemInUse(int bookAt, int itemAt) {
        for (Task task : service.state.tasks) {
            if (task.bookAt == bookAt && task.itemAt == itemAt) return true;
        }
        return false;
    }

    @Override
    public boolean isMatch(int bookAt, int itemAt) {
        return isItemInUse(bookAt, itemAt);
    }

    @Override
    public boolean isOneMode() {
        return true;
    }

    @Override
    public boolean isInOsd() {
        return true;
    }

    // ---------------------------------------------------------------- tasks

    @Override
    public List<Integer> getItemsByGroup(int t) {
        return new ArrayList<>(task(t).books);
    }

    @Override
    public List<Integer> getMenuBookIds(int t) {
        return getItemsByGroup(t);
    }

    @Override
    public List<Integer> getStationIds(int t) {
        return getItemsByGroup(t);
    }

    @Override
    public List<AlarmItem> getItemsFor(int t) {
        List<AlarmItem> list = new ArrayList<>();
        for (int at : task(t).books) list.add(copy(books().get(at)));
        return list;
    }

    /**
     * The timers whose task has a plan with a current item (running ones only when started): the
     * forecast schedules these, and one whose plan is not enabled keeps only its current piece.
     */
    @Override
    public List<Integer> getMeterIds(int t, boolean started) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Task task = task(i);
            TimingPlan plan = plan(i);
            if (plan != null && plan.secondary != null && (!started || task.running)) ids.add(i);
        }
        return ids;
    }

    @Override
    public void addBookToMenu(int t, int bookAt) {
        if (bookAt < 0 || bookAt >= books().size() || task(t).books.contains(bookAt)) return;
        task(t).books.add(bookAt);
        save();
    }

    @Override
    public void removeAt(int t, int position) {
        Task task = task(t);
        if (position < 0 || position >= task.books.size() || task.books.get(position) == task.bookAt) return;
        task.books.remove(position);
        save();
    }

    @Override
    public TimingPlan getTimingPlan(int t) {
        return copy(plan(t));
    }

    @Override
    public TimingPlan getConfig(int t) {
        return getTimingPlan(t);
    }

    @Override
    public void setTimingPlan(TimingPlan plan, int t) {
        storePlan(t, copy(plan));
    }

    /** Takes the run settings of the plan; the book, item, enabled flag, switch rules and multiples stay the service's. */
    @Override
    public void updateConfig(int t, TimingPlan edited) {
        TimingPlan plan = plan(t);
        if (plan == null || edited == null) return;
        plan.rounding = edited.rounding;
        plan.repeat = edited.repeat;
        plan.weightMode = edited.weightMode;
        plan.limitEnabled = edited.limitEnabled;
        plan.lowerBound = edited.lowerBound;
        plan.upperBound = edited.upperBound;
        plan.ratio = edited.ratio;
        plan.ceiling = edited.ceiling;
        plan.startOffset = edited.startOffset;
        plan.endOffset = edited.endOffset;
        storePlan(t, plan);
    }

    @Override
    public int getBookAt(int t) {
        return task(t).bookAt;
    }

    @Override
    public int getStationIndex(int t) {
        return getBookAt(t);
    }

    @Override
    public int getItemAt(int t) {
        return task(t).itemAt;
    }

    @Override
    public int getSlotIndex(int t) {
        return getItemAt(t);
    }

    @Override
    public boolean[] getFlags(int t) {
        return task(t).flags.clone();
    }

    @Override
    public boolean[] getSlotFlags(int t) {
        return getFlags(t);
    }

    @Override
    public double getLevel(int group) {
        return service.state.speed[group];
    }

    @Override
    public double getSpeed(int group) {
        return getLevel(group);
    }

    @Override
    public int getReading(int t) {
        return (int) service.reading(t);
    }

    @Override
    public AlarmEntry getTask(int t) {
        return AlarmService.unmarshall(task(t).entryBytes, AlarmEntry.class.getClassLoader());
    }

    @Override
    public AlarmEntry getAlarmEntry(int t) {
        return getTask(t);
    }

    /** The metres timer t had run at that moment, -Infinity when it has no speed. */
    @Override
    public double getElapsedDistance(long elapsedRealtime, int t) {
        AlarmService.State s = service.state;
        double v = s.speed[t / 2];
        if (!(v > 0)) return Double.NEGATIVE_INFINITY;
        return s.baseMetres[t] + (s.running[t] ? v * (elapsedRealtime - s.baseTime[t]) / 1e6 : 0);
    }

    @Override
    public double getMeterDistance(int t) {
        return service.state.target[t];
    }

    @Override
    public AlarmConfig getSwitchRule(int t, int bookAt) {
        TimingPlan plan = plan(t);
        return plan == null ? null : copy(plan.switchRules.get(bookAt));
    }

    @Override
    public int getMultiple(int t, int bookId) {
        TimingPlan plan = plan(t);
        Object n = plan == null ? null : plan.multiples.get(bookId);
        return n instanceof Integer ? (Integer) n : 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setMultiple(int t, int bookId, int multiple) {
        editPlan(t, plan -> plan.multiples.put(bookId, multiple));
    }

    @Override
    public void setTarget(int t, double metres) {
        service.setTarget(t, metres);
    }

    @Override
    public void setActive(int t, boolean active) {
        task(t).active = active;
        save();
    }

    @Override
    public boolean isActive(int t) {
        return task(t).active;
    }

    @Override
    public void setRunning(int t, boolean running) {
        task(t).running = running;
        save();
    }

    @Override
    public void setEnabledFlag(int t, boolean enabled) {
        editPlan(t, plan -> plan.enabled = enabled);
    }

    @Override
    public void setAutoRun(int t, boolean autoRun) {
        task(t).autoRun = autoRun;
        save();
    }

    @Override
    public void setRatio(int t, double ratio) {
        editPlan(t, plan -> plan.ratio = ratio);
    }

    @Override
    public void setCeiling(int t, double ceiling) {
        editPlan(t, plan -> plan.ceiling = ceiling);
    }

    @Override
    public void setWeightEnabled(int t, boolean enabled) {
        task(t).flags[0] = enabled;
        save();
    }

    @Override
    public void setLengthEnabled(int t, boolean enabled) {
        task(t).flags[1] = enabled;
        save();
    }

    /** Chooses the current book (a library index, -1 none); the item is chosen afterwards. */
    @Override
    public void chooseBook(int t, int bookAt) {
        Task task = task(t);
        task.bookAt = bookAt;
        task.itemAt = -1;
        if (plan(t) == null) storePlan(t, new TimingPlan(t));
        remindersRung[t].clear();
        save();
        service.broadcastTarget(t);
    }

    @Override
    public void chooseItem(int t, int itemAt) {
        task(t).itemAt = itemAt;
        remindersRung[t].clear();
        save();
    }

    /** Abandons every book of the task; its run settings stay. */
    @Override
    public void abandonBooks(int t) {
        Task task = task(t);
        task.books.clear();
        task.bookAt = -1;
        task.itemAt = -1;
        task.active = false;
        task.running = false;
        editPlan(t, plan -> plan.enabled = false);
        save();
    }

    // ---------------------------------------------------------------- counting through a book

    /**
     * Timer t reached its set value (or was zeroed as a finished product): while its task runs,
     * the current piece is done. The next piece is the next free one of the item, then of the
     * next item (backwards when the plan repeats), then of the next book of the task, whose
     * switch rule may change the machine's speed.
     */
    void pieceFinished(int t) {
        Task task = task(t);
        TimingPlan plan = plan(t);
        if (!task.running || plan == null || plan.primary == null || plan.secondary == null) return;
        Item item = plan.secondary;
        item.setRemainder(item.getRemainder() + 1);
        AlarmEntry entry = new AlarmEntry(item.getWeight(), item.getLength(), service.reading(t), System.currentTimeMillis());
        entry.ratio = plan.ratio;
        entry.endOffset = plan.endOffset;
        entry.startOffset = plan.startOffset;
        task.entryBytes = AlarmService.marshall(entry);
        RecordItem record = new RecordItem();
        record.weight = item.getWeight();
        record.length = item.getLength();
        record.girth = service.reading(t);
        service.state.records[t].add(record);
        remindersRung[t].clear();
        int oldBook = task.bookAt;
        if (item.getRemainder() >= item.getCount() && !advance(t, task, plan)) {
            task.itemAt = -1;
            task.active = false;
            save();
            service.broadcastTarget(t);
            return;
        }
        plan = plan(t);
        if (plan.secondary != null) {
            service.state.target[t] = Command.computeMeters(plan.secondary, plan, task.flags[0], task.flags[1]);
        }
        save();
        service.broadcastTarget(t);
        if (task.bookAt != oldBook) service.sendAppBroadcast(new android.content.Intent(AlarmService.LISTENDGUANGBO));
    }

    /** Moves task t to the next item with free pieces, in this book or the next ones; false when none is left. */
    private boolean advance(int t, Task task, TimingPlan plan) {
        int from = task.books.indexOf(task.bookAt);
        for (int b = Math.max(from, 0); b < task.books.size(); b++) {
            int bookAt = task.books.get(b);
            List<Item> items = books().get(bookAt).items;
            int count = items.size();
            int start = b == from ? task.itemAt : (plan.repeat ? count - 1 : 0);
            for (int i = 0; i < count; i++) {
                int at = ((start + (plan.repeat ? -i : i)) % count + count) % count;
                Item cand = items.get(at);
                if (!cand.locked && usedByOthers(t, bookAt, at) + cand.getRemainder() < cand.getCount()) {
                    if (bookAt != task.bookAt) switchSpeed(t, plan, bookAt);
                    task.bookAt = bookAt;
                    task.itemAt = at;
                    return true;
                }
            }
        }
        return false;
    }

    private int usedByOthers(int t, int bookAt, int itemAt) {
        int used = 0;
        for (int i = 0; i < 6; i++) {
            Task other = task(i);
            if (i != t && other.running && other.bookAt == bookAt && other.itemAt == itemAt) used++;
        }
        return used;
    }

    /**
     * The switch rule of the new book (or the task's default): daily keeps the speed; yearly sets
     * it by rotation, end / start of the old speed when vibrate is set, else end m/min; the others
     * keep the production rate, so the speed scales with the metres per piece.
     */
    private void switchSpeed(int t, TimingPlan plan, int bookAt) {
        AlarmConfig config = plan.switchRules.get(bookAt);
        if (config == null) config = plan.switchRules.get(-1);
        if (config == null || config.isRepeatDaily()) return;
        int g = t / 2;
        double speed = service.state.speed[g];
        double target;
        if (config.isRepeatYearly()) {
            target = config.vibrateEnabled && config.getStartValue() > 0
                    ? speed / config.getStartValue() * config.getEndValue() : 1000.0 * config.getEndValue() / 60.0;
        } else {
            List<Item> items = books().get(bookAt).items;
            Item old = plan.secondary;
            if (items.isEmpty() || old == null) return;
            double oldMetres = Command.computeMeters(old, plan, task(t).flags[0], task(t).flags[1]);
            double newMetres = Command.computeMeters(items.get(0), plan, task(t).flags[0], task(t).flags[1]);
            if (!(oldMetres > 0) || Double.isInfinite(oldMetres) || Double.isInfinite(newMetres)) return;
            target = speed * newMetres / oldMetres;
            if (config.isRepeatOnce() && config.getStepValue() > 0 && config.getThreshold() > 0) {
                target *= config.getThreshold() / config.getStepValue();
            }
        }
        service.setSpeed(g, target, -1);
    }

    // ---------------------------------------------------------------- reminders

    private static String key(int group, int bookId) {
        return group + ":" + bookId;
    }

    private ArrayList<WarnItem> warnings(int group, int bookId) {
        ArrayList<WarnItem> list = new ArrayList<>();
        List<byte[]> stored = service.state.warnings.get(key(group, bookId));
        if (stored != null) {
            for (byte[] b : stored) list.add(AlarmService.<WarnItem>unmarshall(b, WarnItem.class.getClassLoader()));
        }
        return list;
    }

    private void storeWarnings(int group, int bookId, List<WarnItem> list) {
        ArrayList<byte[]> stored = new ArrayList<>();
        for (WarnItem w : list) stored.add(AlarmService.marshall(w));
        service.state.warnings.put(key(group, bookId), stored);
        save();
    }

    @Override
    public void setWarnItems(int group, int bookId, List entries) {
        if (entries == null) return;
        List<WarnItem> list = new ArrayList<>();
        for (Object o : entries) if (o instanceof WarnItem) list.add((WarnItem) o);
        storeWarnings(group, bookId, list);
    }

    @Override
    public List getWarnItems(int group, int bookId) {
        return warnings(group, bookId);
    }

    /** Computed reminders replace the stored ones of the same spec part (label), the others stay. */
    @Override
    public void saveWarnings(int group, int bookId, String note, List<WarnItem> warns) {
        if (group < 0 || warns == null) return;
        ArrayList<WarnItem> list = warnings(group, bookId);
        for (WarnItem w : warns) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).label != null && list.get(i).label.equals(w.label)) list.remove(i);
            }
        }
        list.addAll(warns);
        storeWarnings(group, bookId, list);
    }

    private final List[] results = new List[6];

    @Override
    public void saveResults(int t, List list) {
        if (t >= 0 && t < 6) results[t] = list;
    }

    /** Stores the sound chosen for a reminder of the book. */
    void applyWarnSound(int group, int bookId, WarnItem item) {
        if (item == null) return;
        ArrayList<WarnItem> list = warnings(group, bookId);
        for (WarnItem w : list) {
            if (w.groupIndex == item.groupIndex && w.childIndex == item.childIndex && w.distance == item.distance
                    && (w.label == null ? item.label == null : w.label.equals(item.label))) {
                w.sound = item.sound;
            }
        }
        storeWarnings(group, bookId, list);
    }

    /**
     * While timer t's task runs, an enabled reminder on the current piece of the current item
     * rings once when the reading reaches its metres, as an important one when marked.
     */
    void checkReminders(int t, double metres) {
        Task task = task(t);
        TimingPlan plan = plan(t);
        if (!task.running || plan == null || plan.primary == null || plan.secondary == null) return;
        int piece = plan.secondary.getRemainder() + 1;
        for (WarnItem w : warnings(t / 2, plan.primary.id)) {
            String mark = w.label + "/" + w.groupIndex + "/" + w.distance + "@" + piece;
            if (w.enabled && w.groupIndex == task.itemAt && w.childIndex == piece && metres >= w.distance
                    && remindersRung[t].add(mark)) {
                if (w.sound != null) {
                    service.soundPlayer.playSoundId(w.sound.value);
                } else {
                    service.soundPlayer.playSound(0);
                }
                if (w.important) service.vibrate();
            }
        }
    }

    // ---------------------------------------------------------------- records

    @Override
    public List<RecordItem> getRecords(int t) {
        return copies(service.state.records[t]);
    }

    @Override
    public void insertRecord(int t, int index, RecordItem item) {
        List<RecordItem> records = service.state.records[t];
        records.add(Math.max(0, Math.min(index, records.size())), copy(item));
        save();
    }

    @Override
    public void removeRecord(int t, int index) {
        List<RecordItem> records = service.state.records[t];
        if (index >= 0 && index < records.size()) records.remove(index);
        save();
    }

    @Override
    public void clearRecords(int t) {
        service.state.records[t].clear();
        save();
    }
}
