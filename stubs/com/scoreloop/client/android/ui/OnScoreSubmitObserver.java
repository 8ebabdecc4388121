// Stand-in for the Scoreloop game service's score callback (the service is not on these machines).
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {
	int STATUS_SUCCESS_SCORE = 1;

	void onScoreSubmit(int status, Exception error);
}
