// Stand-in for the Scoreloop game service (the service is not on these machines). Achievements
// and submitted scores live in memory for the life of the process.
package com.scoreloop.client.android.ui;

import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Award;
import com.scoreloop.client.android.core.model.Continuation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreloopManager {
	private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	private final Map<String, Integer> increments = new LinkedHashMap<String, Integer>();
	private final List<Double> scores = new ArrayList<Double>();
	private boolean loaded;
	private OnScoreSubmitObserver scoreObserver;

	public boolean hasLoadedAchievements() {
		return loaded;
	}

	public void loadAchievements(Continuation<Boolean> continuation) {
		loaded = true;
		continuation.withValue(true, null);
	}

	public List<Achievement> getAchievements() {
		return new ArrayList<Achievement>(achievements.values());
	}

	public Achievement getAchievement(String awardId) {
		Achievement achievement = achievements.get(awardId);
		if (achievement == null) {
			achievement = new Achievement(new Award(awardId));
			achievements.put(awardId, achievement);
		}
		return achievement;
	}

	/** Counts the award's increments and achieves it when the count reaches the award's range. */
	public void incrementAward(String awardId, boolean showToast, boolean submitNow) {
		if (increments.merge(awardId, 1, Integer::sum) >= range(awardId)) {
			getAchievement(awardId).setAchieved();
		}
	}

	/** The number of increments each award takes, as the service is set up for this game. */
	private static int range(String awardId) {
		if (awardId.equals("allezo.spot.games.20")) return 20;
		if (awardId.equals("allezo.spot.games.100")) return 100;
		return 1;
	}

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		scoreObserver = observer;
	}

	public void onGamePlayEnded(Double score, Integer mode) {
		scores.add(score);
		if (scoreObserver != null) {
			scoreObserver.onScoreSubmit(OnScoreSubmitObserver.STATUS_SUCCESS_SCORE, null);
		}
	}

	public List<Double> getScores() {
		return scores;
	}
}
