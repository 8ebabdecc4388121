// Stand-in for the jtwitter client's user (Twitter is not reachable from these machines).
package winterwell.jtwitter;

public class User {
	public final String screenName;

	public User(String screenName) {
		this.screenName = screenName;
	}
}
