/*
 * Builds a one-column list and fills it from an AchievementsController: the observer adds one text
 * row per achievement on a response, or a single row with the error message on failure.
 */
package com.selnolia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scoreloop.client.android.core.controller.AchievementsController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Achievement;

/**
 * Lists the game's achievements, each with its achieved state, as loaded from Scoreloop.
 */
public class AchievementsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		final ListView list = (ListView) findViewById(R.id.achievements_list);
		// The adapter is set on the list before loading starts, so rows the observer adds show up
		// as they arrive.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);

		final AchievementsController controller = new AchievementsController(new RequestControllerObserver()
		{
			public void requestControllerDidReceiveResponse(final RequestController requestController)
			{
				// Each response appends its rows; nothing clears the adapter first.
				for (Achievement achievement : ((AchievementsController) requestController).getAchievements())
				{
					adapter.add(achievement.getIdentifier() + (achievement.isAchieved() ? ": achieved" : ": not achieved"));
				}
			}

			public void requestControllerDidFail(final RequestController requestController, final Exception exception)
			{
				// On failure only the exception's localized message is shown, as a row of its own.
				adapter.add(exception.getLocalizedMessage());
			}
		});
		// Loading starts last, once the list, adapter and observer are all in place.
		controller.loadAchievements();
	}
}
