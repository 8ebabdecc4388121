/*
 * Shows three help pages in a full-screen ViewPager with left and right arrow buttons. An arrow
 * tap replaces the pager's private mScroller field, through reflection, with a FixedSpeedScroller
 * and sets scrollLock, which blocks swipes and further taps. When that scroll goes idle, the page
 * listener puts back a default Scroller and releases the lock. The right arrow on the last page
 * leaves the activity. The stopMusic flag, shared by onResume, onPause, onKeyDown and the arrows,
 * keeps the background music playing when the user leaves by back or by the exit arrow, while
 * other pauses stop it.
 */
package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Activity for showing the help menu
 *
 */
public class Help extends Activity {
	//animation variables
    private static final String TAG = "spot.Help";
    /**
     * Set by onClickArrow before an animated scroll and cleared only when that scroll reaches
     * idle, when the target is out of range, or when an exception occurs.
     */
    private boolean scrollLock = false; // lock page while scrolling
	/**
	 * Target of the arrow-driven scroll; once scrolling stops it is selected again without
	 * animation.
	 */
	private int futurePage; // next page in scrolling
	private int scrollDuration = AppUtils.PAGER_SCROLL_DURATION; // scroll speed
	
	private AppUtils appUtils;
	/**
	 * When true, onPause stops the music; onResume sets it, and the back key and exit arrow clear
	 * it for a single pause.
	 */
	boolean stopMusic;
	private int menuCount;
	
	//the pager and its navigation arrows
	ViewPager myPager;
	ImageView arrowLeft;
	ImageView arrowRight;
	
	/**
	 * Inflates one layout for each of positions 0 to 2, the range menuCount 3 allows, and adds it
	 * to the pager; the view itself is the key object, so isViewFromObject can compare identity
	 * and destroyItem removes that same view.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return menuCount; 
		}

		@Override
		public Object instantiateItem(View collection, int position)
		{
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = null;
			switch (position) {
			case 0:
				view = inflater.inflate(R.layout.help_menu_item_1, null);	
				break;
			case 1:
				view = inflater.inflate(R.layout.help_menu_item_2, null);
				break;
			case 2:
				view = inflater.inflate(R.layout.help_menu_item_3, null);
				break;
			}

			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View collection)
		{
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View collection)
		{
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appUtils = AppUtils.getInstance();
		setContentView(R.layout.help);	
		// Must be set before setAdapter, since getCount reads it.
		menuCount = 3;

		arrowLeft = (ImageView) findViewById(R.id.ArrowLeft);
		arrowRight = (ImageView) findViewById(R.id.ArrowRight);

		myPager = (ViewPager) findViewById(R.id.helppager);
		final MyPagerAdapter adapter = new MyPagerAdapter();
		myPager.setAdapter(adapter);
		int curPage = 0;
		myPager.setCurrentItem(curPage);	
		redrawArrows(curPage);
		// Always returns true, so the pager never handles touches on its own; events reach it only
		// when no arrow scroll is running, so swipes cannot fight the fixed-speed scroll.
		myPager.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(!scrollLock)
					myPager.onTouchEvent(event);
	            return true;
	        }
	    });
		
		myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				// Acts only after arrow scrolls: on idle it restores a plain Scroller so later
				// swipes use normal speed, then snaps to futurePage and releases the lock; a
				// reflection failure is logged and the lock is still released.
				if (scrollLock) {
					if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
						try {
							Scroller defaultScroller = new Scroller(myPager.getContext());
							Field scroller;
							scroller = ViewPager.class.getDeclaredField("mScroller");
							scroller.setAccessible(true);
							scroller.set(myPager, defaultScroller);
						} catch (Exception e) {
							Log.e(TAG, "Exception default scroller " + e.getMessage());
						}

						myPager.setCurrentItem(futurePage, false);
						scrollLock = false;
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int arg0)
			{
				// The arrows follow whichever page becomes selected, by swipe or by arrow.
				redrawArrows(arg0);
			}

		});
	}

	/*
	 * Override onResume and plays the background music
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Reset on each resume, so any later pause stops the music unless back or the exit arrow
		// clears the flag first.
		stopMusic=true;
		appUtils.playBackgroundMusic(this);
	}
	
	/*
	 * Override onPause and stops the music unless it should keep playing
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override 
	protected void onPause() {
		super.onPause();
		// A cleared flag skips stopping once and is reset, so the next pause behaves normally
		// again.
		if(stopMusic) {
	    	appUtils.stopMusic();
	    }
	    else {
	    	stopMusic=true;
	    }
	}
	
	/*
	 * Override onKeyDown: the back key keeps the music playing, the menu key
	 * shows the settings dialog
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first press; the key still goes on to super for
		// its usual handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
			stopMusic=false;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {			
		        // Returning true consumes the menu key; onCreateDialog builds the dialog and
		        // onPrepareDialog refreshes it each time it is shown.
		        showDialog(AppUtils.DIALOG_SETTINGS);
		        return true;

		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case AppUtils.DIALOG_SETTINGS:
			dialog = appUtils.createSettingsDialog(this, null);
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
		}
	}
	
	public void onClickArrowLeft(View view) {
		onClickArrow(false);
	}
    
    public void onClickArrowRight(View view){
		onClickArrow(true);
	}
    
    /**
     * With menuCount 3: on page 1 the right arrow gives futurePage 2 and an animated scroll; on
     * page 2 it gives 3, which equals menuCount, so the activity finishes with the music kept; on
     * page 0 the left arrow gives -1, out of range, and the lock is released at once.
     */
    private void onClickArrow(boolean next) {
		if (!scrollLock) {
			scrollLock = true;
			try {
				if (next) futurePage = myPager.getCurrentItem() + 1;
				else futurePage = myPager.getCurrentItem() - 1;
				if (futurePage >= 0 && futurePage <= menuCount) {
					if (futurePage == menuCount){
						stopMusic = false;
						finish();
					}
					Interpolator sInterpolator = new AccelerateInterpolator();
					Field mScroller;
					// The pager's private mScroller is replaced by reflection with a
					// FixedSpeedScroller built with scrollDuration, so the animated setCurrentItem
					// below uses it.
					mScroller = ViewPager.class.getDeclaredField("mScroller");
					mScroller.setAccessible(true);

					FixedSpeedScroller scroller = new FixedSpeedScroller(myPager.getContext(), sInterpolator, scrollDuration);
					mScroller.set(myPager, scroller);

					myPager.setCurrentItem(futurePage, true);
				} else {
					scrollLock = false;
				}

			} catch (Exception e) {
				// Any failure, such as the field not being found, is logged and the lock is
				// released so the arrows keep working.
				Log.e(TAG, "Exception: " + e.getMessage());
				scrollLock = false;
			}
		}
    }
    
    /**
     * Page 0 hides the left arrow; the last page (menuCount - 1, here 2) gives the right arrow the
     * exit image at alpha 230, since pressing right there finishes the activity; middle pages show
     * both arrows with the right one at alpha 255.
     */
    private void redrawArrows(int curPage) {
		if (curPage == 0) {
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setImageResource(R.drawable.arrow_right_button);
			arrowRight.setAlpha(255);
			arrowRight.setVisibility(View.VISIBLE);
		}else if (curPage == (menuCount - 1)) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setImageResource(R.drawable.menu_button_exit);
			arrowRight.setAlpha(230);
			arrowRight.setVisibility(View.VISIBLE);
		}else {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setImageResource(R.drawable.arrow_right_button);
			arrowRight.setAlpha(255);
			arrowRight.setVisibility(View.VISIBLE);
		}
	}

}
