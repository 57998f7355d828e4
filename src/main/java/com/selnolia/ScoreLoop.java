package com.selnolia;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.scoreloop.client.android.core.controller.AchievementController;
import com.scoreloop.client.android.core.controller.AchievementsController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.TermsOfServiceController;
import com.scoreloop.client.android.core.controller.TermsOfServiceControllerObserver;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.Range;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.unity3d.player.UnityPlayer;

/**
 * Java-side bridge to the Scoreloop client, called from Unity. Each async result is sent back as a
 * UnitySendMessage to the "ScoreLoopManager" object; network requests are started on the UI thread
 * of UnityPlayer.currentActivity.
 */
public class ScoreLoop
{
	private Client m_client = null;
	private AchievementsController m_achievementsController = null;
	
	void Log(String str)
	{
		Log.d("Unity", "jScoreLoop: " + str);
	}
	
	public ScoreLoop(Activity mainActivity, String secretKey)
	{
		Log("Constructor");

		// Every other method that checks m_client relies on it being set once here; it is never
		// cleared afterwards.
		m_client = new Client(mainActivity, secretKey, null);
		// Game modes 0 to 12 are registered; ReportScore passes its leaderboard ID as the mode, so
		// IDs are expected to fall in this range.
		m_client.setGameModes(new Range(0,12));
	}
	
