package com.lorvirio;

class Track {
    int index = -1;
    private double bestScore = Double.POSITIVE_INFINITY;
    private double value;

    long startMillis;
    long endMillis;
    long elapsed;

    double minValue;
    double maxValue;
    double weight;

    /**
     * Tracks built in the WarnState constructor start with value at negative infinity, because
     * maxValue is not yet changed there.
     */
    Track(WarnState state) {
        value = state.getMaxValue();
    }

    int getIndex() {
        return index;
    }

    double getBestScore() {
        return bestScore;
    }

    double getValue() {
        return value;
    }

    void setIndex(int value) {
        index = value;
    }

    void setBestScore(double value) {
        bestScore = value;
    }

    void setValue(double value) {
        this.value = value;
    }

    void reset() {
        weight = 0;
    }
}
