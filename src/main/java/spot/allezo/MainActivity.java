/*
 * Runs the game's start screen. onCreate runs the beta check, reseeds the database when AppUtils
 * reports a new version, loads achievements and fills a ViewPager with one page per MENU_IMAGES
 * entry; tapping a page's image goes to onClickMenu, and results come back through
 * onActivityResult. An arrow click sets scrollLock and puts a FixedSpeedScroller into the pager's
 * private mScroller field. Once the pager goes idle, the page-change listener puts a plain
 * Scroller back and clears the lock, and touches are dropped until then. stopMusic is set in
 * onResume and read in onPause to decide whether a pause stops the music.
 */
package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ShopScreenActivity;

import java.lang.reflect.Field;

/**
 * The start: checks the beta period, seeds the database on a new version, loads the
 * achievements and pages through the main menu, one MENU_* entry per page.
 */
public class MainActivity extends Activity {

	private static final String TAG = "spot.MainActivity";

	/**
	 * The menu pages' art, in MENU_* order.
	 */
	private static final int[] MENU_IMAGES = { R.drawable.menu_button_play, R.drawable.menu_button_arcade,
			R.drawable.menu_button_help, R.drawable.menu_button_highscores, R.drawable.menu_button_market,
			R.drawable.menu_button_aboutus, R.drawable.menu_button_exit };

	/**
	 * The shared AppUtils instance, fetched at the top of onCreate before any other use.
	 */
	private AppUtils appUtils;
	ImageView arrowLeft, arrowRight;
	/**
	 * Always MENU_IMAGES.length, which is 7, so pages run 0 to 6. The adapter count, the arrow
	 * bounds and redrawArrows all use it, and onClickMenu reads each position as one of the
	 * AppUtils.MENU_* values.
	 */
	private int menuCount = MENU_IMAGES.length;
	/**
	 * When true, onPause stops the background music; onClickMenu clears it just before starting
	 * Play, Help or About us.
	 */
	boolean stopMusic;

	/**
	 * True from an arrow click until the resulting scroll settles; while set, further arrow clicks
	 * and every touch on the pager do nothing.
	 */
	private boolean scrollLock = false;
	/**
	 * Handed to each FixedSpeedScroller, so an arrow scroll always takes this long whatever its
	 * distance.
	 */
	private int scrollDuration = AppUtils.PAGER_SCROLL_DURATION;
	/**
	 * Target of the arrow scroll in progress, set again without animation when the scroll ends.
	 */
	private int futurePage;
	ViewPager myPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which Android enforces by
		// throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		appUtils = AppUtils.getInstance();
		BetaUtils.getInstance().checkBetaVersion(this);
		// Seeding runs only when checkUpdate is true. Recording the version right after makes a
		// later start skip it and keep saved scores.
		if (appUtils.checkUpdate(this)) {
			DbAdapter db = new DbAdapter(this);
			db.open();
			// populateDb closes the adapter when done.
			SpotWorlds.getInstance().populateDb(db);
			appUtils.setDbStoredVersionToCurrent(this);
		}
		// Runs on every start, after any reseed.
		appUtils.loadAchievements(this);

		arrowLeft = (ImageView) findViewById(R.id.ArrowLeft);
		arrowRight = (ImageView) findViewById(R.id.ArrowRight);
		myPager = (ViewPager) findViewById(R.id.menuPager);
		myPager.setAdapter(new MyPagerAdapter());
		// The page listener is attached only further down, so the arrows for page 0 are drawn here
		// directly.
		myPager.setCurrentItem(0);
		redrawArrows(0);

		myPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed and forwarded only while unlocked, so a swipe cannot
				// fight an arrow scroll.
				if (!scrollLock)
					myPager.onTouchEvent(event);
				return true;
			}
		});

		myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				redrawArrows(page);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Runs when an arrow scroll settles. It puts a plain Scroller back so swipes get
				// normal timing, then jumps to futurePage so the pager ends exactly on the target,
				// and only then unlocks.
				if (scrollLock && state == ViewPager.SCROLL_STATE_IDLE) {
					try {
						Field mScroller = ViewPager.class.getDeclaredField("mScroller");
						mScroller.setAccessible(true);
						mScroller.set(myPager, new Scroller(myPager.getContext()));
					} catch (Exception e) {
						// A failed swap is only logged; the jump and unlock below still run.
						Log.e(TAG, "Exception default scroller " + e.getMessage());
					}
					myPager.setCurrentItem(futurePage, false);
					scrollLock = false;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before opening another menu screen, so the music keeps playing across that
		// switch; any other pause, leaving the app included, stops it.
		stopMusic = true;
		appUtils.playBackgroundMusic(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The else branch sets the flag again at once, so clearing it covers exactly one pause.
		if (stopMusic) {
			appUtils.stopMusic();
		} else {
			stopMusic = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An arcade game returning ACTION_RETRY starts a new arcade game whatever the result code.
		// A shop result counts only with RESULT_OK. Results without data are skipped.
		if (requestCode == AppUtils.PLAY_LEVEL_REQUEST_CODE && data != null
				&& data.getIntExtra(AppUtils.LEVEL_ACTION, AppUtils.ACTION_NONE) == AppUtils.ACTION_RETRY) {
			playArcade();
		} else if (requestCode == AppUtils.REQUEST_SCORELOOP_SHOP && resultCode == RESULT_OK && data != null) {
			appUtils.unlockGameItem(this, data.getStringExtra(ShopScreenActivity.GAME_ITEM_ID));
		}
	}

	/**
	 * Play, Help and About us clear stopMusic so the music carries into them. Highscores and shop
	 * leave it set, so the music stops while they show. Exit only finishes this activity.
	 */
	private void onClickMenu(int position) {
		switch (position) {
		case AppUtils.MENU_PLAY:
			stopMusic = false;
			startActivity(new Intent(getApplicationContext(), ChooseWorld.class));
			break;
		case AppUtils.MENU_ARCADE:
			playArcade();
			break;
		case AppUtils.MENU_HELP:
			stopMusic = false;
			startActivity(new Intent(getApplicationContext(), Help.class));
			break;
		case AppUtils.MENU_HIGHSCORES:
			startActivityForResult(new Intent(getApplicationContext(), LeaderboardsScreenActivity.class),
					AppUtils.REQUEST_SCORELOOP_HIGHSCORES);
			break;
		case AppUtils.MENU_SHOP:
			startActivityForResult(new Intent(getApplicationContext(), ShopScreenActivity.class),
					AppUtils.REQUEST_SCORELOOP_SHOP);
			break;
		case AppUtils.MENU_ABOUTUS:
			stopMusic = false;
			startActivity(new Intent(getApplicationContext(), AboutUs.class));
			break;
		case AppUtils.MENU_EXIT:
			finish();
			break;
		}
	}

	/**
	 * Arcade always gets AppUtils.PLAY_TIME plus the ads flag and owned items from AppUtils; it is
	 * started for a result so a retry can be seen.
	 */
	private void playArcade() {
		Intent intent = new Intent(getApplicationContext(), PlayLevel.class);
		intent.putExtra(AppUtils.GAME_MODE, AppUtils.MODE_ARCADE);
		intent.putExtra(AppUtils.TIME, AppUtils.PLAY_TIME);
		intent.putExtra(AppUtils.ADS, appUtils.displayAds(this, true));
		intent.putExtra(AppUtils.GAME_ITEMS, appUtils.getGameItems(this));
		startActivityForResult(intent, AppUtils.PLAY_LEVEL_REQUEST_CODE);
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return menuCount;
		}

		@Override
		public Object instantiateItem(View collection, final int position) {
			LayoutInflater inflater =
				(LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuView = inflater.inflate(R.layout.menu_item, null);
			ImageView img = (ImageView) menuView.findViewById(R.id.menuImage);
			// Each listener captures its own position, so a page always opens its own menu entry.
			img.setImageResource(MENU_IMAGES[position]);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(position);
				}
			});
			((ViewPager) collection).addView(menuView, 0);
			return menuView;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		/**
		 * instantiateItem returns the page view itself, so identity is the whole check.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public void startUpdate(View arg0) {}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// showDialog builds the dialog through onCreateDialog on first use and runs
		// onPrepareDialog before each show.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDialog(AppUtils.DIALOG_SETTINGS);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == AppUtils.DIALOG_SETTINGS) {
			return appUtils.createSettingsDialog(this, null);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == AppUtils.DIALOG_SETTINGS) {
			appUtils.prepareSettingsDialog(this, dialog);
		}
	}

	/**
	 * Public with a View parameter, the form Android's android:onClick calls; the view itself is
	 * not used.
	 */
	public void onClickArrowLeft(View v) {
		onClickArrow(false);
	}

	public void onClickArrowRight(View v) {
		onClickArrow(true);
	}

	/**
	 * Example: on page 0 a left click gives futurePage -1 and on page 6 a right click gives 7,
	 * which equals menuCount. Both are out of range, so the lock is released and nothing moves.
	 * Otherwise the scroller is swapped and an animated scroll starts, and the lock stays set
	 * until the idle state. Any reflection failure is logged and unlocks.
	 */
	private void onClickArrow(boolean next) {
		if (!scrollLock) {
			// The lock is taken before anything else, so a second click during setup is ignored
			// too.
			scrollLock = true;
			try {
				futurePage = myPager.getCurrentItem() + (next ? 1 : -1);
				if (futurePage < 0 || futurePage >= menuCount) {
					scrollLock = false;
				} else {
					Interpolator sInterpolator = new AccelerateInterpolator();
					Field mScroller = ViewPager.class.getDeclaredField("mScroller");
					mScroller.setAccessible(true);
					mScroller.set(myPager, new FixedSpeedScroller(myPager.getContext(), sInterpolator, scrollDuration));
					myPager.setCurrentItem(futurePage, true);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				scrollLock = false;
			}
		}
	}

	private void redrawArrows(int page) {
		// INVISIBLE rather than GONE keeps each arrow's space in the layout.
		arrowLeft.setVisibility(page == 0 ? View.INVISIBLE : View.VISIBLE);
		arrowRight.setVisibility(page == menuCount - 1 ? View.INVISIBLE : View.VISIBLE);
	}
}
