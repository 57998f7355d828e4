// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. A range of game modes, both ends included.
package com.scoreloop.client.android.core.model;

public class Range {
    private final int first;
    private final int last;

    public Range(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public boolean contains(int value) {
        return value >= first && value <= last;
    }
}
