// Stand-in for the Scoreloop game service's award (the service is not on these machines).
package com.scoreloop.client.android.core.model;

public class Award {
	private final String identifier;

	public Award(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getLocalizedTitle() {
		return identifier;
	}
}
