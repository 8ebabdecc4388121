// Stand-in for the Facebook SDK's error (Facebook is not reachable from these machines).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
