/*
 * Drives the ScoreLoop instance that MainIGActivity creates through achievements, leaderboard
 * scores, the terms dialog and the two list screens. Each step is checked against ScoreLoopManager
 * messages or list contents. last() idles the looper first so that posted results are recorded.
 */
package com.selnolia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.unity3d.player.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreLoopTest {
    private MainIGActivity game;
    private ScoreLoop scoreLoop;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MainIGActivity.class).setup().get();
        // Taken from the activity so the test uses the same object the game uses.
        scoreLoop = MainIGActivity.GetScoreLoop();
    }

    /**
     * Throws if no message has been sent at all.
     */
    private static String last() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = UnityMessages.all();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void loadsAchievementsOnce() {
        scoreLoop.LoadAchievements();
        assertEquals("ScoreLoopManager.AchievementsLoaded()", last());
        int count = UnityMessages.all().size();
        // A second load sends nothing.
        scoreLoop.LoadAchievements();
        assertEquals(count, UnityMessages.all().size());
    }

    @Test
    public void reportsAnAchievementOnlyAfterLoading() {
        int count = UnityMessages.all().size();
        // A report made before achievements are loaded sends nothing.
        scoreLoop.ReportAchievement("first_win");
        assertEquals(count, UnityMessages.all().size());

        scoreLoop.LoadAchievements();
        scoreLoop.ReportAchievement("first_win");
        assertEquals("ScoreLoopManager.AchievementReported(first_win)", last());
    }

    @Test
    public void reportsScoresToBoardsInsideTheGameModes() {
        // Board 12 is accepted and board 13 fails; this pins the edge of the accepted boards.
        scoreLoop.ReportScore(12, 250f);
        assertEquals("ScoreLoopManager.LeaderBoardReported(12)", last());
        scoreLoop.ReportScore(13, 250f);
        assertEquals("ScoreLoopManager.LeaderBoardReportFailed(13)", last());
    }

    @Test
    public void termsDialogSendsTheChoice() {
        scoreLoop.ShowTOS();
        // The positive button sends 1 and the negative button sends 0.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ScoreLoopManager.CheckedTerms(1)", last());

        scoreLoop.ShowTOS();
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ScoreLoopManager.CheckedTerms(0)", last());
    }

    private static void clickLatestDialog(int button) {
        // The dialog is shown through the looper, so it must be idled before the latest dialog can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void screensListAchievementsAndScores() {
        scoreLoop.LoadAchievements();
        scoreLoop.ReportAchievement("first_win");
        scoreLoop.ReportScore(2, 99f);

        scoreLoop.ShowAchievements();
        ListView achievements = screen(AchievementsActivity.class).findViewById(R.id.achievements_list);
        // Achievement rows read "<id>: achieved".
        assertEquals("first_win: achieved", achievements.getAdapter().getItem(0));

        scoreLoop.ShowLeaderboards();
        ListView scores = screen(LeaderboardActivity.class).findViewById(R.id.leaderboard_list);
        // Leaderboard rows read "Leaderboard <board>: <score>", with the float score written as
        // 99.0.
        assertEquals("Leaderboard 2: 99.0", scores.getAdapter().getItem(0));
    }

    /**
     * Asserts that the next activity started from the game is of the given type, then builds it
     * from that intent so it gets the same extras.
     */
    private <T extends android.app.Activity> T screen(Class<T> type) {
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }
}
