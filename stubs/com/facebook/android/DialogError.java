// Stand-in for the Facebook SDK's dialog error (Facebook is not reachable from these machines).
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
