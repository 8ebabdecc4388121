/*
 * Makes sure a Facebook session exists and gives the rest of the app a way to post to the user's
 * wall. On create, the activity first checks the live session, then stored credentials, and starts
 * Facebook authorization only if both fail; the dialog callbacks then finish the activity. The
 * Facebook client is one static instance shared by the activity and the static posting helpers, so
 * postToWall only works after a session was set up or restored in this process. Credentials are
 * kept in private SharedPreferences as a token and an expiry. Posting builds a Bundle and sends it
 * as a POST to me/feed.
 */
package spot.allezo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Class used to make app/facebook interactions easier.
 *
 */
public class FacebookAPI extends Activity {
	
	private static final String TAG = "FacebookAPI";

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
	private static final String[] PERMISSIONS = { "publish_stream" };
	
    // Storage for credentials
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-credentials";
	
	/**
	 * Static so the static posting methods reuse whatever session the activity set up; it lives as
	 * long as the process.
	 */
	private static Facebook facebook = new Facebook(APP_ID);
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Authorizes app if needed, unless stored credentials still hold a session
    	if (!facebook.isSessionValid() && !restoreCredentials(facebook)) {
    		// Because of short-circuiting, restoreCredentials runs only when the in-memory session
    		// is invalid, and it overwrites the token and expiry from storage; authorization
    		// starts only if the restored session is invalid too.
    		facebook.authorize(this, PERMISSIONS, new LoginDialogListener());	
    	} 
    	else {
    		// Will finish right away on valid session
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    }
    
    /**
     * Every callback finishes the activity, so control returns to the caller whatever the dialog
     * outcome; only onComplete persists credentials.
     */
    class LoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // After a successful login the client holds the new token and expiry; writing them
            // lets restoreCredentials recover the session on later launches.
            saveCredentials(facebook);
            setResult(RESULT_CANCELED);
            finish();
        }
        @Override
        public void onFacebookError(FacebookError error) {
            setResult(RESULT_OK);
            finish();
        }
        
        @Override
        public void onError(DialogError error) {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onCancel() {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    /**
	 * Passes the authorization result on to Facebook
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the authorization activity's result to the client so it can complete the login and
		// fire the LoginDialogListener callbacks.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

    /**
     * Returns commit's result, true when both the token and the expiry were written.
     */
    public boolean saveCredentials(final Facebook facebook) {
        SharedPreferences state = getApplicationContext().getSharedPreferences(
                KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }

    public boolean restoreCredentials(final Facebook facebook) {
        SharedPreferences state = getApplicationContext().getSharedPreferences(
                KEY, MODE_PRIVATE);
        // With nothing stored the token is null and the expiry 0, so the check below reports no
        // valid session and onCreate goes on to authorize.
        facebook.setAccessToken(state.getString(TOKEN, null));
        facebook.setAccessExpires(state.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    /**
     * postToWall calls this first and returns false without making any request when no session is
     * valid.
     */
    public static boolean isFacebookAuthorize() {
    	return facebook != null && facebook.isSessionValid();
    }
    
    public static boolean postToWall(String message) {
    	if (!isFacebookAuthorize()) {
    		return false;
    	}
    	
    	Bundle params = new Bundle();
    	params.putString("message", message);
    	return sendToWallWithParameters(params);
    }
    
    /**
     * Each null argument is left out of the Bundle, so only the given fields are sent; for
     * example, a message and a link with the rest null send a two-entry Bundle.
     */
    public static boolean postToWall(String message, String name, String caption, 
    		String description, String picture, String link) {
    	if (!isFacebookAuthorize()) {
    		return false;
    	}
    	
    	Bundle params = new Bundle();
    	if (message != null) params.putString("message", message);
    	if (description != null) params.putString("description", description);
    	if (picture != null) params.putString("picture", picture);
    	if (caption != null) params.putString("caption", caption);
    	if (name != null) params.putString("name", name);
    	if (link != null) params.putString("link", link);
    	return sendToWallWithParameters(params);
    }
    
    /**
     * Any exception from either request is caught and printed, so callers just see false; a null,
     * empty or "false" response also counts as failure.
     */
    private static boolean sendToWallWithParameters(Bundle parameters) {
    	boolean success = false;
    	try {
    		facebook.request("me");
    		String response = facebook.request("me/feed", parameters, "POST");
    		
    		if (response != null && !response.equals("") && !response.equals("false"))
    			success = true;
    		
    	} catch (Exception e) { e.printStackTrace(); }
    	
    	return success;
    }
    
}
