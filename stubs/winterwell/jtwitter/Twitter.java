// Stand-in for the jtwitter client (Twitter is not reachable from these machines). Statuses and
// follows are kept in memory for each signed-in token.
package winterwell.jtwitter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Twitter {
	private static final Map<String, String> statuses = new HashMap<String, String>();
	private static final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();

	private final String account;

	/**
	 * The name is ignored; each account is its client's access token.
	 */
	public Twitter(String name, OAuthSignpostClient client) {
		this.account = client.accessToken;
	}

	/**
	 * Kept in memory under that token rather than posted to Twitter.
	 */
	public void setStatus(String statusText) {
		if (statusText.length() > 140) {
			throw new TwitterException("Status is over 140 characters");
		}
		synchronized (statuses) {
			statuses.put(account, statusText);
		}
	}

	public String getStatus() {
		synchronized (statuses) {
			return statuses.get(account);
		}
	}

	public Twitter_Users users() {
		return new Twitter_Users();
	}

	public class Twitter_Users {
		public boolean isFollowing(String screenName) {
			return followed().contains(screenName);
		}

		public User follow(String screenName) {
			followed().add(screenName);
			return new User(screenName);
		}

		private Set<String> followed() {
			synchronized (follows) {
				Set<String> set = follows.get(account);
				if (set == null) {
					set = new HashSet<String>();
					follows.put(account, set);
				}
				return set;
			}
		}
	}
}
