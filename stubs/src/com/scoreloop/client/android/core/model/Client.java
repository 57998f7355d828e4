// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. The client holds the game modes, the user's session and the local store.
package com.scoreloop.client.android.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Client {
    private static Client current;

    private final Session session = new Session();
    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    private final List<Score> scores = new ArrayList<Score>();
    private Range gameModes;

    public Client(Context context, String secret, Object observer) {
        current = this;
    }

    public static Client getCurrent() {
        if (current == null) {
            throw new IllegalStateException("no Scoreloop client");
        }
        return current;
    }

    public void setGameModes(Range gameModes) {
        this.gameModes = gameModes;
    }

    public Range getGameModes() {
        return gameModes;
    }

    public Session getSession() {
        return session;
    }

    public Map<String, Achievement> getAchievements() {
        return achievements;
    }

    public List<Score> getScores() {
        return scores;
    }
}
