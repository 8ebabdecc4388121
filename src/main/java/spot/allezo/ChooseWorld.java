/*
 * Shows a horizontally paged menu of game worlds, one page per world row, each page showing the
 * world's image and either its star tally or a lock. onStart reads every world and its levels
 * through DbAdapter, sums stars per world, sends achievements based on how many worlds are
 * reached, and then builds the pager, restoring the page that onStop saved in shared preferences.
 * Arrow clicks move one page at a time through a slow scroller swapped into the ViewPager by
 * reflection. scrollLock blocks touches and further clicks until that scroll goes idle. The
 * stopMusic flag decides in onPause whether background music stops or keeps playing into the next
 * screen.
 */
package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import allezo.billing.InAppBillingAPI;

public class ChooseWorld extends Activity {

	private static final String TAG = "spot.ChooseWorld";

	/**
	 * Preference key for the pager's current page; onStop writes it and onStart reads it back.
	 */
	private static final String CURRENT_PAGER_PAGE = "CURRENT_PAGER_PAGE";

	private AppUtils appUtils;
    /**
     * The field shares its type's name: in new InAppBillingAPI(this) the name resolves to the
     * type, while in InAppBillingAPI.onDestroy() and the other calls it resolves to this field.
     */
    private InAppBillingAPI InAppBillingAPI;
    
    List<World> worldsList;
    ImageView arrowLeft, arrowRight;
    
    private DbAdapter mDbHelper;
	/**
	 * menuCount is the number of world rows and also the pager's page count. reachedWorlds counts
	 * the worlds whose isReached() is true and is recounted from zero on each onStart.
	 */
	private int menuCount, reachedWorlds;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * When true, the next onPause stops the music. It is set false just before opening ChooseLevel
	 * and on Back, so the music keeps playing across that switch; onPause then sets it back to
	 * true.
	 */
	boolean stopMusic;

