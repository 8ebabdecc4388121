// Stand-in for the Scoreloop game service's achievement, kept in memory (the service is not on
// these machines).
package com.scoreloop.client.android.core.model;

public class Achievement {
	private final Award award;
	private boolean achieved;
	private boolean needsSubmit;

	public Achievement(Award award) {
		this.award = award;
	}

	public Award getAward() {
		return award;
	}

	public boolean isAchieved() {
		return achieved;
	}

	public boolean needsSubmit() {
		return needsSubmit;
	}

	public void setAchieved() {
		if (!achieved) {
			achieved = true;
			needsSubmit = true;
		}
	}

	public void setSubmitted() {
		needsSubmit = false;
	}
}
