// Stand-in for the Scoreloop game service's achievement submission (the service is not on these
// machines): a submit marks the achievement sent and answers the observer.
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
		achievement.setSubmitted();
		observer.requestControllerDidReceiveResponse(this);
	}
}
