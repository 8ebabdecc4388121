/*
 * Signs a user into Twitter with OAuth and keeps one shared Twitter client that the app's other
 * code uses to tweet and follow. On start, the activity first tries the token pair saved in the
 * default shared preferences. If none is saved, it fetches a request token in the background,
 * opens the authorization page in a browser and waits. The browser returns through a callback URI
 * that delivers the verifier to onNewIntent, and a second background task trades it for an access
 * token, saves it and builds the client. Either way, the activity ends by restarting the caller
 * named in its "activity" extra and finishing itself.
 */
package spot.allezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;
import winterwell.jtwitter.User;

public class TwitterAPI extends Activity{		
		// Constants
		private static final String TAG = "TwitterAPI";
		/**
		 * This is the scheme of the callback URI; onNewIntent acts only on intents whose data uses
		 * it.
		 */
		private static final String CALLBACK_SCHEME = "twitterAPIapp";
		private static final String CALLBACK_URL = CALLBACK_SCHEME + "://callback";
		private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
		private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
		
		/**
		 * tweet applies this cap before sending.
		 */
		private static final int MAX_TWEET_LENGTH = 140;
		
		// Variables
		private static Twitter twitter;
		/**
		 * These fields are static, so every instance and the static helpers share the client,
		 * consumer, provider and preferences. mConsumer and mProvider must be the same objects
		 * across the request-token and access-token steps, because the consumer carries the
		 * request token between them.
		 */
		private static OAuthSignpostClient oauthClient;
		private static OAuthConsumer mConsumer;
		private static OAuthProvider mProvider;
		private static SharedPreferences prefs;
		/**
		 * Holds the fully qualified class name of the activity to restart when sign-in ends, or
		 * null.
		 */
		private String activityCallback;
		
		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);				
			activityCallback = null;
			Bundle extras = getIntent().getExtras(); 
			if(extras !=null) {
				activityCallback = extras.getString("activity");
			}
			// initTwitter runs after the caller name is read, because it may return to that caller
			// straight away.
			initTwitter();
		}
		
		@Override
		public void onNewIntent(Intent intent) {
		    super.onNewIntent(intent);	    	    
		    
		    Uri uri = intent.getData();		    
		    // Only the browser's OAuth callback is handled; any other intent is ignored.
		    if (uri != null && uri.getScheme().equals(CALLBACK_SCHEME)) {
		    	
		    	String verifier = uri.getQueryParameter("oauth_verifier");		    	
		    	// The verifier arrives in the task as params[0]. The task runs on this instance,
		    	// so it returns to the same caller.
		    	new RetrieveAccessTokenTask().execute(verifier);		    
		    }
		}
		
		public void initTwitter() {
			if(authTwitterWithToken(getApplicationContext())) {
				returnToActivity();
			}
			else {
				// Initiate a Task for requesting the authorization from twitter
				new OAuthAuthorizeTask().execute();
			}
		}
		
		/**
		 * Rebuilds the consumer and provider on every call. When both token and secret are saved,
		 * it also builds a signed Twitter client; if either is missing, the client is left as it
		 * was. The result is whatever isTwitterAuth reports afterward. It also sets prefs, which
		 * logout relies on.
		 */
		public static boolean authTwitterWithToken(Context context) {
			
			mConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,CONSUMER_SECRET);	    
		    mProvider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token",
		    		"https://api.twitter.com/oauth/access_token","https://api.twitter.com/oauth/authorize");
		    
		    // Set Preferences for the application
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String token = prefs.getString("tokenTwitter", null);
			String tokenSecret = prefs.getString("tokenSecretTwitter", null);
		    
			if ((token != null) && (tokenSecret != null)) {	     
				mConsumer.setTokenWithSecret(token, tokenSecret);		    
				oauthClient = new OAuthSignpostClient(CONSUMER_KEY,CONSUMER_SECRET
						,token,tokenSecret);
				twitter = new Twitter(null, oauthClient);
			}		 
		    return isTwitterAuth();	    
		}
		
		private void returnToActivity() {
			
			//Twitter auth returns to original activity
			String classname = activityCallback;
			// Started without a caller (as the browser's callback alone can), it only closes.
			if (classname == null) {
				finish();
				return;
			}
			try {
				// If the name loads no class, the restart is skipped and the activity still
				// finishes.
				Class<?> c = Class.forName(classname);
				Intent i = new Intent(getApplicationContext(), c);
				// Tells the caller whether it may go on with twitter, which a failed sign-in doesn't.
				i.putExtra("twitter", isTwitterAuth());
				// If the caller is already in the back stack, the activities above it are cleared
				// and the caller receives this intent.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} 
			catch (ClassNotFoundException e) {
			}
			finish();
		}
		
		public static Twitter getTwitterClient() {
			return twitter;
		}

		/**
		 * Signed in means only that a client object exists; the token is never checked with
		 * Twitter.
		 */
		public static boolean isTwitterAuth() {
	    	
			if(twitter != null) {
				return true;	    		    		
	    	}
	    	else {
	    		return false;
	    	}
	    }
			
		/**
	     * Send a tweet to twitter
	     * @param tweet Status
	     * @return whether the tweet was correctly sent
	     */
	    public static boolean tweet(String tweet) {
			
	    	// Returns false when there is no client, when the text is null, or when Twitter
	    	// rejects the update.
	    	boolean ret = false;
			
	    	if(twitter != null) {
	    		
	    		if(tweet != null) {
	    			// limit the tweet length
		    		if(tweet.length() > MAX_TWEET_LENGTH)
		    		{
		    			// For example, a 150-character text keeps its first 136 characters plus
		    			// "...", 139 in all, which is under the 140 cap.
		    			tweet = tweet.substring(0, MAX_TWEET_LENGTH-4);
		    			tweet = tweet + "...";
		    		}
		    		try {
		    			twitter.setStatus(tweet);
		    			ret = true;
		    		} catch (TwitterException e) {
		
		    		}
	    		}
	    	}   	
	    	return ret;
	    }
	    	    
	    /**
	     * Returns "false" when there is no client and "AlreadyFollow" when the user is already
	     * followed. Otherwise it returns "true" or "false" depending on whether the follow call
	     * returned a user. Exceptions from the users calls are not caught here.
	     */
	    public static String followUser(String userToFollow) {
	    	
	    	String ret;
	    	
	    	if(twitter == null) {
	    		ret = "false";
	    	}
	    	else {
	    		//check user doesn't already follow
	    		if(twitter.users().isFollowing(userToFollow)) {
	    			ret = "AlreadyFollow";
	    		}
	    		else {
	    			User followed = twitter.users().follow(userToFollow);
	    			ret = Boolean.toString(followed != null);
	    		}	    		
	    	}
	    	return ret;
	    }
	    
	    /**
	     * Needs prefs set by an earlier authTwitterWithToken call. It clears both saved tokens and
	     * the shared client, so later checks report signed out.
	     */
	    public void logout() {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("tokenTwitter");
			editor.remove("tokenSecretTwitter");
			editor.commit();
			twitter = null;
		}
	    
		/**
		 * Async Task to get the Authorization URL from Twitter.
		 *
		 */
		class OAuthAuthorizeTask extends AsyncTask<Void, Void, String> {		
		
		    @Override
		    protected String doInBackground(Void... params) {
			// Null means the browser was opened; otherwise it holds the name of the exception that
			// stopped the step.
			String ret = null;
		    
		    try {
		    	String authUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
		    
		    	//Open the browser
		    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(authUrl));
		    	startActivity(intent);
		    	// Moves this activity's task behind the browser; the activity comes back through
		    	// onNewIntent.
		    	moveTaskToBack(true);
		    	
		    } 
		    catch (OAuthMessageSignerException e) {
		    	ret = "OAuthMessageSignerException";
		    	e.printStackTrace();
		    } 
		    catch (OAuthNotAuthorizedException e) {
		    	ret = "OAuthNotAuthorizedException";
		    	e.printStackTrace();
		    } 
		    catch (OAuthExpectationFailedException e) {
		    	ret = "OAuthExpectationFailedException";
		    	e.printStackTrace();
		    } 
		    catch (OAuthCommunicationException e) {
		    	ret = "OAuthCommunicationException";
		    	e.printStackTrace();    
		    }	    

		    return ret;
		    } // end doInBackground

		    @Override
		    protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    // Without a request token no browser opens, so the user goes back to the caller.
		    if (result != null) {
		    	returnToActivity();
		    }
		    }
		} // end OAuthAuthorizeTask
		
		/**
		 * Async Task to get and store the AccessToken from Twitter.
		 *
		 */
		class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {	

		    @Override
		    protected String doInBackground(String... params) {
		    	
		    	String ret = null;
		    	String oauthVerifier = params[0];	    	
		    	
		    	try {
		    		// Get the access token
		    		mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
		    		    		
		    		String token = mConsumer.getToken();
		    		String tokenSecret = mConsumer.getTokenSecret();
		        
		    		mConsumer.setTokenWithSecret(token, tokenSecret);		    	  

		    		// The tokens are saved under the keys authTwitterWithToken reads, so later
		    		// starts skip the browser.
		    		prefs.edit()
		    		.putString("tokenTwitter", token)
		    		.putString("tokenSecretTwitter", tokenSecret)
		    		.commit();
		    	
		    		oauthClient = new OAuthSignpostClient(CONSUMER_KEY,CONSUMER_SECRET
		    				,token,tokenSecret);
		    		twitter = new Twitter(null,oauthClient);
		    	
		    	} 
		    	catch (OAuthMessageSignerException e) {
		    		ret = "OAuthMessageSignerException";
		    		e.printStackTrace();
		    	} 
		    	catch (OAuthNotAuthorizedException e) {
		    		ret = "OAuthNotAuthorizedException";
		    		e.printStackTrace();
		    	} 
		    	catch (OAuthExpectationFailedException e) {
		    		ret = "OAuthExpectationFailedException";
		    		e.printStackTrace();
		    	} 
		    	catch (OAuthCommunicationException e) {
		    		ret = "OAuthCommunicationException";
		    		e.printStackTrace();    
		    	}    

		    	return ret;
		    } // end doInBackground

		    @Override
		    protected void onPostExecute(String result) {
		    	// This runs on failure too; the twitter extra then tells the caller whether a
		    	// client was built.
		    	super.onPostExecute(result);
		    	// Once complete return to the original activity
		    	returnToActivity();
		    }		
		    
		} //end RetrieveAccessTokenTask


}
