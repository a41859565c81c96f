package com.lorvirio;

/** Input of a timer's reading: like InputActivity, answering 1573. */
public class InputTvActivity extends InputActivity {
    @Override
    int answerCode() {
        return 1573;
    }
}
