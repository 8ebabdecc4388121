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

	public void incrementAward(String awardId, boolean showToast, boolean submitNow) {
		getAchievement(awardId).setAchieved();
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
