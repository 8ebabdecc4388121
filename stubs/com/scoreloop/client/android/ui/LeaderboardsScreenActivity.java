// Stand-in for the Scoreloop game service's leaderboard screen (the service is not on these
// machines): a plain list of the scores submitted in this process, best first.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeaderboardsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<Double> scores = new ArrayList<Double>(ScoreloopManagerSingleton.get().getScores());
		Collections.sort(scores, Collections.reverseOrder());
		StringBuilder text = new StringBuilder("High scores\n");
		for (int i = 0; i < scores.size(); i++) {
			text.append(i + 1).append(". ").append(scores.get(i).intValue()).append('\n');
		}
		TextView view = new TextView(this);
		view.setText(text.toString());
		setContentView(view);
	}
}
