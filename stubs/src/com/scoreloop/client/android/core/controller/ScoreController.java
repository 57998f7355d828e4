// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Submits a score; a mode outside the client's game modes fails.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;

public class ScoreController extends RequestController {
    public ScoreController(RequestControllerObserver observer) {
        super(observer);
    }

    public void submitScore(Score score) {
        if (!getClient().getGameModes().contains(score.getMode())) {
            fail(new IllegalArgumentException("invalid game mode " + score.getMode()));
            return;
        }
        getClient().getScores().add(score);
        succeed();
    }
}
