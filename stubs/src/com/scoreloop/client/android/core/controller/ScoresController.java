// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Loads the submitted scores from the local store.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;

import java.util.ArrayList;
import java.util.List;

public class ScoresController extends RequestController {
    private List<Score> scores = new ArrayList<Score>();

    public ScoresController(RequestControllerObserver observer) {
        super(observer);
    }

    public void loadScores() {
        scores = new ArrayList<Score>(getClient().getScores());
        succeed();
    }

    public List<Score> getScores() {
        return scores;
    }
}
