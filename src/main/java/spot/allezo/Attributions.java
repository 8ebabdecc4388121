package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Attributions extends Activity
{
	private static final String TAG = "spot.Attributions";
	private AppUtils appUtils;
	/**
	 * Same music hand-off rule as the other screens: true stops music on pause, false keeps it for
	 * one pause.
	 */
	boolean stopMusic;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come before setContentView, which Android requires for window features.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Get a reference to the AppUtils singleton
		appUtils = AppUtils.getInstance();
		
		//Set the main content of the layout
		this.setContentView(R.layout.attributions);
	}
	
	//OnResume 
	protected void onResume()
	{
		super.onResume();
		stopMusic = true;
		appUtils.playBackgroundMusic(this);
	}
	
	//OnPause 
	protected void onPause()
	{
		super.onPause();
		if(stopMusic)
			appUtils.stopMusic();
		else
			stopMusic = true;
	}
	
	//OnKeyDown (to open optionsMenu with the Menu button of the phone and to stop the music)
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			// Only the first Back press keeps the music playing into the previous screen of the
			// app.
			stopMusic = false;
		}
		
		boolean test = false;
		
		//Menu button
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Dialog 0 is created once in onCreateDialog and refreshed in onPrepareDialog before
			// each display.
			this.showDialog(AppUtils.DIALOG_SETTINGS);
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
}
