package spot.allezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class BetaUtils
{
	private static final String TAG = "spot.BetaUtils";
	private static BetaUtils instance = null;

	//Time Settings
	final static private int YEAR = 2012;
	final static private int MONTH = Calendar.SEPTEMBER; // Zero-based month: January 0, February 1, etc...
	final static private int DAY = 14;
	private String TIME_ZONE = "GMT+2";
	
	private BetaUtils()
	{		
	}
	
	public static BetaUtils getInstance()
	{
		if(instance == null)
		{
			instance = new BetaUtils();
		}
		return instance;
	}
	
	/**
	 * Check if the Beta version has expired or not.
	 * @param activity the current activtiy.
	 */
	public void checkBetaVersion(final Activity activity)
	{
		// Mode 0 is private to the app. The same preference file and key persist the expired state
		// across launches.
		SharedPreferences settings = activity.getSharedPreferences("SpotPreferences", 0);
		boolean betaPeriodExpired = settings.getBoolean("betaPeriodExpired", false);
		
		//Check if beta period has expire
		if(betaPeriodExpired || isBetaTimeExpired(activity))
		{
			//Save that is expired
			SharedPreferences.Editor editor = settings.edit();
	    	// Once stored, expiry is permanent. Later checks skip the date lookup, so turning the
	    	// device clock back or going offline has no effect.
	    	editor.putBoolean("betaPeriodExpired", true);
	    	editor.commit();
	    	//Stop music
	    	AppUtils.getInstance().setMusic(activity, false);
	    	//Show dialog and close application
	    	final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	    	alertDialog.setTitle(activity.getString(R.string.beta_dialog_title));
	    	alertDialog.setMessage(activity.getString(R.string.beta_dialog_message));
	    	alertDialog.setButton("OK", new DialogInterface.OnClickListener()
	    	{
	    	    @Override
	    		public void onClick(DialogInterface dialog, int which)
	    	    {
	    	    	alertDialog.dismiss();
	    	    }
	    	});
	    	// Dismissing the dialog in any way, not only with OK, finishes the activity.
	    	alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					activity.finish();
				}

	    	});
			//Set Spot logo in the popup
	    	alertDialog.setIcon(R.drawable.ic_launcher);
			//Show the popup
	    	alertDialog.show();
		}
	}
	
	/**
	 * Get the current date as long in milliseconds from from January 1970.
	 * If Is possible, gets the date by creating a connection with the internet, 
	 * if not, gets the date from the device.
	 * @param activity - the current activity.
	 * @return Current date as long in milliseconds.
	 */
	public long getDate(Activity activity)
	{
		if(AppUtils.getInstance().isUserConnected(activity))
		{
			try
			{
				// Any failure (network, empty reply, bad JSON, non-numeric timestamp) falls back
				// to the device clock.
				return getDateFromInternet();
			}
			catch(Exception e)
			{
				return getDateFromLocal();
			}
		}
		else
		{
			return getDateFromLocal();
		}
	}
	
	/**
	 * Get the current date in long, from January 1970, from the internet.
	 * @return Current date as long in milliseconsd.
	 * @throws Exception
	 */
	private long getDateFromInternet() throws Exception
	{
        URL timeServerUrl = new URL("http://developer.yahooapis.com/TimeService/V1/getTime?format=ms&appid=YOUR_APP_ID&output=json");
        URLConnection  serverConnection = timeServerUrl.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader( serverConnection.getInputStream()));
        // Only the first line of the reply is read. It must be JSON with Result.Timestamp as a
        // millisecond string.
        String data = reader.readLine();
        
        if (data == null)
        {
        	throw new Exception("No data received");
        }
        
        reader.close();
        
        JSONObject timestamp_JSON = new JSONObject(data);
        JSONObject result = timestamp_JSON.getJSONObject("Result");
        String timestamp = result.getString("Timestamp");
        
        return Long.parseLong(timestamp);
	}
	
	/**
	 * Get the current date in long, from January 1970, from the device.
	 * @return Current date as long in milliseconds.
	 */
	private long getDateFromLocal()
	{
		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		return now.getTimeInMillis();
	}
	
	/**
	 * Get the final date in long, from January 1970.
	 * @return Final date as long.
	 */
	public long getLimitDate()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		// Only year, month and day are set; hour, minute and second keep the current time of day
		// in TIME_ZONE.
		calendar.set(YEAR, MONTH, DAY);
		return calendar.getTimeInMillis();
	}

	/**
	 * Get a string date from a UTC timestamp.
	 * @param timestamp - a UTC timestamp.
	 * @return a string date in a human format.
	 */
	public String getDateFromUTCTimeStamp(long timestamp)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
	    calendar.setTimeInMillis(timestamp);
	    // toGMTString always formats in GMT, whatever zone the calendar holds.
	    return calendar.getTime().toGMTString();
	}
	
	
	/**
	 * Check if the Beta period time has expired or not.
	 * @param activity the current activity.
	 * @return true if it has expired, false otherwise.
	 */
	public boolean isBetaTimeExpired(Activity activity)
	{
		//Current date
		long currentDate = getDate(activity);
		//Final date
		long finalDate = getLimitDate();
		
		//Check if current time is greater than final time
		if(currentDate > finalDate)
		{
			return true;
		}
		
		return false;
	}
}
