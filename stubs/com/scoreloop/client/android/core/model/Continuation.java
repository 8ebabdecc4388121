// Stand-in for the Scoreloop game service's callback type (the service is not on these machines).
package com.scoreloop.client.android.core.model;

public interface Continuation<T> {
	void withValue(T value, Exception error);
}
