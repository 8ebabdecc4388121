// Stand-in for the jtwitter client's OAuth credentials (Twitter is not reachable from these machines).
package winterwell.jtwitter;

public class OAuthSignpostClient {
	final String accessToken;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		this.accessToken = accessToken;
	}
}
