package com.lorvirio;

import android.content.Context;

class WarnState {
    private static final int STATE_NORMAL = 0;
    static final int STATE_CALCULATE = 1;
    static final int STATE_MONITOR = 2;

    Context context;
    Track[] tracks = new Track[2];

    Track leftTrack;   //轨道信息
    Track rightTrack;

    double startValue;
    double endValue;

    private String savedText; //保存上一次的
    private String statusText; //状态文本
    private int state = STATE_NORMAL;
    private int savedState = STATE_NORMAL;

    // 变量的初始化默认值
    private String label = "";
    private double speed = Double.NEGATIVE_INFINITY;

    /**
     * Tracks are built while speed is still negative infinity. statusText and savedText start
     * as the same string.
     */
    WarnState(Context context) {
        this.context = context;
        this.leftTrack = new Track(this);
        this.rightTrack = new Track(this);
        this.tracks[0] = leftTrack;
        this.tracks[1] = rightTrack;
        this.savedText = this.statusText = context.getResources().getString(R.string.cesu);
    }

    public String getLabel() {
        return label;
    }

    String getStatusText() {
        return statusText;
    }

    double getSpeed() {
        return speed;
    }

    int getState() {
        return state;
    }

    /**
     * Sets the state of this object
     *
     * @param value the target state of this object
     */
    void setState(int value) {
        // No range check is done here; advance leaves any value other than the three state
        // constants unchanged.
        state = value;
    }

    /**
     * Sets label.
     *
     * @param value the value
     */
    public void setLabel(String value) {
        label = value;
    }

    /**
     * Sets status text.
     *
     * @param value the value
     */
    void setStatusText(String value) {
        statusText = value;
    }

    void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * 切换到计算状态，或恢复到之前的状态。
     */
    void advance() {
        // Entering calculation saves the current state and text so the next call restores them.
        // Tracks hold index 0 while calculating and -1, their initial value, afterwards.
        switch (state) {
            case STATE_MONITOR:
            case STATE_NORMAL:
                savedState = state;
                savedText = statusText;
                for (Track track : tracks)
                    track.setIndex(0);
                state = STATE_CALCULATE;
                setStatusText(context.getResources().getString(R.string.cesuzhong));
                break;
            case STATE_CALCULATE:
                state = savedState;
                setStatusText(savedText);
                for (Track track : tracks)
                    track.setIndex(-1);
                break;
        }
    }
}
