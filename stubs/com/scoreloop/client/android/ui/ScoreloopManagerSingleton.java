// Stand-in for the Scoreloop game service's entry point (the service is not on these machines).
package com.scoreloop.client.android.ui;

public class ScoreloopManagerSingleton {
	private static final ScoreloopManager manager = new ScoreloopManager();

	public static ScoreloopManager get() {
		return manager;
	}
}
