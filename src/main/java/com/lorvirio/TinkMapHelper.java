package com.lorvirio;

import java.util.HashMap;
import java.util.Map;

import alarm.ui.ParcelableItem;

/** Types the raw sound map that the AidlTink binder hands back. */
class TinkMapHelper {
    private TinkMapHelper() {}

    /** Keeps the entries whose key is an Integer (the SoundPlayer key) and whose value is a ParcelableItem. */
    static HashMap<Integer, ParcelableItem> toItemMap(Map raw) {
        HashMap<Integer, ParcelableItem> items = new HashMap<>();
        if (raw == null) return items;
        for (Object entry : raw.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (e.getKey() instanceof Integer && e.getValue() instanceof ParcelableItem) {
                items.put((Integer) e.getKey(), (ParcelableItem) e.getValue());
            }
        }
        return items;
    }
}