	/**
	 * True from an arrow click until that scroll goes idle; futurePage holds the page the scroll
	 * is heading to.
	 */
	private boolean scrollLock = false;
    private int scrollDuration = AppUtils.PAGER_SCROLL_DURATION;
    private int futurePage;
    ViewPager myPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.choose_world);

		appUtils = AppUtils.getInstance();
       	arrowLeft = (ImageView)findViewById(R.id.ArrowLeft);
       	arrowRight =  (ImageView)findViewById(R.id.ArrowRight);
       	
        settings = getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();
        
        // One billing helper per activity instance, released in onDestroy and handed to the
        // settings dialog.
        InAppBillingAPI = new InAppBillingAPI(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		InAppBillingAPI.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The database is opened here and closed in onStop, so the world list is rebuilt each time
		// the activity becomes visible and picks up scores and unlocks written by other screens.
		mDbHelper = new DbAdapter(this);
        mDbHelper.open();
         
        reachedWorlds = 0;
        worldsList = new ArrayList<World>(); 
        Cursor worldsCursor = mDbHelper.getCursorAllWorlds();
        startManagingCursor(worldsCursor);
        menuCount = worldsCursor.getCount();

    	while(worldsCursor.moveToNext()){
    		String worldName = worldsCursor.getString(
	        		worldsCursor.getColumnIndexOrThrow(DbAdapter.KEY_NAME));
	        boolean unlock = false;
        	// unlock and ads are stored as integers, and only the value 1 counts as true.
        	if(worldsCursor.getInt(worldsCursor.getColumnIndexOrThrow(DbAdapter.KEY_UNLOCK)) == 1){
        		unlock = true;
        	}
        	boolean ads = false;
        	if(worldsCursor.getInt(worldsCursor.getColumnIndexOrThrow(DbAdapter.KEY_ADS)) == 1){
        		ads = true;
        	}
        	
        	int starsReached = 0, starsTotal = 0;
        	Cursor levelsCursor = mDbHelper.getCursorAllLevelsOfWorld(worldName);
        	startManagingCursor(levelsCursor);
        	
        	while(levelsCursor.moveToNext()){
        		int score = levelsCursor.getInt(levelsCursor.getColumnIndexOrThrow(DbAdapter.KEY_SCORE));
        		// Stars are summed over every level of the world. For example, a world with 12
        		// levels gets starsTotal 36, and starsReached is the sum of getStarsOfScore over
        		// those 12 scores.
        		starsReached += appUtils.getStarsOfScore(score);
        		// each level can give up to three stars
        		starsTotal += 3;
        	}
        	// The cursor is unmanaged before it is closed, so the activity never tries to requery
        	// a closed cursor on a later restart.
        	stopManagingCursor(levelsCursor);
        	levelsCursor.close();
        
        	World world = new World(worldName, unlock, ads, starsReached, starsTotal);
        	if(world.isReached()){
        		reachedWorlds++;
        	}
        	worldsList.add(world);
        }
        // Read once, so closed here rather than kept for Android to requery on every restart.
        stopManagingCursor(worldsCursor);
        worldsCursor.close();
        
        //process worlds achievements
        if(reachedWorlds > 0){
			// The nested checks send one achievement per threshold: one reached world sends the
			// first, two send the first two, and three or more send all three.
			appUtils.sendAchievement(this, "allezo.spot.stars.36");
			if(reachedWorlds > 1){
				appUtils.sendAchievement(this, "allezo.spot.stars.72");
				if(reachedWorlds > 2)
					appUtils.sendAchievement(this, "allezo.spot.stars.108");
			}
		}
        
        myPager = (ViewPager) findViewById(R.id.worldpager);
        MyPagerAdapter adapter = new MyPagerAdapter();
        myPager.setAdapter(adapter);
        // Defaults to page 0 when nothing is saved. The arrows are drawn directly here because the
        // page-change listener is attached only afterwards and so does not fire for this call.
        int currentPage = settings.getInt(CURRENT_PAGER_PAGE, 0);
        myPager.setCurrentItem(currentPage);
        redrawArrows(currentPage);
        
        // Returning true consumes every touch, so the pager gets the event only through the manual
        // onTouchEvent call, and swipes are ignored while an arrow scroll holds the lock.
        myPager.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!scrollLock)
					myPager.onTouchEvent(event);
				return true;
			}
        });
        
        myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageSelected(int arg0) {
				redrawArrows(arg0);
			}
        	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// An arrow scroll has finished. The plain Scroller is put back so later swipes
				// animate at normal speed, and then the pager jumps to futurePage without
				// animation and unlocks. If the reflection fails, the error is logged and the jump
				// and unlock still happen.
				if(scrollLock && 
					state == ViewPager.SCROLL_STATE_IDLE){
					try {
						//set default scroll time
						Scroller defaultScroller = new Scroller(myPager.getContext());
						Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				        mScroller.setAccessible(true);
				        mScroller.set(myPager, defaultScroller);
					} catch (Exception e){
						Log.e(TAG, "Exception default scroller " + e.getMessage());
					}
					myPager.setCurrentItem(futurePage, false);
					scrollLock = false;
				}
			}
        });
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mDbHelper.close();
		
		//save current page
		editor.putInt(CURRENT_PAGER_PAGE, myPager.getCurrentItem());
		// onStart restores the page saved here the next time the activity becomes visible.
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-arms the flag, so leaving by any path other than a world click or Back
		// stops the music.
		stopMusic = true;
		appUtils.playBackgroundMusic(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// After a world click or Back the music keeps playing, and the flag is reset for the
		// following pause.
		if(stopMusic){
			appUtils.stopMusic();
		} else {
			stopMusic = true;
		}
	}
	
	/**
	 * Builds each world's page view on demand from worldsList, which holds worlds in the order the
	 * database cursor returned them.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return menuCount;
		}

		@Override
		public Object instantiateItem(View collection, final int position) {

			final World choosedWorld = worldsList.get(position);
			
			LayoutInflater inflater = 
				(LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View worldsMenuView = inflater.inflate(R.layout.world_menu_item, null);
            
            ImageView img = (ImageView)worldsMenuView.findViewById(R.id.menuWorldImage);
            // The image is picked by page position, not by world name: position 0 uses drawable
            // world_1, position 1 uses world_2, and so on. A matching drawable must exist for
            // every page.
            String uri = "drawable/world_"+(position+1);
            int imageResource = getResources().getIdentifier(uri, null, getPackageName());
            Drawable imageD = getResources().getDrawable(imageResource);
            img.setImageDrawable(imageD);
            
            TextView textStars = (TextView)worldsMenuView.findViewById(R.id.worldStarsText);
            Typeface font = appUtils.getSpotFont(ChooseWorld.this);
            textStars.setTypeface(font);
            
            ImageView imageStars = (ImageView)worldsMenuView.findViewById(R.id.worldStarsImage);
            ImageView imageLock = (ImageView)worldsMenuView.findViewById(R.id.worldlock);
            // A locked world shows only the lock image. An unlocked one shows its tally as
            // reached/total, for example "21/36".
            if(!choosedWorld.isUnlock()){
           		textStars.setVisibility(View.GONE);
            	imageStars.setVisibility(View.GONE);
            	imageLock.setVisibility(View.VISIBLE);
            	imageLock.setImageResource(R.drawable.candado);
            } else {
            	textStars.setVisibility(View.VISIBLE);
            	imageStars.setVisibility(View.VISIBLE);
            	imageLock.setVisibility(View.GONE);
            	textStars.setText(Integer.toString(choosedWorld.getStarsReached())
            			.concat("/").concat(Integer.toString(choosedWorld.getStarsTotal())));
            	imageStars.setImageResource(R.drawable.star);
            }
            
            img.setOnClickListener(new View.OnClickListener(){
            	
            	@Override
            	public void onClick(View v) {
            		// An unlocked world opens ChooseLevel with its name and ads flag, with
            		// stopMusic cleared first so the music carries on. A locked world goes to the
            		// purchase flow instead.
            		if(choosedWorld.isUnlock()){
            			Intent i = new Intent(getApplicationContext(), ChooseLevel.class);
						i.putExtra("world", choosedWorld.getName());
						i.putExtra("ads", choosedWorld.isAds());
						stopMusic = false;
						startActivity(i);
            		} else {
            			unlockWorld(choosedWorld);
            		}
				}
				
			});
            
			((ViewPager) collection).addView(worldsMenuView,0);
			return worldsMenuView;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the page view itself, so identity comparison is enough.
			return arg0==((View)arg1);
		}
		
		@Override
		public void finishUpdate(View arg0) {}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
	
		@Override
		public void startUpdate(View arg0) {}
	
		@Override
		public Parcelable saveState() {
			// The adapter saves no state; the current page is kept in shared preferences instead.
			return null;
		}
	}
	
	public void unlockWorld(World world){
		// Only the world named "jungle" can be bought; clicking any other locked world does
		// nothing. The purchase also needs a network connection, and without one the user sees a
		// toast instead.
		if(world.getName().equals("jungle")){
			if(!appUtils.isUserConnected(this)){
				appUtils.showCustomToast(this, getString(R.string.network_required), -1);
			} else {
				InAppBillingAPI.requestPurchase("jungle");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press, not a key repeat, keeps the music playing. Menu opens the settings
		// dialog and consumes the key, and every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
		    	stopMusic = false;
			}
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDialog(AppUtils.DIALOG_SETTINGS);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
	
		return res;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
        	// The dialog is built once per id through AppUtils with the billing helper;
        	// onPrepareDialog refreshes it before each showing.
        	case AppUtils.DIALOG_SETTINGS:
        		dialog = appUtils.createSettingsDialog(this, this.InAppBillingAPI);
           	 	break;
        	default:
        		break;
		}
		return dialog;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case AppUtils.DIALOG_SETTINGS:
        	appUtils.prepareSettingsDialog(this, dialog);
            break;
        default:
            break;
        }
    }
	
	/**
	 * Both arrows share onClickArrow, which differs only in direction.
	 */
	public void onClickArrowLeft(View v){
		onClickArrow(false);
	}
	
	public void onClickArrowRight(View v){
		onClickArrow(true);
	}
	
	/**
	 * next set moves one page right, and unset one page left. A target outside 0..menuCount-1
	 * (e.g. left from page 0 gives -1) releases the lock at once, as does any exception, so the
	 * arrows never stay dead.
	 */
	private void onClickArrow(boolean next) {
		// While the lock is held, clicks are ignored, so rapid taps never queue more than one page
		// move.
		if(!scrollLock){
			scrollLock = true;
			
			try {
				if(next)
					futurePage = myPager.getCurrentItem() + 1;
				else 
					futurePage = myPager.getCurrentItem() - 1;
				
				if (futurePage < 0 || futurePage >= menuCount)
					scrollLock = false;
				else {
					// swap in a fixed-speed scroller so the page change animates slowly
					Interpolator sInterpolator = new AccelerateInterpolator();
					Field mScroller;
	                // ViewPager's private mScroller is replaced through reflection.
	                // onPageScrollStateChanged restores a plain Scroller once the pager is idle.
	                mScroller = ViewPager.class.getDeclaredField("mScroller");
	                mScroller.setAccessible(true);
	                FixedSpeedScroller scroller = 
	                	new FixedSpeedScroller(myPager.getContext(), sInterpolator, scrollDuration);
	                mScroller.set(myPager, scroller);
					
					myPager.setCurrentItem(futurePage, true);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				scrollLock = false;
			}
		}
	}
	
	/**
	 * INVISIBLE keeps each arrow's layout space, so the pager does not shift as the arrows appear
	 * and disappear.
	 */
	private void redrawArrows(int page){
		if(page == 0){
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		}else if(page == menuCount - 1){
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		} else {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		}	
	}
}