	// Computes all achievements belonging to the current game, and makes an AchievementsController
	// to hold them.
	public void LoadAchievements()
	{
		Log("LoadAchievements");
		
		if (m_client == null)
		{
			Log("ERROR m_client == null  on LoadAchievements");
			return;
		}
		
		// If we have previously loaded all achievements this session then there is no reason to
		// load them again.
		if(m_achievementsController != null)
		{
			Log("m_myAchievementsController != null on LoadAchievements");
			return;
		}		
		
		
		// Use this delegate to be notified when the achievements are loaded.
		// On error the controller is dropped so that loading can be retried.
		RequestControllerObserver requestControllerObserver = new RequestControllerObserver()
		{
			// This is called if we recieved the achievements successfully for the player.
			public void requestControllerDidReceiveResponse(final RequestController requestController)
			{
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "AchievementsLoaded", "");
			}

			// This is called if there was an error recieving the achievements.
			public void requestControllerDidFail(final RequestController requestController, final Exception exception)
			{
				// Clearing the controller lets a later LoadAchievements call retry instead of
				// returning early.
				m_achievementsController = null;
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "AchievementsLoadFailed", exception.getLocalizedMessage());
			}
		};
		
		// Assigned before the request starts, so a second call made while loading is still in
		// progress returns early.
		m_achievementsController = new AchievementsController(requestControllerObserver);
		m_achievementsController.setForceInitialSync(true);

		// Only the request is started on the UI thread; the checks and controller setup above run
		// on the calling thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	          public void run() {
	              // Code here will run in UI thread
	        	  m_achievementsController.loadAchievements();
	          }
		});
	}
	
	// Report the achieved event to scoreloop
	public void ReportAchievement(final String achievementID)
	{
		Log("ReportAchievement");
		
		if (m_client == null)
		{
			Log("ERROR m_client == null  on LoadAchievements");
			return;
		}
		
		// A report needs the controller filled by LoadAchievements; calls made before that are
		// dropped with only a log line, and Unity receives no callback. The field is read once,
		// since a failed load clears it on the UI thread.
		final AchievementsController achievementsController = m_achievementsController;
		if(achievementsController == null)
		{
			Log("m_myAchievementsController != null on LoadAchievements");
			return;
		}
		
		// Get the specific achievement, and achieve it.
		final Achievement ach = achievementsController.getAchievementForAwardIdentifier(achievementID);
		// An unknown identifier, or one asked before the achievements arrived, has no achievement.
		if(ach == null)
		{
			UnityPlayer.UnitySendMessage("ScoreLoopManager", "AchievementReportFailed", achievementID);
			return;
		}
		// The achievement is marked achieved locally before the observer or submit exist.
		ach.setAchieved();
				
		final RequestControllerObserver achievementControllerObserver = new RequestControllerObserver()
		{
			public void requestControllerDidReceiveResponse(final RequestController controller)
			{
				// The award identifier is echoed back so Unity can match the result to its
				// request.
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "AchievementReported", achievementID);
			}
			
			public void requestControllerDidFail(final RequestController controller, final Exception exception)
			{
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "AchievementReportFailed", achievementID);
			}
		};
		
		final AchievementController achCont = new AchievementController(achievementControllerObserver);
		achCont.setAchievement(ach);
		ach.setAchieved();
		
		Log("Submit ach");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	          public void run() {
	              // Code here will run in UI thread
	        	  achCont.submitAchievement();
	          }
		});
	}
	
	public void ReportScore(final int leaderBoardID, float scores)
	{
		Log("ReportScore");

		// The float is widened to double, so Unity gets float precision only; for example 0.1f
		// arrives as about 0.10000000149.
		final Score score = new Score(Double.valueOf(scores), null);
		// The leaderboard ID is used as the game mode, which must lie inside the range set in the
		// constructor.
		score.setMode(leaderBoardID);
		
	    Log("ReportScore set mode");
		// Use the score Controller to submit the score.
		final RequestControllerObserver scoreControllerObserver = new RequestControllerObserver()
		{
			public void requestControllerDidReceiveResponse(final RequestController controller)
			{
				// The ID is sent back as text because UnitySendMessage takes only a string
				// argument.
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "LeaderBoardReported", String.valueOf(leaderBoardID));
			}
			
			public void requestControllerDidFail(final RequestController controller, final Exception exception)
			{
				UnityPlayer.UnitySendMessage("ScoreLoopManager", "LeaderBoardReportFailed", String.valueOf(leaderBoardID));
			}
		};
		
		final ScoreController scoreController = new ScoreController(scoreControllerObserver);
		
		Log("submitScore");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	          public void run() {
	              // Code here will run in UI thread
	        	  scoreController.submitScore(score);
	          }
		});
		
	}
	
	public void ShowTOS()
	{
		Log("showTOS");
		final TermsOfServiceControllerObserver observer = new TermsOfServiceControllerObserver()
		{
			public void termsOfServiceControllerDidFinish(final TermsOfServiceController controller, final Boolean accepted)
			{
				// The accepted flag is ignored; the status is read again from the session so Unity
				// always gets "1" or "0".
				checkTOSStatus();
			}
		};
		
		Log("TermsOfServiceController");
		final TermsOfServiceController controller = new TermsOfServiceController(observer);
		Log("controller.query");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	          public void run() {
				// query needs an Activity to show its dialog, so it is given the current Unity
				// activity.
				controller.query(UnityPlayer.currentActivity);
	          }
		});
	}
	
	private void checkTOSStatus()
	{
		Log("checkTOSStatus");
		// Get the user's TOS status from the session.
		final TermsOfService.Status termsStatus = m_client.getSession().getUsersTermsOfService().getStatus();
		if (termsStatus == TermsOfService.Status.ACCEPTED) {
			//The user accepted the terms of service.
			UnityPlayer.UnitySendMessage("ScoreLoopManager", "CheckedTerms", "1");
		}
		else {
			//The user has not accepted the terms of service.
			UnityPlayer.UnitySendMessage("ScoreLoopManager", "CheckedTerms", "0");
		}
	}
	
	public void ShowAchievements()
	{
		Log("ShowAchievements");
		// Both screens are separate activities started on top of the Unity activity.
		final Intent myIntent = new Intent(UnityPlayer.currentActivity, AchievementsActivity.class);
		UnityPlayer.currentActivity.startActivity(myIntent);
	}
	
	public void ShowLeaderboards()
	{
		Log("ShowLeaderboards");		
		final Intent myIntent = new Intent(UnityPlayer.currentActivity, LeaderboardActivity.class);
		UnityPlayer.currentActivity.startActivity(myIntent);
	}
}
