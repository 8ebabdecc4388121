// Stand-in for the Facebook SDK's sign-in and Graph requests (Facebook is not reachable from these
// machines). Sign-in grants a session at once; wall posts are kept in memory.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK opens a login dialog; this stub grants a session at once and ignores the permissions.
 */
public class Facebook {
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Only me and a POST to me/feed are answered; other paths throw instead of calling the Graph
	 * API.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("No valid session");
		}
		if (graphPath.equals("me")) {
			return "{\"id\":\"1\",\"name\":\"" + accessToken + "\"}";
		}
		if (graphPath.equals("me/feed") && "POST".equals(httpMethod)) {
			synchronized (posts) {
				posts.add(parameters);
				return "{\"id\":\"1_" + posts.size() + "\"}";
			}
		}
		throw new IOException("Unsupported request: " + httpMethod + " " + graphPath);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
