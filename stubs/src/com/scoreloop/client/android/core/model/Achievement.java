// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. An achievement of the game, known by its award identifier.
package com.scoreloop.client.android.core.model;

public class Achievement {
    private final String identifier;
    private boolean achieved;

    public Achievement(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isAchieved() {
        return achieved;
    }

    public void setAchieved() {
        achieved = true;
    }
}
