package com.lorvirio;

import java.util.List;

/**
 * One job for ForecastService's worker: compute the schedule of a meter (calculate), build the
 * reminders of a book from a spec (sendResults), or collect distances up to a threshold.
 * Requests are compared by identity when they leave the queue.
 */
class ForecastRequest {
    int station = -1;
    int id;
    int bookIndex = -1;
    String note;
    List<Integer> meters;
    int startMode;
    boolean calculate;
    boolean sendResults;
    int requestCode;
    boolean urgent;
    List<Double> results;
    double threshold;

    @SuppressWarnings("unchecked")
    ForecastRequest(int station, int id, int bookIndex, String note, List meters, int startMode,
                    boolean calculate, boolean sendResults, int requestCode) {
        this.station = station;
        this.id = id;
        this.bookIndex = bookIndex;
        this.note = note;
        this.meters = meters;
        this.startMode = startMode;
        this.calculate = calculate;
        this.sendResults = sendResults;
        this.requestCode = requestCode;
    }

    /** Threshold mode: distances of meter id are collected into results until they pass threshold. */
    @SuppressWarnings("unchecked")
    ForecastRequest(int id, int bookIndex, List meters, int startMode, boolean calculate, int requestCode,
                    List results, double threshold) {
        this(-1, id, bookIndex, null, meters, startMode, calculate, false, requestCode);
        this.results = results;
        this.threshold = threshold;
    }
}
