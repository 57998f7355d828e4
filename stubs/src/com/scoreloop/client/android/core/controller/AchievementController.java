// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Submits one achievement to the local store.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Achievement;

public class AchievementController extends RequestController {
    private Achievement achievement;

    public AchievementController(RequestControllerObserver observer) {
        super(observer);
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public void submitAchievement() {
        getClient().getAchievements().put(achievement.getIdentifier(), achievement);
        succeed();
    }
}
