// Stand-in for the jtwitter client's error (Twitter is not reachable from these machines).
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {
	public TwitterException(String message) {
		super(message);
	}
}
