// Stand-in for the Scoreloop game service's request base class (the service is not on these machines).
package com.scoreloop.client.android.core.controller;

public abstract class RequestController {
	protected final RequestControllerObserver observer;

	protected RequestController(RequestControllerObserver observer) {
		this.observer = observer;
	}
}
