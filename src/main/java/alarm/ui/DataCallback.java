/*
 * Callback contract that hands an integer id and a list of doubles to a receiver.
 */
package alarm.ui;

import java.util.List;

public interface DataCallback {
    void onData(int id, List<Double> arrayList);
}
