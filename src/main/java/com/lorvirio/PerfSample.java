package com.lorvirio;

/**
 * Plain value holder. All fields stay zero until assigned.
 */
class PerfSample {
    double memoryUsage;
    long timestamp;
    double cpuLoad;
}
