/*
 * Runs forecast requests on one background worker thread inside an Android service, and answers
 * through a main-thread Handler to a ResultListener and through remote save calls. Requests arrive
 * via enqueue (local binding) or the RequestStub binder and wait in an urgent queue and a normal
 * queue. The worker takes urgent ones first, and an urgent arrival cancels a running normal
 * schedule. computeSchedule pulls meters, stations and plans from remote.service, then moves
 * meters as Tasks item by item in deadline order, stamping times into each CalcCache. buildResults
 * reads those stamps back to find where each selector target falls. tasks, stations, placements
 * and slotFlags carry state between these stages.
 */
package com.lorvirio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ForecastService extends Service {
    /**
     * Every remote query goes through this connector's service field; it is set in onCreate and
     * cleared in onDestroy after unbinding.
     */
    AlarmServiceConnector remote;
    /**
     * Cleared only by onDestroy; the worker loop and every long loop in the scheduling code check
     * it so they can stop early.
     */
    boolean running = true;
    Thread workerThread;
    Runnable workerLoop;
    LocalBinder localBinder;
    RequestStub callbackBinder;
    private ResultListener listener;
    private IdleListener idleListener;
    private Handler resultHandler;
    /**
     * Tag shared by most log calls here; the speed-switch code logs under its own tag.
     */
    String logTag = "预测";
    /**
     * Replaced from the remote side on each computeSchedule run; station indices from
     * getStationIds index into this list, while buildResults matches books by AlarmItem.id
     * instead.
     */
    List<AlarmItem> stations;
    /**
     * One Task per meter that got a usable plan, rebuilt on every computeSchedule run and also
     * read by countSharedUsers and adjustSwitchSpeed.
     */
    List<Task> tasks;
    /**
     * Meter id to its ordered list of station indices, filled in computeSchedule; tryAdvance falls
     * back to a remote call for ids missing here.
     */
    SparseArray<List<Integer>> segmentsByMeter;
    /**
     * Two flags per meter id, 6 rows: calibrateMeter sets [0] after solving ratio and [1] after
     * solving ceiling, and solveMissing needs both; computeSchedule overwrites a row from the
     * remote side.
     */
    boolean[][] slotFlags;
    /**
     * Both queues are synchronized lists; the worker reads the head and removes it only after the
     * request is fully handled.
     */
    List<ForecastRequest> pendingRequests;
    List<ForecastRequest> urgentRequests;
    /**
     * True while the worker runs a non-urgent request, so enqueue knows an urgent arrival should
     * set cancelRequested.
     */
    boolean processingNormal;
    /**
     * Stops computeSchedule's event loop; the worker resets it after each request so it never
     * carries over to the next one.
     */
    boolean cancelRequested;
    /**
     * Records the steps written for each task's first item during the planning stage; buildResults
     * uses them to swap in the meter's total distance for those items.
     */
    List<Assignment> placements;
    /**
     * Written by the connector callback; the worker waits for it to turn true before taking any
     * request.
     */
    boolean serviceReady;

    public ForecastService() {
        this.tasks = new ArrayList();
        this.slotFlags = new boolean[6][2];
        this.pendingRequests = Collections.synchronizedList(new ArrayList());
        this.urgentRequests = Collections.synchronizedList(new ArrayList());
        this.processingNormal = false;
        this.cancelRequested = false;
        this.placements = new ArrayList();
    }

    /**
     * Handed out by onBind for every intent whose action is not "alarmService", giving in-process
     * callers direct access to enqueue and the setters.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public ForecastService getService() {
            return ForecastService.this;
        }
    }

    /**
     * Called on the main thread by resultHandler; the requestCode is the one carried by the
     * request that produced the message.
     */
    public interface ResultListener {
        void onCalculated(boolean success, int requestCode);

        void onForecasted(boolean success, int requestCode);

        void onForecastResults(List<WarnItem> results, int requestCode);

        void onStationsReady(List<AlarmItem> stations, int requestCode);
    }

    /**
     * One-shot: the worker calls it once the normal queue is empty, then clears it.
     */
    public interface IdleListener {
        void onIdle();
    }

    private void initRemote() {
        // Built without an explicit looper, so it uses the looper of the thread calling
        // initRemote, which is onCreate's thread.
        Handler callback = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any message whose what differs from this code sets readiness back to false.
                ForecastService.this.serviceReady = msg.what == 4659;
                return false;
            }
        });
        this.remote = new AlarmServiceConnector(this, callback);
    }

    private void initResultHandler() {
        // Bound to the main looper, so listener callbacks never run on the worker thread; messages
        // are dropped without a call when no listener is set.
        this.resultHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int code = msg.what;
                int requestCode = msg.arg1;
                if (ForecastService.this.listener != null) {
                    switch (code) {
                        // Codes: -2 result building failed, -1 forecast failed, 1 stations ready,
                        // 2 warnings built. Code 0, used for threshold runs, falls to default and
                        // reaches no listener.
                        case -2:
                            Log.i(ForecastService.this.logTag, "计算失败");
                            ForecastService.this.listener.onCalculated(false, requestCode);
                            return;
                        case -1:
                            Log.i(ForecastService.this.logTag, "未能预测");
                            ForecastService.this.listener.onForecasted(false, requestCode);
                            return;
                        case 1:
                            Log.i(ForecastService.this.logTag, "成功预测");
                            // On success the listener gets the station list first and the success
                            // flag after it; case 2 reports in the opposite order.
                            ForecastService.this.listener.onStationsReady((List) msg.obj, requestCode);
                            ForecastService.this.listener.onForecasted(true, requestCode);
                            return;
                        case 2:
                            Log.i(ForecastService.this.logTag, "计算成功");
                            ForecastService.this.listener.onCalculated(true, requestCode);
                            ForecastService.this.listener.onForecastResults((List) msg.obj, requestCode);
                            Log.d(ForecastService.this.logTag, "计算得到" + msg.obj);
                            return;
                        default:
                            return;
                    }
                }
            }
        };
    }

    /**
     * Returns true when the accumulated distances pass maxSum, or when the event loop runs to the
     * end while still running and not cancelled. It returns false on an empty meter list, most
     * remote failures, shutdown, or cancellation. A non-negative stationIndex overrides
     * meterPosition with the first meter of that station, so station 2 gives meter 4.
     */
    private boolean computeSchedule(int stationIndex, int meterPosition, int startMode, List<Integer> candidateMeters, List<Double> accumulator, double maxSum) {
        if (stationIndex >= 0) {
            meterPosition = stationIndex * 2;
        }
        // elapsedRealtime is passed to the remote distance query; wallClock is the base for every
        // task deadline, in milliseconds.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long wallClock = System.currentTimeMillis();
        // With a positive maxSum and no accumulator a fresh list collects the totals; otherwise
        // the accumulator is used as given, possibly null, which turns off the early return.
        List<Double> totals = (maxSum <= 0.0d || accumulator != null) ? accumulator : new ArrayList<>();
        if (this.tasks.size() > 0) {
            this.tasks.clear();
        }
        if (this.segmentsByMeter == null) {
            this.segmentsByMeter = new SparseArray<>();
        } else {
            this.segmentsByMeter.clear();
        }
        // Caller-supplied meters skip the remote query; a remote failure leaves meterIds null and
        // the run ends with false.
        List<Integer> meterIds = candidateMeters;
        if (meterIds == null) {
            try {
                meterIds = this.remote.service.getMeterIds(meterPosition, startMode > 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (meterIds == null || meterIds.size() == 0) {
            return false;
        }
        try {
            this.stations = this.remote.service.getStations();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        List<AlarmItem> allStations = new ArrayList<>();
        // For each meter: store its station list, gather the distinct AlarmItems it visits, and
        // load its slot flags.
        for (Integer num : meterIds) {
            if (!this.running) {
                return false;
            }
            int id = num.intValue();
            List<Integer> segments;
            try {
                segments = this.remote.service.getStationIds(id);
                this.segmentsByMeter.put(id, segments);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            for (Integer num2 : segments) {
                int stationIdx = num2.intValue();
                // Station indices past the end of the fetched list are skipped rather than read.
                if (stationIdx < this.stations.size()) {
                    AlarmItem seg = this.stations.get(stationIdx);
                    // contains keeps a station shared by several meters to one entry, so it is
                    // wrapped only once below.
                    if (!allStations.contains(seg)) {
                        allStations.add(seg);
                    }
                }
            }
            try {
                this.slotFlags[id] = this.remote.service.getSlotFlags(id);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Swaps every item of the visited stations for a CalcCache wrapper, because the scheduling
        // code casts items and plan.secondary to CalcCache; stations no meter visits keep their
        // plain items.
        for (AlarmItem station : allStations) {
            if (!this.running) {
                return false;
            }
            List<CalcCache> cache = wrapSegments(station.items);
            station.items.clear();
            station.items.addAll(cache);
        }
        // Builds one Task per meter; a null plan, a negative index or an unusable speed ends
        // building, but the tasks already built are still scheduled.
        for (Integer num : meterIds) {
            int meterId = num.intValue();
            if (!this.running) {
                return false;
            }
            TimingPlan plan = null;
            try {
                plan = this.remote.service.getTimingPlan(meterId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (plan == null) {
                break;
            }
            int stationId;
            try {
                stationId = this.remote.service.getStationIndex(meterId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            int slotIndex;
            try {
                slotIndex = this.remote.service.getSlotIndex(meterId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            if (stationId < 0 || slotIndex < 0) {
                break;
            }
            AlarmItem booked = this.stations.get(stationId);
            plan.primary = booked;
            // slotIndex addresses the wrapped list, so secondary is now a CalcCache.
            plan.secondary = booked.items.get(slotIndex);
            AlarmEntry alarm = null;
            try {
                alarm = this.remote.service.getAlarmEntry(meterId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            double speed = 0.0d;
            try {
                // Speed is asked per station, meterId / 2, so both meters of a pair read the same
                // value.
                speed = this.remote.service.getSpeed(meterId / 2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (speed == 0.0d || speed == Double.NEGATIVE_INFINITY) {
                break;
            }
            // The task joins the list before its elapsed distance is read, so an elapsed of -∞
            // ends the whole run with false.
            Task task = new Task(meterId, plan, alarm, speed);
            this.tasks.add(task);
            double elapsed = 0.0d;
            try {
                elapsed = this.remote.service.getElapsedDistance(elapsedRealtime, meterId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (elapsed == Double.NEGATIVE_INFINITY) {
                return false;
            }
            double totalDistance = getTotalDistance(meterId);
            // Time to cover the rest of the meter's distance, in ms: 30 left at speed 500 gives 30
            // * 1e6 / 500 = 60000.
            double remainingTime = ((totalDistance - elapsed) * 1000000.0d) / speed;
            task.deadline = ((long) remainingTime) + wallClock;
        }
        // Sorting by deadline makes the planning pass below place meters in the order they reach
        // their current item.
        Collections.sort(this.tasks);
        this.placements.clear();
        // Planning stage: each task is placed once on its current item, with placements recorded,
        // before the event loop starts.
        for (Task task : this.tasks) {
            double done = assignAndSchedule(task, true, meterPosition);
            // Only positive distances are summed; with maxSum 100 and distances 40, 40, 30 the sum
            // hits 110 on the third and the run returns true.
            if (totals != null && done > 0.0d) {
                totals.add(Double.valueOf(done));
                double sum = 0.0d;
                for (Double d : totals) {
                    sum += d.doubleValue();
                }
                if (sum > maxSum) {
                    return true;
                }
            }
        }
        // Event loop: always advances the task with the earliest deadline until every task is
        // parked at Long.MAX_VALUE.
        while (this.running && !this.cancelRequested) {
            Task next = pickEarliest(this.tasks);
            // The earliest deadline being Long.MAX_VALUE means every task is parked.
            if (next == null || next.deadline >= Long.MAX_VALUE) {
                break;
            }
            double done = assignAndSchedule(next, false, meterPosition);
            if (totals != null && done > 0.0d) {
                totals.add(Double.valueOf(done));
                double sum = 0.0d;
                for (Double d : totals) {
                    sum += d.doubleValue();
                }
                if (sum > maxSum) {
                    return true;
                }
            }
        }
        return this.running && !this.cancelRequested;
    }

    /**
     * Finds, for each selector part, the item and step at which the meter at meterPosition or its
     * pair reaches a target, measured from the last time each meter was stamped on book bookIndex.
     * Returns null when no schedule has been computed or no station has id bookIndex.
     */
    private List<WarnItem> buildResults(int stationIndex, int meterPosition, int bookIndex, String selector) {
        if (this.stations == null) {
            return null;
        }
        if (stationIndex >= 0) {
            meterPosition = stationIndex * 2;
        }
        // Meters come in pairs on one station: 0/1, 2/3, ...
        int otherMeter = meterPosition % 2 == 0 ? meterPosition + 1 : meterPosition - 1;
        // If the first call throws, both plans stay null; if only the second throws, plan1 is
        // kept.
        TimingPlan plan1 = null;
        TimingPlan plan2;
        try {
            plan1 = this.remote.service.getTimingPlan(meterPosition);
            plan2 = this.remote.service.getTimingPlan(otherMeter);
        } catch (RemoteException e) {
            e.printStackTrace();
            plan2 = null;
        }
        boolean hasPrimary = plan1 != null;
        boolean hasOther = plan2 != null;
        List<Item> items = null;
        Iterator<AlarmItem> it = this.stations.iterator();
        while (it.hasNext()) {
            AlarmItem si = it.next();
            if (si.id == bookIndex) {
                items = si.items;
                break;
            }
        }
        if (items == null) {
            return null;
        }
        int totalItems = items.size();
        long primaryEndTime = 0;
        long otherEndTime = 0;
        // First pass: the latest stamped time of each meter anywhere on the book, from steps 1 to
        // getCount of every wrapped item.
        for (int x = totalItems - 1; x >= 0; x--) {
            Item entry = items.get(x);
            if (entry instanceof CalcCache) {
                CalcCache cache = (CalcCache) entry;
                for (int y = cache.parent.getCount(); y > 0; y--) {
                    Integer req = cache.counts.get(y);
                    if (req != null) {
                        boolean isPrimary = hasPrimary && req.intValue() == meterPosition;
                        boolean isOther = hasOther && req.intValue() == otherMeter;
                        if (isPrimary || isOther) {
                            long endTime = cache.timestamps.get(y).longValue();
                            if (isPrimary) {
                                if (endTime > primaryEndTime) {
                                    primaryEndTime = endTime;
                                }
                            } else if (endTime > otherEndTime) {
                                otherEndTime = endTime;
                            }
                        }
                    }
                }
            }
        }
        double speedVal;
        try {
            // The station speed turns distances into ms in the target and overrun sums below; a
            // failed query leaves 0.
            speedVal = this.remote.service.getSpeed(meterPosition / 2);
        } catch (RemoteException e) {
            e.printStackTrace();
            speedVal = 0.0d;
        }
        List<WarnItem> out = new ArrayList<>();
        int primarySection = -1;
        int primaryStep = -1;
        int otherSection = -1;
        int otherStep = -1;
        // Each part is a number with an optional unit suffix (m, M, s, S, kg) or a "<kg>kg<length>m" range
        for (String part : selector.split("/")) {
            String s = part.trim();
            double[] twoRange = new double[2];
            double targetWeight;
            boolean hasRange = false;
            boolean isTimeS = false;
            boolean isMass = false;
            // A part ending in "m" that is not a plain number is read as a range: "5kg20m" gives
            // twoRange {5, 20}; a missing half or bad number skips the part.
            if (s.endsWith("m")) {
                String numPart = s.split("m", -1)[0];
                try {
                    targetWeight = Double.parseDouble(numPart);
                } catch (Exception e) {
                    String[] parts = numPart.split("kg");
                    try {
                        if (parts[0] == null) {
                            continue;
                        }
                        twoRange[0] = Double.parseDouble(parts[0]);
                        if (parts[1] == null) {
                            continue;
                        }
                        twoRange[1] = Double.parseDouble(parts[1]);
                        hasRange = true;
                        targetWeight = 0.0d;
                    } catch (Exception e1) {
                        continue;
                    }
                }
            } else if (s.endsWith("M")) {
                try {
                    targetWeight = Double.parseDouble(s.split("M", -1)[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
            } else if (s.endsWith("s")) {
                String seg = s.split("s", -1)[0];
                try {
                    targetWeight = Double.parseDouble(seg);
                    isTimeS = true;
                } catch (NumberFormatException e) {
                    continue;
                }
            } else if (s.endsWith("S")) {
                String seg = s.split("S", -1)[0];
                try {
                    targetWeight = Double.parseDouble(seg);
                    isTimeS = true;
                } catch (NumberFormatException e) {
                    continue;
                }
            } else if (s.endsWith("kg")) {
                try {
                    targetWeight = Double.parseDouble(s.split("kg", -1)[0]);
                    isMass = true;
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                try {
                    targetWeight = Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            // Only parts whose value is zero, negative or NaN yield a WarnItem; positive values
            // are passed over with no output, while a range sets the value to 0 and always goes
            // on.
            if (!(targetWeight > 0.0d)) {
                long primaryTarget;
                long otherTarget;
                // Seconds: -30s moves each target 30000 ms before that meter's last stamp.
                if (isTimeS) {
                    double offset = targetWeight * 1000.0d;
                    otherTarget = (long) (otherEndTime + offset);
                    primaryTarget = (long) (primaryEndTime + offset);
                } else if (isMass) {
                    Item margin = new Item();
                    margin.setWeight(-targetWeight);
                    double distance;
                    if (hasPrimary) {
                        distance = Command.computeMeters(margin, plan1, this.slotFlags[meterPosition][0], this.slotFlags[meterPosition][1]);
                    } else {
                        distance = 0.0d;
                    }
                    double otherDistance;
                    if (hasOther) {
                        otherDistance = Command.computeMeters(margin, plan2, this.slotFlags[otherMeter][0], this.slotFlags[otherMeter][1]);
                    } else {
                        otherDistance = 0.0d;
                    }
                    primaryTarget = (long) (primaryEndTime - distance * 1000.0d * 1000.0d / speedVal);
                    otherTarget = (long) (otherEndTime - otherDistance * 1000.0d * 1000.0d / speedVal);
                } else if (hasRange) {
                    Item margin = new Item();
                    margin.setWeight(-twoRange[0]);
                    double distance;
                    if (hasPrimary) {
                        distance = Command.computeMeters(margin, plan1, this.slotFlags[meterPosition][0], this.slotFlags[meterPosition][1]);
                    } else {
                        distance = 0.0d;
                    }
                    double otherDistance;
                    if (hasOther) {
                        otherDistance = Command.computeMeters(margin, plan2, this.slotFlags[otherMeter][0], this.slotFlags[otherMeter][1]);
                    } else {
                        otherDistance = 0.0d;
                    }
                    primaryTarget = (long) (primaryEndTime + (twoRange[1] - distance) * 1000.0d * 1000.0d / speedVal);
                    otherTarget = (long) (otherEndTime + (twoRange[1] - otherDistance) * 1000.0d * 1000.0d / speedVal);
                } else {
                    double offset = targetWeight * 1000.0d * 1000.0d / speedVal;
                    primaryTarget = (long) (primaryEndTime + offset);
                    otherTarget = (long) (otherEndTime + offset);
                }
                // A meter without a plan counts as already found, so the scan only waits for the
                // other.
                boolean primaryDone = !hasPrimary;
                boolean otherDone = !hasOther;
                double primaryOverrun = 0.0d;
                double otherOverrun = 0.0d;
                // Second pass, forward through items and steps, ends once each meter present has
                // found its step.
                for (int indexInItems = 0; indexInItems < totalItems && (!primaryDone || !otherDone); indexInItems++) {
                    Item entry = items.get(indexInItems);
                    CalcCache cache = entry instanceof CalcCache ? (CalcCache) entry : null;
                    if (cache != null) {
                        int countStep = cache.parent.getCount();
                        for (int stepId = 1; stepId <= countStep && (!primaryDone || !otherDone); stepId++) {
                            Integer reqId = cache.counts.get(stepId);
                            if (reqId != null) {
                                boolean isPrimaryReq = reqId.intValue() == meterPosition;
                                boolean isOtherReq = reqId.intValue() == otherMeter;
                                if (isPrimaryReq || isOtherReq) {
                                    long startTime = cache.timestamps.get(stepId).longValue();
                                    if (!primaryDone && isPrimaryReq) {
                                        // The first step stamped after the target is a candidate;
                                        // the target falls inside that item when it is at or after
                                        // the item's start time, found by taking the item's
                                        // running time off its stamp.
                                        if (startTime > primaryTarget) {
                                            double dist = Command.computeMeters(cache.parent, plan1, this.slotFlags[meterPosition][0], this.slotFlags[meterPosition][1]);
                                            if (this.placements.size() > 0) {
                                                for (Assignment placement : this.placements) {
                                                    // A step written in the planning stage uses the
                                                    // meter's total distance instead of the item's own
                                                    // length.
                                                    if (placement.meterId == meterPosition && placement.stationId == bookIndex && placement.sectionIndex == indexInItems && placement.step == stepId) {
                                                        dist = getTotalDistance(meterPosition);
                                                        break;
                                                    }
                                                }
                                            }
                                            long earliestEnd = (long) (startTime - dist * 1000.0d * 1000.0d / speedVal);
                                            if (primaryTarget >= earliestEnd) {
                                                // Turns the ms past the item's start back into
                                                // distance: 10000 ms at speed 500 gives 10000 * 500
                                                // / 1e6 = 5.
                                                primaryOverrun = (primaryTarget - earliestEnd) * speedVal / 1000000.0d;
                                                primarySection = indexInItems;
                                                primaryStep = stepId;
                                                primaryDone = true;
                                            }
                                        }
                                    } else if (!otherDone && isOtherReq && startTime > otherTarget) {
                                        double dist = Command.computeMeters(cache.parent, plan2, this.slotFlags[otherMeter][0], this.slotFlags[otherMeter][1]);
                                        if (this.placements.size() > 0) {
                                            for (Assignment placement : this.placements) {
                                                if (placement.meterId == otherMeter && placement.stationId == bookIndex && placement.sectionIndex == indexInItems && placement.step == stepId) {
                                                    dist = getTotalDistance(otherMeter);
                                                    break;
                                                }
                                            }
                                        }
                                        long earliestOther = (long) (startTime - dist * 1000.0d * 1000.0d / speedVal);
                                        if (otherTarget >= earliestOther) {
                                            otherSection = indexInItems;
                                            otherStep = stepId;
                                            otherOverrun = (otherTarget - earliestOther) * speedVal / 1000000.0d;
                                            otherDone = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                boolean usePrimary = primaryDone && primarySection >= 0 && primaryStep >= 0;
                boolean useOther = otherDone && otherSection >= 0 && otherStep >= 0;
                // When both meters match, the one whose target is later wins; a tie goes to the
                // pair meter.
                if (usePrimary && useOther) {
                    usePrimary = primaryTarget > otherTarget;
                    useOther = !usePrimary;
                }
                WarnItem warn;
                if (usePrimary) {
                    warn = new WarnItem(s, primarySection, primaryStep, primaryOverrun, meterPosition);
                } else if (useOther) {
                    warn = new WarnItem(s, otherSection, otherStep, otherOverrun, otherMeter);
                } else {
                    // No match yields a WarnItem with -1 positions so every non-positive part
                    // still produces one entry.
                    warn = new WarnItem(s, -1, -1, 0.0d, -1);
                }
                out.add(warn);
            }
        }
        return out;
    }

    /**
     * Returns null for a null list; otherwise one CalcCache per item, in the same order.
     */
    private List<CalcCache> wrapSegments(List<Item> segs) {
        List<CalcCache> cache = null;
        if (segs != null) {
            cache = new ArrayList<>();
            for (Item it : segs) {
                cache.add(new CalcCache(it));
            }
        }
        return cache;
    }

    /**
     * Ordered by deadline so Collections.sort puts earliest first; index is the meter id, and a
     * deadline of Long.MAX_VALUE marks a parked task.
     */
    class Task implements Comparable<Task> {
        long deadline;
        int index;
        TimingPlan meter;
        AlarmEntry stats;
        double speed;

        Task(int index, TimingPlan meter, AlarmEntry stats, double speed) {
            this.index = index;
            this.meter = meter;
            this.stats = stats;
            this.speed = speed;
        }

        @Override
        public int compareTo(Task another) {
            return Long.compare(this.deadline, another.deadline);
        }
    }

    /**
     * One step written on an item during the planning stage: which meter, which book, which item
     * position and which step number.
     */
    private class Assignment {
        int meterId;
        int stationId;
        int sectionIndex;
        int step;

        Assignment(int meterId, int stationId, int sectionIndex, int step) {
            this.meterId = meterId;
            this.stationId = stationId;
            this.sectionIndex = sectionIndex;
            this.step = step;
        }
    }

    class WorkerLoop implements Runnable {
        WorkerLoop() {
        }

        @Override
        public synchronized void run() {
            // Waits until the connector reports readiness, or the service is destroyed.
            while (!ForecastService.this.serviceReady && ForecastService.this.running) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
            while (ForecastService.this.running) {
                // Sleeps indefinitely and relies on enqueue or onDestroy interrupting the thread;
                // an interrupt while running just loops back to check the queues.
                while (ForecastService.this.urgentRequests.isEmpty() && ForecastService.this.pendingRequests.isEmpty()) {
                    try {
                        Log.d(ForecastService.this.logTag, "sleep max");
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        if (!ForecastService.this.running) {
                            break;
                        }
                    }
                }
                if (!ForecastService.this.running) {
                    return;
                }
                // The head is read but not removed, so a request enqueued meanwhile only joins the
                // queue.
                ForecastRequest req = !ForecastService.this.urgentRequests.isEmpty() ? ForecastService.this.urgentRequests.get(0) : ForecastService.this.pendingRequests.get(0);
                if (req != null) {
                    ForecastService.this.processingNormal = !req.urgent;
                    Log.i(ForecastService.this.logTag, req.note + "请求码：" + req.requestCode + ",id=" + req.id + "，机台：" + req.station);
                    boolean ok = true;
                    if (req.calculate) {
                        // The meter position is the last decimal digit of the request id: id 23
                        // gives meter 3.
                        int meterPosition = req.id % 10;
                        boolean updated = ForecastService.this.computeSchedule(req.station, meterPosition, req.startMode, req.meters, req.results, req.threshold);
                        Message m = new Message();
                        m.arg1 = req.requestCode;
                        if (updated) {
                            // Without a threshold the listener gets the station list with code 1;
                            // with one it gets code 0, which resultHandler ignores, and the
                            // results go to the remote side through saveResults below.
                            m.obj = req.threshold <= 0.0d ? ForecastService.this.stations : req.results;
                            m.what = req.threshold <= 0.0d ? 1 : 0;
                        } else {
                            m.what = -1;
                        }
                        ForecastService.this.resultHandler.sendMessage(m);
                        if (req.threshold > 0.0d) {
                            try {
                                ForecastService.this.remote.service.saveResults(req.id, req.results);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed calculation skips result building for this request.
                        ok = updated;
                    }
                    if (ok && req.sendResults) {
                        // The request note is passed as the selector string that buildResults
                        // splits on "/".
                        List<WarnItem> warns = ForecastService.this.buildResults(req.station, req.id % 10, req.bookIndex, req.note);
                        Message m = new Message();
                        m.arg1 = req.requestCode;
                        if (warns != null) {
                            m.obj = warns;
                            m.what = 2;
                            try {
                                ForecastService.this.remote.service.saveWarnings(req.station, req.bookIndex, req.note, warns);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            m.what = -2;
                        }
                        ForecastService.this.resultHandler.sendMessage(m);
                    }
                    // Removed from the queue it came from, only after all its messages are sent.
                    List<ForecastRequest> queue = req.urgent ? ForecastService.this.urgentRequests : ForecastService.this.pendingRequests;
                    queue.remove(req);
                    // Uses the same lock as enqueue, so a cancel set for this request cannot leak
                    // into the next one.
                    synchronized (ForecastService.this) {
                        ForecastService.this.processingNormal = false;
                        ForecastService.this.cancelRequested = false;
                    }
                    // Only the normal queue is checked, so urgent requests still waiting do not
                    // delay the idle callback.
                    if (ForecastService.this.idleListener != null && ForecastService.this.pendingRequests.isEmpty()) {
                        ForecastService.this.idleListener.onIdle();
                        ForecastService.this.idleListener = null;
                    }
                }
            }
        }
    }

    /**
     * Binder entry point for remote callers; each call queues an urgent request, which preempts
     * any normal request being scheduled.
     */
    private class RequestStub extends RequestCalculateInterface.Stub {
        private RequestStub() {
        }

        @Override
        public void calculate(int station, int meterId, int bookIndex, String note, List meters, int calculateFlag, List results, double threshold) {
            Log.d(ForecastService.this.logTag, getClass().getSimpleName() + "准备对" + station + "机台给" + bookIndex + "任务书设置的提醒 " + note + "进行第" + calculateFlag + "次预测. 相关的计米器是: " + meters);
            // Clears the local listener, so later results go only to the remote save calls until
            // setListener is called again.
            ForecastService.this.listener = null;
            ForecastRequest req;
            // The sign of threshold picks which ForecastRequest constructor is used and later
            // which reply code and save call the worker uses.
            if (threshold <= 0.0d) {
                req = new ForecastRequest(station, -1, bookIndex, note, meters, 0, calculateFlag == 1, true, -2);
            } else {
                req = new ForecastRequest(meterId, bookIndex, meters, 0, true, -3, results, threshold);
            }
            req.urgent = true;
            ForecastService.this.enqueue(req);
        }
    }

    /**
     * Remote total distance of a meter; a failure gives 0.
     */
    private double getTotalDistance(int meter) {
        double distance;
        try {
            distance = this.remote.service.getMeterDistance(meter);
        } catch (RemoteException e) {
            e.printStackTrace();
            distance = 0.0d;
        }
        return distance;
    }

    /**
     * Moves the job's meter to the next item with free capacity, searching its current station
     * from the current item and then each later station in the meter's list. Returns true with
     * plan.secondary set, or false when nothing is free or the meter has no station list.
     */
    private boolean tryAdvance(Task job) {
        if (this.segmentsByMeter == null) {
            return false;
        }
        TimingPlan plan = job.meter;
        List<Integer> segs = this.segmentsByMeter.get(plan.timer);
        if (segs == null) {
            try {
                segs = this.remote.service.getStationIds(plan.timer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (segs == null) {
            return false;
        }
        int indexOfParent = segs.indexOf(Integer.valueOf(this.stations.indexOf(job.meter.primary)));
        int size = segs.size();
        for (int i1 = indexOfParent; i1 < size && this.running; i1++) {
            int stationId = segs.get(i1).intValue();
            AlarmItem booking = this.stations.get(stationId);
            // Every station after the first means a switch, so the speed is recomputed before
            // searching it.
            if (i1 > indexOfParent) {
                adjustSwitchSpeed(job, stationId);
            }
            plan.primary = booking;
            Item current = plan.secondary;
            CalcCache calcCache = current instanceof CalcCache ? (CalcCache) current : null;
            List<Item> slots = booking.items;
            List<CalcCache> caches = new ArrayList<>();
            for (Item slot : slots) {
                caches.add((CalcCache) slot);
            }
            int count = caches.size();
            boolean wrapAround = plan.repeat;
            int startIdx = caches.indexOf(calcCache);
            // When the current item is not on this station, the search starts at the end a
            // repeating plan enters from: the last item, else the first.
            if (startIdx < 0) {
                startIdx = wrapAround ? caches.size() - 1 : 0;
            }
            if (startIdx >= 0) {
                // Visits each item once, wrapping around: count 3, start 1, forward order gives 1,
                // 2, 0; a repeating plan walks backward instead.
                for (int i = 0; i < count && this.running; i++) {
                    Item cand = caches.get(startIdx).parent;
                    int used = countSharedUsers(job, cand);
                    if (!cand.locked) {
                        // An item is free while other meters' use plus steps already assigned stay
                        // below its count: 1 + 2 < 4 is free.
                        if (used + cand.getRemainder() < cand.getCount()) {
                            plan.secondary = caches.get(startIdx);
                            return true;
                        }
                        // A full item is locked so later searches in this run skip it without
                        // counting again.
                        plan.primary.items.get(startIdx).locked = true;
                    }
                    if (wrapAround) {
                        startIdx--;
                        if (startIdx < 0) {
                            startIdx = count - 1;
                        }
                    } else {
                        startIdx++;
                        if (startIdx > count - 1) {
                            startIdx = 0;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Multiples per station for a plan, 1 when none is stored, 0 for a null plan or negative
     * station id.
     */
    private int getMeterCount(TimingPlan plan, int stationId) {
        if (plan != null && stationId >= 0) {
            Object count = plan.multiples.get(stationId);
            return count != null ? ((Integer) count).intValue() : 1;
        }
        return 0;
    }

    /**
     * Recomputes the job's speed as it enters station stationId, using the rule stored for that
     * station or a clone of the rule under key -1. If the paired meter still runs on the old
     * station, enabled and placed, the change is left to that meter and only logged. Otherwise the
     * new speed is set on the job and its paired task.
     */
    private void adjustSwitchSpeed(Task job, int stationId) {
        Log.d("切换", "第" + (job.index + 1) + "计米器");
        TimingPlan plan = job.meter;
        AlarmItem old = plan.primary;
        if (old == null) {
            return;
        }
        AlarmItem booking = this.stations.get(stationId);
        if (booking == null) {
            return;
        }
        List<Item> slots = booking.items;
        if (slots == null || slots.size() == 0) {
            return;
        }
        AlarmEntry oldStats = job.stats;
        String message;
        if (oldStats == null) {
            message = "old===null";
        } else {
            Map<Integer, AlarmConfig> items = plan.switchRules;
            AlarmConfig config = items.get(Integer.valueOf(stationId));
            // A station with no rule of its own gets a copy of the default, so later edits to its
            // rule do not touch the default; if cloning fails the default itself is used.
            if (config == null) {
                AlarmConfig defaults = items.get(-1);
                if (defaults == null) {
                    defaults = new AlarmConfig();
                    items.put(-1, defaults);
                }
                try {
                    config = (AlarmConfig) defaults.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    config = null;
                }
                if (config != null) {
                    items.put(Integer.valueOf(stationId), config);
                } else {
                    config = defaults;
                }
            }
            Log.i("切换", "产量正比与宽度?——" + config.isRepeatMonthly());
            plan.weightMode = false;
            // This rule keeps the current speed unchanged.
            if (config.isRepeatDaily()) {
                return;
            }
            int index = job.index;
            // The partner meter on the same station
            int pairedIndex = index - index / 2 * 2 == 0 ? index + 1 : index - 1;
            TimingPlan oMeter = null;
            Task oTask = null;
            for (Task t : this.tasks) {
                if (pairedIndex == t.index) {
                    oMeter = t.meter;
                    oTask = t;
                }
            }
            Map<Integer, AlarmConfig> oItems = oMeter != null ? oMeter.switchRules : null;
            AlarmConfig oCfg = oItems != null ? oItems.get(Integer.valueOf(stationId)) : null;
            if (old != (oMeter != null ? oMeter.primary : null) || oMeter.secondary == null || !oMeter.enabled) {
                int size = slots.size();
                Item first = ((CalcCache) slots.get(plan.repeat ? size - 1 : 0)).parent;
                double targetSpeed;
                // A rule with none of these flags uses the yearly start and end values, or speed 0
                // without the yearly flag.
                if (!config.isRepeatWeekly() && !config.isRepeatMonthly() && !config.isRepeatOnce()) {
                    if (config.isRepeatYearly()) {
                        double startValue = config.getStartValue();
                        double endValue = config.getEndValue();
                        if (config.vibrateEnabled) {
                            // Scales speed by end/start: 500 with 40 and 60 gives 750. Without
                            // vibrate, 1000 * endValue / 60 is used, so endValue 30 gives 500.
                            targetSpeed = job.speed / startValue * endValue;
                            Log.w("切换", "根据转速,v0=" + startValue);
                            Log.w("切换", "根据转速,v1=" + endValue);
                            Log.w("切换", "根据转速,exos.v=" + job.speed * 60.0d / 1000.0d);
                            Log.w("切换", "根据转速,v=" + 60.0d * targetSpeed / 1000.0d);
                        } else {
                            Log.w("切换", "直接设置,v=" + endValue);
                            targetSpeed = 1000.0d * endValue / 60.0d;
                        }
                        // Every rule of this meter takes endValue as its new start, so the next
                        // switch scales from the speed just set.
                        for (AlarmConfig cfg : items.values()) {
                            cfg.setStartValue(endValue);
                        }
                    } else {
                        targetSpeed = 0.0d;
                    }
                } else {
                    // Counts add both meters' multiples on the old and the new station, with 1 as
                    // the floor when a sum is not positive.
                    int o1C = getMeterCount(plan, old.id);
                    int o2C = getMeterCount(plan, booking.id);
                    int o1nC = getMeterCount(oMeter, old.id);
                    int o2nC = getMeterCount(oMeter, booking.id);
                    int o1 = o1nC + o1C;
                    if (o1 <= 0) {
                        o1 = 1;
                    }
                    int o2 = o2C + o2nC;
                    if (o2 <= 0) {
                        o2 = 1;
                    }
                    double speed = job.speed;
                    double oldCount = o1;
                    // Old and new items are compared as weight over length under the plan's
                    // relation: old (10+0)*2/(1*20+0) = 1, new (5+0)*2/(1*20+0) = 0.5, so speed
                    // 500 becomes 1000.
                    double v = (oldStats.itemWeight + oldStats.endOffset) * oldCount / (oldStats.ratio * oldStats.itemLength + oldStats.startOffset);
                    double newCount = o2;
                    targetSpeed = v / ((first.getWeight() + plan.endOffset) * newCount / (plan.ratio * first.getLength() + plan.startOffset)) * speed;
                    Log.e("切换", "v=" + speed * 60.0d / 1000.0d + "   o.w=" + oldStats.itemWeight + "   o.l=" + oldStats.itemLength + "    os.kl" + plan.ratio);
                    Log.e("切换", "根据产量,v2=" + targetSpeed * 60.0d / 1000.0d);
                    if (config.isRepeatMonthly()) {
                        // Also scales by station scale times count, new over old, when both
                        // products are positive.
                        double productYielding = newCount * booking.scale;
                        double oProductYielding = oldCount * old.scale;
                        if (productYielding > 0.0d && oProductYielding > 0.0d) {
                            targetSpeed *= productYielding / oProductYielding;
                        }
                    } else if (config.isRepeatOnce()) {
                        // Also scales by threshold over step value, then stores threshold as every
                        // rule's step value for the next switch.
                        double stepValue = config.getStepValue();
                        double threshold = config.getThreshold();
                        if (stepValue > 0.0d && threshold > 0.0d) {
                            targetSpeed *= threshold / stepValue;
                        }
                        for (AlarmConfig cfg : items.values()) {
                            cfg.setStepValue(threshold);
                        }
                    }
                    Log.e("切换", "根据产量,切换速度v=" + 60.0d * targetSpeed / 1000.0d);
                }
                job.speed = targetSpeed;
                if (oTask != null) {
                    oTask.speed = targetSpeed;
                }
                return;
            }
            // The paired meter gets this station's rule if it has none, so it uses the same rule
            // when it switches.
            if (oCfg == null) {
                oItems.put(Integer.valueOf(stationId), config);
            }
            message = "将来，由同机台的计米器" + (pairedIndex + 1) + "切换速度";
        }
        Log.e("切换", message);
    }

    /**
     * Sums the multiples that other enabled tasks currently hold on the same underlying item,
     * matched by reference, each counted on its current station with a default of 1.
     */
    private int countSharedUsers(Task sender, Item receiver) {
        int count = 0;
        if (receiver != null) {
            for (Task that : this.tasks) {
                TimingPlan thatMeter = that.meter;
                CalcCache thatSlot = (CalcCache) thatMeter.secondary;
                if (that != sender && thatMeter.enabled && thatSlot != null) {
                    Item targetSlot = thatSlot.parent;
                    if (targetSlot != null && targetSlot == receiver) {
                        Object items = thatMeter.multiples.get(thatMeter.primary.id);
                        count += items != null ? ((Integer) items).intValue() : 1;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Solves (weight + endOffset) * ceiling = length * ratio + startOffset for whichever value is
     * 0. For example ratio 2, ceiling 4, offsets 0 and 1 and length 10 give weight 4. Both flags
     * must be set, otherwise +∞.
     */
    private double solveMissing(int meterId, double weight, double length, TimingPlan meter) {
        if (weight == 0.0d && this.slotFlags[meterId][0] && this.slotFlags[meterId][1]) {
            return (length * meter.ratio + meter.startOffset) / meter.ceiling - meter.endOffset;
        }
        if (length == 0.0d && this.slotFlags[meterId][0] && this.slotFlags[meterId][1]) {
            return ((weight + meter.endOffset) * meter.ceiling - meter.startOffset) / meter.ratio;
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Copies the calibrated plan values and the current item's weight and length into the task's
     * stats before the meter moves on; adjustSwitchSpeed later uses them as the old item's values.
     */
    private void updateStats(Task task) {
        TimingPlan plan = task.meter;
        AlarmEntry old = task.stats;
        if (old == null) {
            old = new AlarmEntry();
            task.stats = old;
        }
        int index = task.index;
        calibrateMeter(plan, index);
        old.ceiling = plan.ceiling;
        old.ratio = plan.ratio;
        old.endOffset = plan.endOffset;
        old.startOffset = plan.startOffset;
        Item current = ((CalcCache) plan.secondary).parent;
        double w = current.getWeight();
        double l = current.getLength();
        if (w == 0.0d) {
            w = solveMissing(index, 0.0d, l, plan);
        }
        double l2 = l != 0.0d ? l : solveMissing(index, w, 0.0d, plan);
        old.itemWeight = w;
        old.itemLength = l2;
    }

    /**
     * Solves the plan's weight-length relation for ratio in weight mode, or for ceiling otherwise,
     * from an item with positive weight and length. Returns false when the item is unusable or the
     * needed known value is not flagged.
     */
    private boolean calibrateMeter(TimingPlan meter, int meterId) {
        List<Item> items;
        if (meter.primary == null || (items = meter.primary.items) == null || items.size() < 1 || meter.secondary == null || ((CalcCache) meter.secondary).parent == null || ((CalcCache) meter.secondary).parent.getWeight() <= 0.0d || ((CalcCache) meter.secondary).parent.getLength() <= 0.0d) {
            return false;
        }
        Item item = ((CalcCache) meter.secondary).parent;
        if (meter.weightMode && this.slotFlags[meterId][1]) {
            // With weight 4, endOffset 1, ceiling 4, startOffset 0 and length 10: (5*4 - 0)/10 =
            // 2.
            meter.ratio = (((item.getWeight() + meter.endOffset) * meter.ceiling) - meter.startOffset) / item.getLength();
            this.slotFlags[meterId][0] = true;
            return true;
        }
        if (meter.weightMode || !this.slotFlags[meterId][0]) {
            return false;
        }
        // The same relation solved for ceiling, used only when not in weight mode and ratio is already
        // known.
        meter.ceiling = ((item.getLength() * meter.ratio) + meter.startOffset) / (item.getWeight() + meter.endOffset);
        this.slotFlags[meterId][1] = true;
        return true;
    }

    /**
     * Length of the task's current item as computed by Command.computeMeters, with the flags read
     * from the row of plan.timer.
     */
    private double computeDistance(Task task) {
        TimingPlan plan = task.meter;
        Item current = ((CalcCache) plan.secondary).parent;
        return Command.computeMeters(current, plan, this.slotFlags[plan.timer][0], this.slotFlags[plan.timer][1]);
    }

    /**
     * Writes demand consecutive steps on the task's current item, numbered after its remainder,
     * each stamped with the task's deadline and meter index: remainder 2 and demand 2 write steps
     * 3 and 4. Then it raises the remainder and advances the task.
     */
    private double assignAndSchedule(Task job, boolean planStage, int meterPosition) {
        TimingPlan plan = job.meter;
        int stationId = plan.primary.id;
        Object count = plan.multiples.get(stationId);
        int demand = count != null ? ((Integer) count).intValue() : 1;
        CalcCache calcCache = (CalcCache) job.meter.secondary;
        Item parent = calcCache.parent;
        for (int i = 1; i <= demand && this.running; i++) {
            int step = parent.getRemainder() + i;
            long deadline = job.deadline;
            int index = job.index;
            calcCache.timestamps.put(step, deadline);
            calcCache.counts.put(step, index);
            if (planStage) {
                // Section index is the position of this CalcCache on its station, matching the
                // item index buildResults scans.
                this.placements.add(new Assignment(index, stationId, job.meter.primary.items.indexOf(calcCache), step));
            }
        }
        parent.setRemainder(parent.getRemainder() + demand);
        double d = scheduleNext(job, meterPosition);
        // Only the meter equal to meterPosition reports its distance; all others return -1 so callers
        // never add them to totals. A +∞ from scheduleNext counts as > 0 and pushes the sum past
        // any finite maxSum.
        return job.index == meterPosition ? d : -1.0d;
    }

    /**
     * Refreshes stats, moves the task to its next free item, and pushes its deadline by the time
     * to run that item: distance 12 at speed 400 adds 30000 ms.
     */
    private double scheduleNext(Task task, int meterPosition) {
        TimingPlan plan = task.meter;
        if (plan != null && plan.enabled && plan.primary != null && plan.primary.items != null && plan.secondary != null && plan.primary.items.size() > 0) {
            updateStats(task);
            if (tryAdvance(task)) {
                double d = computeDistance(task);
                long round = (long) ((1000000.0d * d) / task.speed);
                task.deadline += round;
                return d;
            }
        }
        // Long.MAX_VALUE parks the task, one whose plan is not enabled too; pickEarliest then ends
        // the loop.
        task.deadline = Long.MAX_VALUE;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Linear scan for the smallest deadline; ties keep the earlier task in the list, and an empty
     * or null list gives null.
     */
    Task pickEarliest(List<Task> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        Task earliest = tasks.get(0);
        for (Task task : tasks) {
            if (task.deadline < earliest.deadline) {
                earliest = task;
            }
        }
        return earliest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Remote callers binding with this action get the stub; every other intent gets the local
        // binder. Each binder is created once and reused.
        if ("alarmService".equals(intent.getAction())) {
            if (this.callbackBinder == null) {
                this.callbackBinder = new RequestStub();
            }
            return this.callbackBinder;
        }
        if (this.localBinder == null) {
            this.localBinder = new LocalBinder();
        }
        return this.localBinder;
    }

    @Override
    public void onCreate() {
        // The connector and result handler must exist before the worker starts, since the worker
        // uses both.
        initRemote();
        initResultHandler();
        this.workerLoop = new WorkerLoop();
        this.workerThread = new Thread(this.workerLoop);
        this.workerThread.start();
    }

    @Override
    public void onDestroy() {
        Log.d(this.logTag, getClass().getSimpleName() + "-->onDestroy()");
        if (this.workerThread != null) {
            // running is cleared before the interrupt so the woken worker exits its sleep loop
            // instead of sleeping again.
            this.running = false;
            this.workerThread.interrupt();
            try {
                // Waits for the worker to leave its current step; scheduling loops see running
                // false and return early.
                this.workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.workerThread = null;
        }
        if (this.remote != null) {
            this.remote.unbind();
            this.remote = null;
        }
        super.onDestroy();
    }

    /**
     * Shares the service lock with the worker's reset step; the interrupt wakes the worker from
     * its sleep, or makes its next sleep return at once.
     */
    public synchronized void enqueue(ForecastRequest req) {
        Log.i(this.logTag, getClass().getSimpleName() + "请求(请求码:" + req.requestCode + ")添加: " + req.station + "机台 " + req.id + "计米器,给" + req.bookIndex + "任务书设置的提醒 " + req.note + ". 相关的计米器是: " + req.meters);
        if (req.urgent) {
            this.urgentRequests.add(req);
            // An urgent request arriving during a normal one stops that schedule; the worker still
            // finishes the normal request's replies before taking the urgent one.
            if (this.processingNormal) {
                this.cancelRequested = true;
            }
        } else {
            this.pendingRequests.add(req);
        }
        this.workerThread.interrupt();
    }

    public void setIdleListener(IdleListener l) {
        this.idleListener = l;
    }

    public void setListener(ResultListener l) {
        this.listener = l;
    }
}
