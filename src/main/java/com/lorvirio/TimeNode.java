/*
 * Value-and-time record ordered by sortKey. Only the three-argument constructor with time 0 sets
 * sortKey to value and starts history with one 0 entry; every other path leaves sortKey 0 and
 * history null.
 */
package com.lorvirio;

import java.util.ArrayList;

public class TimeNode implements Comparable<TimeNode>,Cloneable{
    boolean active;
    double value,weight;
    long time;
    double sortKey;
    ArrayList<Long> history;
    boolean selected;
    String title;
    boolean locked = false;

    TimeNode(){}

    TimeNode(double weight){this.weight = weight;}

    /**
     * The second argument sets locked; active stays false.
     */
    TimeNode(double weight,boolean locked){
        this.weight = weight;
        this.locked = locked;
    }

    public TimeNode(double value,long time,boolean active) {
        this.value = value;
        this.active = active;
        this.time = time;
        if(time==0){
            sortKey = value;
            history = new ArrayList<>();
            history.add(0L);
        }
    }
    @Override
    public int compareTo(TimeNode n) {
        return Double.compare(sortKey, n.sortKey);
    }
    @Override
    protected Object clone() throws CloneNotSupportedException {

        // Object.clone is shallow, so a clone shares the history list.
        return super.clone();
    }
}
