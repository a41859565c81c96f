package com.lorvirio;

class Track {
    int index = -1;
    private double target = Double.POSITIVE_INFINITY;
    private double speed;

    long startMillis;
    long endMillis;
    long elapsed;

    double startMetres;
    double endMetres;
    double weight;

    /**
     * Tracks built in the WarnState constructor start with speed at negative infinity, because
     * the state's speed is not yet changed there.
     */
    Track(WarnState state) {
        speed = state.getSpeed();
    }

    int getIndex() {
        return index;
    }

    double getTarget() {
        return target;
    }

    double getSpeed() {
        return speed;
    }

    void setIndex(int value) {
        index = value;
    }

    void setTarget(double value) {
        target = value;
    }

    void setSpeed(double value) {
        this.speed = value;
    }

    void reset() {
        weight = 0;
    }
}
