package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.List;

public class AboutUs extends Activity
{
	private static final String TAG = "spot.AboutUs";
	private AppUtils appUtils;
	boolean stopMusic;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Both window calls must come before setContentView further down; Android rejects
		// requestWindowFeature once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Get a reference to the AppUtils singleton
		appUtils = AppUtils.getInstance();
		
		//Set the main content of the layout
		this.setContentView(R.layout.about_us);
		
		//Check if the user must follow the developer on twitter
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// A missing "twitter" extra reads as false, so a plain launch never starts a follow.
			boolean returnFromTwitter = extras.getBoolean("twitter");
			if(returnFromTwitter)
			{
				// The view is not used by the follow handler, so null is passed here. This runs
				// when the Twitter login screen sends the user back with "twitter" set, so the
				// follow continues without a second tap.
				followAlleZoOnTwitter(null);
			}
		}
		
		//Get references to the menu buttons
		Button bRateApp = (Button) findViewById(R.id.buttonRateApp);
		Button bContact = (Button) findViewById(R.id.buttonContact);
		Button bFollow = (Button) findViewById(R.id.buttonFollow);
		Button bWeb = (Button) findViewById(R.id.buttonWeb);
		Button bAck = (Button) findViewById(R.id.buttonAcknowledgements);
		
		//Set Spot custom font to menu buttons
		Typeface font = appUtils.getSpotFont(this);
		bRateApp.setTypeface(font);
		bContact.setTypeface(font);
		bFollow.setTypeface(font);
		bWeb.setTypeface(font);
		bAck.setTypeface(font);
	}
	
	//OnResume 
	protected void onResume()
	{
		super.onResume();
		// Re-armed on every resume, so any earlier "keep music" request applies to one pause only.
		stopMusic = true;
		appUtils.playBackgroundMusic(this);
	}
	
	//OnPause 
	protected void onPause()
	{
		super.onPause();
		// Music stops on pause unless a move to another screen of the app cleared the flag just
		// before. The next screen then keeps the music going, and the flag is re-armed here.
		if(stopMusic)
			appUtils.stopMusic();
		else
			stopMusic = true;
	}
    
	//Button click (gives the User the possibility to send feedback through mail)
	public void sendMail(View view)
	{
		//Build the mail subject and body
		String emailSubject = getString(R.string.app_name);
		String emailBody = "";
		List<String> userInfo = appUtils.getUserInfo(this);
		// Each user-info entry goes on its own line of the mail body; an empty list leaves the
		// body empty.
		for(String property : userInfo)
		{
			emailBody = emailBody + property + "\n"; 
		}
		
		//Create the mail intent
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,emailBody);
		
		//Launch the mail intent
		try
		{
			// The request code must match the feedback case in onActivityResult. The achievement
			// is sent there whatever the result code, even if the user backs out of the chooser.
			startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send_mail)), AppUtils.REQUEST_CODE_MAIL);
		}
		catch (ActivityNotFoundException e)
		{
			//There is no mail client installed in the phone
			appUtils.showCustomToast(this, getString(R.string.send_mail_fail), -1);
        }
	}
	
	//Button click (shows the developer's web page)
	public void showWeb(View view)
	{
		//First check if user has to connect
		if(appUtils.isUserConnected(this))
		{
			//Launch the web navigation intent
			Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_web)));
			// The request code must match the web case in onActivityResult, which sends the
			// achievement on any result code.
			startActivityForResult(browserIntent, AppUtils.REQUEST_CODE_WEB);
		}
		else
		{
			//The user has to connect
			appUtils.showCustomToast(this, getString(R.string.network_required), -1);
		}
	}
	
	//Button click (shows spot App's page in Android market)
	public void rateApp(View view)
	{
		//First check if user has to connect
		if(appUtils.isUserConnected(this))
		{
			// If nothing handles the market URL, this falls back to the app's web page. That
			// fallback call is outside any try.
			try
			{
				//Launch the app market intent
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market_url)));
				startActivity(intent);
			}
			catch(ActivityNotFoundException eA)
			{
				//Launch the web navigation intent 
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
				startActivity(intent);
			}
		}
		else
		{
			//The user has to connect
			appUtils.showCustomToast(this, getString(R.string.network_required), -1);
		}
	}
	
	//Button click (follows the developer on twitter)
	public void followAlleZoOnTwitter(View view)
	{
		//First check if user has to connect
		if(appUtils.isUserConnected(this))
		{
            // Without a usable token, the login screen opens instead of following. The "activity"
            // extra names this class.
            if(!TwitterAPI.authTwitterWithToken(getApplicationContext()))
            {
            	//The token is expired or it is not present in this installation, ask for it
            	Intent twitter_intent = new Intent(getApplicationContext(), TwitterAPI.class);
            	twitter_intent.putExtra("activity", "spot.allezo.AboutUs");
            	startActivity(twitter_intent);
            }
			else
			{
				//We have the token, follow the developer
				new followOnTwitterTask().execute();
			}
		}
		else
		{
			//The user has to connect
			appUtils.showCustomToast(this, getString(R.string.network_required), -1);
		}
	}
	
	//Button (Menu Button - shows Acknowledgements Layout)
	public void showAcknowledgements(View view)
	{
		//Launch the attributions activity
		Intent attributionsIntent = new Intent(getApplicationContext(), Attributions.class);
		// Keeps the music playing across the pause caused by opening Attributions.
		stopMusic = false;
		startActivity(attributionsIntent);
	}
	
	//Callback to check return of intents
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// The case values must match the request codes passed to startActivityForResult in
			// showWeb and sendMail.
			case AppUtils.REQUEST_CODE_WEB:
				//Send achievement
				appUtils.sendAchievement(this, "allezo.spot.web");
				break;
			case AppUtils.REQUEST_CODE_MAIL:
				//Send achievement
				appUtils.sendAchievement(this, "allezo.spot.feedback");
				break;
			default:
				//No action to be done in other cases
				break;
		}
	}
	
	//OnKeyDown (to open optionsMenu with the Menu button of the phone and to stop the music)
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			// Only the first Back press, not key repeats, keeps the music for the screen being
			// returned to.
			stopMusic = false;
		}
		
		boolean test = false;
		
		//Menu button
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// showDialog builds dialog 0 through onCreateDialog only once. onPrepareDialog
			// refreshes it before each display.
			showDialog(AppUtils.DIALOG_SETTINGS);
			test = true;
		}
		else
		{
			test = super.onKeyDown(keyCode, event);
		}
		
		return test;
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
        switch(id)
        {
	        case AppUtils.DIALOG_SETTINGS://Options Menu dialog
	            dialog = appUtils.createSettingsDialog(this, null);
	            break;
        }
        return dialog;
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    { 
		switch(id)
        {
	        case AppUtils.DIALOG_SETTINGS://Options Menu dialog
	            appUtils.prepareSettingsDialog(this, dialog);
	            break;
        }
    }
	
	/*
	 * Async Task
	 * Performs 2 actions
	 * 1 - Follow the developer on twitter
	 * 2 - Send achievement
	 */
	private class followOnTwitterTask  extends AsyncTask<String, Void, String>
	{
		
		@Override
	    protected String doInBackground(String... urls)
	    { 
			// Runs off the UI thread. The result string is checked in onPostExecute, which runs on
			// the UI thread.
			return TwitterAPI.followUser(getString(R.string.developer_twitter));
	    }
		
		//OnPostExecute
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// "true" and "AlreadyFollow" both grant the follow achievement. Any other string only
			// shows the failure toast.
			if(result.equals("true"))
			{
				//User successfully followed the developer
				appUtils.sendAchievement(AboutUs.this, "allezo.spot.twitter.follow");
				appUtils.showCustomToast(AboutUs.this, getString(R.string.tweet_follow_success), R.drawable.twitter);
			}
			else if(result.equals("AlreadyFollow"))
			{
				//The user was already following the developer
				appUtils.sendAchievement(AboutUs.this, "allezo.spot.twitter.follow");
				appUtils.showCustomToast(AboutUs.this, getString(R.string.tweet_follow_already), R.drawable.twitter);
			}
			else
			{
				appUtils.showCustomToast(AboutUs.this, getString(R.string.tweet_follow_fail), R.drawable.twitter);
			}
		}
	}
}
