package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ChooseLevel extends Activity
{
	private static final String TAG = "spot.ChooseLevel";
	private boolean ads;
	private AppUtils appUtils;
	private DbAdapter mDbHelper;
	private boolean dbOpen;
	
	private String world;
	int currentLevelNumber;
	String currentLevelName;
	
	boolean stopMusic;
	boolean reproduceMusicOnResume;
	private static final int menuCount = 1;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Get a reference to the AppUtils singleton
		appUtils = AppUtils.getInstance();
		//Get a new instance of DbAdapter
		mDbHelper = new DbAdapter(this);
		//Open the database
		mDbHelper.open();
		// Tracks whether mDbHelper is open, so onStart and startLevel open it only when closed. It
		// stays open until onDestroy, as Android requeries the managed cursors on a restart.
		dbOpen = true;
		//Set layout
		this.setContentView(R.layout.choose_level);
		//Reproduce the music on resume (disabled when coming back from a level)
		this.reproduceMusicOnResume = true;
		
		//Get Extras
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Without extras, world stays null and ads stays false.
			world = extras.getString("world");
			ads = extras.getBoolean("ads");
		}
		else
		{
			Log.e(TAG, "No bundle extras!");
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data != null)
		{
			//Get the data from the Intent
			Bundle extras = data.getExtras();
			
			if(extras != null)
			{
				// Only results from a level started by startLevel are handled. The code must match
				// the one passed to startActivityForResult there.
				if(requestCode == AppUtils.PLAY_LEVEL_REQUEST_CODE)
				{
					//Dont reproduce music when we go back to level menu
					reproduceMusicOnResume = false;
					int level_action = extras.getInt(AppUtils.LEVEL_ACTION);
					switch(level_action)
					{
						case AppUtils.ACTION_RETRY://replay level
							startLevel(extras.getInt("nlevel"));
							break;
						// Starts nlevel + 1. If that level is missing or locked, startLevel
						// returns false and nothing is started.
						case AppUtils.ACTION_NEXT://go to next level
							startLevel(extras.getInt("nlevel")+1);
							break;
						default:
							break;
					}
				}
			}
		}
	}
    
    protected void onStart()
	{
		super.onStart();
		if(!dbOpen)
		{
			//Get a new instance of DbAdapter
			mDbHelper = new DbAdapter(this);
			//Open the database
			mDbHelper.open();
			// The pager queries the database below, so it must be open here.
			dbOpen = true;
		}
		//Set pager adapter
		ViewPager myPager = (ViewPager) findViewById(R.id.levelpager);
		PagerAdapter pa = new MyPagerAdapter();
		myPager.setAdapter(pa);
		// The adapter is rebuilt on every start, so level lock and star states reflect scores
		// saved while a level was played.
		myPager.setCurrentItem(500);
	}
    
    //OnDestroy 
  	protected void onDestroy()
  	{
  		super.onDestroy();
  		if (dbOpen)
  		{
  			//Close the database
  			mDbHelper.close();
  			dbOpen = false;
  		}
  	}
  	
  	//OnResume 
	protected void onResume()
	{
		super.onResume();
		stopMusic = true;
		if(reproduceMusicOnResume)
			appUtils.playBackgroundMusic(this);
		else
			reproduceMusicOnResume = true;
	}
	
	//OnPause 
	protected void onPause()
	{
		super.onPause();
		// Music stops on pause unless Back cleared the flag. startLevel sets it to true so music
		// stops when a level starts.
		if(stopMusic)
			appUtils.stopMusic();
		else
			stopMusic = true;
	}
    
    private class MyPagerAdapter extends PagerAdapter
    {
		@Override
		public int getCount()
		{
			return menuCount;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) 
		{
			int menu_type = 0;
			
			//Hack needed to avoid errors when swiping the pager
			if(position % getCount() != menuCount)
			{
				menu_type = position % getCount();
			}
			
			View view = null;
			LayoutInflater inflater = ((LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			switch(menu_type)
			{
				case 0: view = inflater.inflate(R.layout.level_menu_item, null);
					break;
			}
    		
			int levelCount = 0;
			//Hide all level buttons
			for(int i=1; i<13; i++)
			{
				String levelImageString = "level" + Integer.toString(i);
				int resID_level_image = getResources().getIdentifier(levelImageString,"id",getPackageName());
				LinearLayout layout_level;
				layout_level = (LinearLayout) view.findViewById(resID_level_image);
				layout_level.setVisibility(View.INVISIBLE);
			}
			//Obtain a cursor of all levels of world
			Cursor cursor_levels = mDbHelper.getCursorAllLevelsOfWorld(world);
			//Start manging the cursor
			startManagingCursor(cursor_levels);
			while(cursor_levels.moveToNext())
			{	
				// Levels are laid out in cursor order: the nth row fills the nth slot, whatever
				// its stored level number.
				levelCount++;
				int num_stars;
				//Get db data
				int score = cursor_levels.getInt(cursor_levels.getColumnIndexOrThrow("score"));
				num_stars = appUtils.getStarsOfScore(score);
				int unlock = cursor_levels.getInt(cursor_levels.getColumnIndexOrThrow("unlock"));
				//Make level button visible
				String levelImageString = "level" + Integer.toString(levelCount);
				int resID_level_image = getResources().getIdentifier(levelImageString,"id",getPackageName());
				LinearLayout layout_level = (LinearLayout) view.findViewById(resID_level_image);
				layout_level.setVisibility(View.VISIBLE);
				//Set level image (locked or number)
				String levelStringImage = "level" + Integer.toString(levelCount) + "_image";
				int resID_image = getResources().getIdentifier(levelStringImage,"id",getPackageName());
				ImageView lock = (ImageView) view.findViewById(resID_image);
				// Locked levels (unlock 0) show the padlock and never show stars.
				if (unlock == 0){
					lock.setImageResource(R.drawable.candado);
				} else {
					String strResID = "drawable/number"+ Integer.toString(levelCount);
					int tmpResID = getResources().getIdentifier(strResID,null,getPackageName());
					Drawable myDrawable = getResources().getDrawable(tmpResID);
					lock.setImageDrawable(myDrawable);
					//Set stars visibility depending on score
					String levelStringStars = "level" + Integer.toString(levelCount) + "_stars";
					int resID_stars = getResources().getIdentifier(levelStringStars,"id",getPackageName());
					LinearLayout stars_image = (LinearLayout) view.findViewById(resID_stars);
					for(int x=0; x<stars_image.getChildCount(); x++)
					{
						// Shows the first num_stars ImageView children; children that are not
						// images are skipped but still count as positions.
						if(stars_image.getChildAt(x) instanceof ImageView && num_stars>x)
						{
							ImageView my_star_image = (ImageView) stars_image.getChildAt(x);
							my_star_image.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			((ViewPager) collection).addView(view, 0);
			return view;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public void finishUpdate(View container) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view==((View)object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View container) {
		}
    }
    
    //Function which starts a level
  	public void playLevel(View v)
  	{		
  		// The button's tag must hold the level number as a decimal string.
  		currentLevelNumber = Integer.parseInt(v.getTag().toString());
  		startLevel(currentLevelNumber);
  	}
    
    private boolean startLevel(int levelNumber)
    {
    	Cursor cursor;
		//Re-open database if its closed
        if (!dbOpen){
    		//Obtain a new instance of DbAdapter
        	mDbHelper = new DbAdapter(this);
    		//Open database
        	mDbHelper.open();
            dbOpen = true;
        }
		try
  		{
  			cursor = mDbHelper.getCursorLevelOfWorld(world,levelNumber);
  		}
  		catch(Exception e)
  		{
  			// A failed query means no level is started; false tells callers nothing happened.
  			return false;
  		}
        startManagingCursor(cursor);
        try
        {
  			currentLevelNumber = levelNumber;
  			currentLevelName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
  			int unlock = cursor.getInt(cursor.getColumnIndexOrThrow("unlock"));
  			//Only unlocked levels can be started
  			if(unlock != 1)
  			{
  				return false;
  			}
  		}
  		catch(Exception e)
  		{
  			//Possible problem retrieving the cursor handle it
  			return false;
  		}
		//The level is unlocked, stop music and start the level
		Intent intent = new Intent(getApplicationContext(), PlayLevel.class);
		intent.putExtra("GameMode", AppUtils.MODE_STORY);
		intent.putExtra("world", world);
		intent.putExtra("level", currentLevelName);
		intent.putExtra("nlevel", currentLevelNumber);
		intent.putExtra("Time", AppUtils.PLAY_TIME);
		// The ads flag received from the caller is passed through displayAds rather than forwarded
		// as is.
		intent.putExtra("ads",appUtils.displayAds(this, ads));
		intent.putExtra("GameItems",appUtils.getGameItems(this));
		// Ensures onPause stops the menu music even if a Back press had cleared the flag.
		stopMusic = true;
		startActivityForResult(intent, AppUtils.PLAY_LEVEL_REQUEST_CODE);
		//Return true because the level was started
		return true;
    }
  	
  	//OnKeyDown (to open optionsMenu with the Menu button of the phone and to stop the music)
  	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			stopMusic = false;
		}
		
		boolean test = false;
		
		//Menu button
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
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
}
