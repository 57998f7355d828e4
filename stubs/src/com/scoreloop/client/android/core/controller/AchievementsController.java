// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Loads the game's achievements from the local store.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementsController extends RequestController {
    private List<Achievement> achievements = new ArrayList<Achievement>();

    public AchievementsController(RequestControllerObserver observer) {
        super(observer);
    }

    public void setForceInitialSync(boolean forceInitialSync) {
    }

    public void loadAchievements() {
        achievements = new ArrayList<Achievement>(getClient().getAchievements().values());
        succeed();
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public Achievement getAchievementForAwardIdentifier(String identifier) {
        for (Achievement achievement : achievements) {
            if (achievement.getIdentifier().equals(identifier)) {
                return achievement;
            }
        }
        return new Achievement(identifier);
    }
}
