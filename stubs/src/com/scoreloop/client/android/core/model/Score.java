// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. A score result in a game mode.
package com.scoreloop.client.android.core.model;

public class Score {
    private final Double result;
    private int mode;

    public Score(Double result, Object context) {
        this.result = result;
    }

    public Double getResult() {
        return result;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
