/*
 * Builds a one-column list and fills it from a ScoresController: the observer adds one row per
 * score on a response, or a single row with the error message on failure.
 */
package com.selnolia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;

/**
 * Lists the submitted scores, each with its leaderboard (game mode), as loaded from Scoreloop.
 */
public class LeaderboardActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaderboard);
		final ListView list = (ListView) findViewById(R.id.leaderboard_list);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// The adapter is attached before loading starts, so rows added by the observer appear as
		// they come.
		list.setAdapter(adapter);

		final ScoresController controller = new ScoresController(new RequestControllerObserver()
		{
			public void requestControllerDidReceiveResponse(final RequestController requestController)
			{
				for (Score score : ((ScoresController) requestController).getScores())
				{
					// Example: a score in mode 2 with result 150 shows as "Leaderboard 2: 150";
					// rows are only appended.
					adapter.add("Leaderboard " + score.getMode() + ": " + score.getResult());
				}
			}

			public void requestControllerDidFail(final RequestController requestController, final Exception exception)
			{
				// A failure adds just the exception's localized message as one row.
				adapter.add(exception.getLocalizedMessage());
			}
		});
		controller.loadScores();
	}
}
