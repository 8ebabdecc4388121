/*
 * Runs one game session in which the player taps marked spots on a picture or on its mirrored copy
 * while a time bar counts down. onCreate sizes the views, loads a shuffled list of pantallas from
 * DbAdapter and starts the first one. A java.util.Timer posts Timer_Tick_ProgressBar to the UI
 * thread every periodProgressBar ms, and taps, hints, hourglasses and the ice spell all act on the
 * shared progressBarValue, score and hint counters. Marking every Error calls finishPantalla,
 * which schedules the next pantalla; an empty list or an empty bar calls finishGame, which shows
 * the score dialog, submits the score and records progress. The playingPantalla, paused, freeze
 * and focused flags together decide whether the clock may run, and an editor section at the end
 * joins recorded errors with semicolons and saves them through updatePantalla.
 */
package spot.allezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import allezo.billing.InAppBillingAPI;

public class PlayLevel extends Activity implements OnGestureListener, OnScoreSubmitObserver {

	private final static String TAG = "spot.PlayLevel";
	private static final int DIALOG_SCORE_ID = 0;
	private static final int DIALOG_POSTSCORE_ID = 1;
	private static final int DIALOG_PAUSE_ID = 2;
	private static final int TWITTER_TARGET = 0;
	private static final int FACEBOOK_TARGET = 1;
	private final int FACEBOOK_AUTH_REQUEST_CODE = 5555;
	/**
	 * Number of Error slots in a pantalla's array, and the exact count the editor requires before
	 * it saves.
	 */
	public static final int nErrores = 5;
	private GestureDetector gestureScanner;
	/**
	 * Ids of the pantallas still to play, shuffled once in onCreate; finishPantalla removes each
	 * completed id and always takes index 0 next.
	 */
	private List<Integer> listaPantallas;
	private ProgressBar progressBar;
	/**
	 * These three bars are read for their progress drawables, which setProgressBarColor swaps onto
	 * progressBar; the blue one also receives the progress value while the clock is frozen.
	 */
	private ProgressBar progressBarYellow;
	private ProgressBar progressBarRed;
	private ProgressBar progressBarBlue;
	private Drawable greenDrawable;
	private Drawable yellowDrawable;
	private Drawable redDrawable;
	private Drawable blueDrawable;
	TextView scoreToolbarText;
	ImageView image;
	ImageView mirror;
	LinearLayout adsLayout;
	RelativeLayout toolbar;
	RelativeLayout gameLayout;
	String level;
	int gameMode;
	int time;
	int nLevel;
	private AppUtils appUtils;
	private String gameItemsString;
	/**
	 * Hint counts by tier. Every game starts with two bronze, drawGameItems turns purchased items
	 * into extra or upgraded hints, and arcade milestones add more; glassUsed counts hints spent
	 * and feeds the no-hints achievement.
	 */
	private int glassBronze;
	private int glassSilver;
	private int glassGold;
	private int glassUsed;
	/**
	 * Error areas of the current pantalla, already scaled by xFactor and yFactor into the
	 * displayed picture's dp space.
	 */
	Error[] pantallaErrors;
	private int duracionProgressBar;
	private int periodProgressBar;
	private Timer timerProgressBar;
	/**
	 * Remaining ticks of the clock, one tick per periodProgressBar ms, so the full bar is
	 * time*1000/periodProgressBar and 0 means time is up.
	 */
	private int progressBarValue;
	private int currentPantalla;
	/**
	 * paused follows the pause dialog, playingPantalla is false between pantallas and after the
	 * game, freeze covers the ice spell, focused follows onResume and onPause, and isCounting
	 * tells whether a Timer exists; startTimer checks every one of them.
	 */
	private boolean paused;
	private boolean playingPantalla;
	private boolean isCounting;
	private boolean freeze;
	private int score;
	private boolean success;
	private boolean focused;
	private float accuracy;
	private int circlePreferDimension;
	private int circleMinDimension;
	/**
	 * Ratio of the displayed picture to the 320 by 225 dp reference, set by
	 * getScaledImageDimensions and applied to every Error.
	 */
	private float xFactor;
	private float yFactor;
	Typeface font;
	private boolean dbOpen;
	private boolean ads;
	private boolean actionLevelSelected;
	/**
	 * True while no finishGame is pending; it is cleared until the score dialog has been shown, so
	 * a second call, for example from a late tick, is ignored.
	 */
	private boolean finishGameLock;
	private int pantallasPlayed;
	private int socialNetworkTarget;
	String world;
	/**
	 * Editor state: currentError is the error being built as "x,y" points joined by "&",
	 * currentErrors holds the finished ones and currentCircles the pairs of circle views drawn for
	 * the current one.
	 */
	private String currentError;
	private List<String> currentErrors;
	private List<ImageView[]> currentCircles;
	private boolean concatModeEnabled;
	private DbAdapter mDbHelper;
	
	/**
	 * Runs on the UI thread once per tick. At value 1 it shows 1, drops to 0 and ends the game in
	 * the same tick; a value already at 0, for example after a fail penalty, shows 0 and ends it
	 * on the next tick. finishGame(false) is guarded by finishGameLock, so repeated calls are
	 * ignored.
	 */
	private Runnable Timer_Tick_ProgressBar = new Runnable() {
		public void run() {
			
			if(progressBarValue > -1)
			{
				progressBar.setProgress(progressBarValue);
				progressBarValue--;
			}	
			setProgressBarColor();
			
			if(progressBarValue < 0 || progressBarValue == 0) {
				stopTimer();
				progressBarValue = 0;
				finishGame(false);
			}
			
		}
	};

	/**
	 * Everything is built only when the launching Intent has extras: GameMode and Time drive play,
	 * ads decides whether the banner is shown and GameItems lists purchased items; story mode also
	 * reads world, level and nlevel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appUtils = AppUtils.getInstance();
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			gameMode = extras.getInt("GameMode");
			time = extras.getInt("Time");
			ads = extras.getBoolean("ads");
			gameItemsString = extras.getString("GameItems");
			
			// Window features have to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.findit);
			font = appUtils.getSpotFont(this);
			gameLayout = (RelativeLayout) findViewById(R.id.layout_game);
			scoreToolbarText = (TextView) findViewById(R.id.scoreToolbarText);
			scoreToolbarText.setTypeface(font);
			hint1 = (ImageView) findViewById(R.id.hint1);
			hint2 = (ImageView) findViewById(R.id.hint2);
			hint3 = (ImageView) findViewById(R.id.hint3);
			image = (ImageView) findViewById(R.id.image);
			mirror = (ImageView) findViewById(R.id.image_mirror);
			adsLayout = (LinearLayout) findViewById(R.id.layout_ads);
			toolbar = (RelativeLayout) findViewById(R.id.toolbar);
			progressBar = (ProgressBar) findViewById(R.id.progressbar);
			progressBarYellow = (ProgressBar) findViewById(R.id.progressbar_fake_yellow);
			progressBarRed = (ProgressBar) findViewById(R.id.progressbar_fake_red);
			progressBarBlue = (ProgressBar) findViewById(R.id.progressbar_fake_blue);
			greenDrawable = progressBar.getProgressDrawable();
			yellowDrawable = progressBarYellow.getProgressDrawable();
			redDrawable = progressBarRed.getProgressDrawable();
			blueDrawable = progressBarBlue.getProgressDrawable();
			listaPantallas = new ArrayList<Integer>();
			isCounting = false;
			score = 0;
			success = false;
			paused = false;
			freeze = false;
			playingPantalla = true;
			finishGameLock = true;
			pantallasPlayed = 0;
			socialNetworkTarget = -1;
			// The editor tool starts with an empty error and nothing saved.
			currentError = "";
			currentErrors = new ArrayList<String>();
			currentCircles = new ArrayList<ImageView[]>();
			// These are read as integer strings from resources; accuracy is handed to every Error,
			// and the two circle sizes are in dp.
			accuracy = Integer.parseInt(getString(R.string.accuracy));
			circlePreferDimension = Integer.parseInt(getString(R.string.circlePreferDimension));
			circleMinDimension = Integer.parseInt(getString(R.string.circleMinDimension));
			// Two bronze hints are the base allowance before drawGameItems applies any items.
			glassBronze = 2;
			glassSilver = 0;
			glassGold = 0;
			glassUsed = 0;
			ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
			gestureScanner = new GestureDetector(this);
			
			// Returns picture width and height in px, then screen width; the picture and its
			// mirror get the same size, which onSingleTapUp relies on to map taps on either copy
			// to one coordinate space.
			int[] dimensions = getScaledImageDimensions();
			int newImageWidth = dimensions[0];
			int newImageHeight = dimensions[1];
			int screenWidth = dimensions[2];
			
			LayoutParams layoutParams = new LinearLayout.LayoutParams(newImageWidth, newImageHeight);
			image.setLayoutParams(layoutParams);
			mirror.setLayoutParams(layoutParams);
			LayoutParams layoutParamsForProgressBar = new LinearLayout.LayoutParams(newImageWidth, (int) appUtils.convertDpToPixel(10, getApplicationContext()));
			progressBar.setLayoutParams(layoutParamsForProgressBar);
			LayoutParams layoutParamsForToolbar = new LinearLayout.LayoutParams(Math.max((int) appUtils.convertDpToPixel(320, getApplicationContext()), newImageWidth), (int) appUtils.convertDpToPixel(Integer.parseInt(getString(R.string.toolbarHeight)), getApplicationContext()));
			toolbar.setLayoutParams(layoutParamsForToolbar);
			// The game layout is 100 dp wider than the screen, and -1 is the match-parent height.
			LayoutParams layoutParamsForGameLayout = new FrameLayout.LayoutParams((int) appUtils.convertDpToPixel(100, getApplicationContext()) + screenWidth, -1);
			gameLayout.setLayoutParams(layoutParamsForGameLayout);
			
			if(!ads) {
				adsLayout.setVisibility(View.GONE);
			} else {
				LayoutParams layoutParamsForAdsLayout = new LinearLayout.LayoutParams(newImageWidth, (int) appUtils.convertDpToPixel(50, getApplicationContext()));
				adsLayout.setLayoutParams(layoutParamsForAdsLayout);
				appUtils.loadAds(this);
			}
			
			// Opened before drawGameItems and the queries below; because dbOpen is now true,
			// onStart does not open a second adapter.
			mDbHelper = new DbAdapter(this);
			mDbHelper.open();
			dbOpen = true;
			
			drawGameItems();
		
			Cursor cursor = null;
			// Only story and arcade modes produce a cursor: story plays the pantallas of one
			// level, arcade every unlocked pantalla.
			switch(gameMode) {
				case AppUtils.MODE_STORY:
					world = extras.getString("world");
					level = extras.getString("level");
					nLevel = extras.getInt("nlevel");
					cursor = mDbHelper.getCursorPantallasOfNivel(level);
					break;
				case AppUtils.MODE_ARCADE:
					cursor = mDbHelper.getCursorAllUnlockedPantallas();
					break;
			}
			startManagingCursor(cursor);	
			while( cursor.moveToNext()) {
				int nPantalla = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
				listaPantallas.add(nPantalla);
			}
			// Shuffled once, so the play order is simply the list order; the query must return at
			// least one row for get(0) below.
			Collections.shuffle(listaPantallas);
			
			// Music
			appUtils.stopMusic();
			appUtils.playBackgroundGameMusic(this);

			currentPantalla = listaPantallas.get(0);
			initPantalla(currentPantalla);
			

		} else {
			Log.e(TAG, "No bundle extras!");
		}
	}

	/**
	 * Fits two stacked copies of the 320 by 225 dp picture, the toolbar, a 10 dp bar and the
	 * optional ad banner on screen. It starts at full screen width; if that is too tall, it first
	 * shrinks only the height, by up to 26 percent. Otherwise it sizes the height to fill the
	 * space and widens it by up to 26 percent, falling back to the reference size when even that
	 * is wider than the screen. It returns px width, px height, screen width and screen height,
	 * and sets xFactor and yFactor as a side effect.
	 */
	private int[] getScaledImageDimensions() {
		
		int[] dimensions = new int[4];
		float newImageWidth;
		float newImageHeight;
		float originalImageWidthDp = 320;
		float originalImageHeightDp = 225;
		float toolbarHeight = Integer.parseInt(getString(R.string.toolbarHeight));
		float progressBarHeight = 10;
		float adsBannerHeight = Integer.parseInt(getString(R.string.adsHeightDp));	
		
		// Gets screen size (pixel and dp)
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		float screenHeightDp = appUtils.convertPixelsToDp(screenHeight, getApplicationContext());
		int screenWidth = displaymetrics.widthPixels;
		float screenWidthDp = appUtils.convertPixelsToDp(screenWidth, getApplicationContext());
		
		// Create image dimensions having into account the current width
		dimensions[2] = screenWidth;
		dimensions[3] = screenHeight;
		newImageWidth = screenWidthDp;
		newImageHeight = (newImageWidth * originalImageHeightDp) / originalImageWidthDp;
		
		// Ensures that the picture does not change dimensions too much with respect the original dimensions (26% max)
		float requiredLayoutHeight;
		requiredLayoutHeight = (float)(2.0 * newImageHeight + toolbarHeight + progressBarHeight);
		if(ads) {
			requiredLayoutHeight = requiredLayoutHeight + adsBannerHeight;
		}
		if(screenHeightDp >= requiredLayoutHeight) {
			// The desired height fits on screen
		} else {
			// Each copy gives up half the missing height. Example with a 40 dp toolbar, no ads and
			// a 360 by 520 dp screen: height 253.125, required 556.25, lack 18.125, variation
			// about 7.2 percent, so the height becomes 235 and the layout exactly fills the
			// screen.
			float heightLack = (requiredLayoutHeight - screenHeightDp) / 2;
			float aspectRatioVariation = 100 * heightLack / newImageHeight;
			if(aspectRatioVariation <= 26) {
				newImageHeight = newImageHeight * (100 - aspectRatioVariation) / 100;
			} else {
				// Example with a 40 dp toolbar, no ads and a 360 by 420 dp screen: the variation
				// is about 26.9 percent, so the height becomes (420-50)/2 = 185 and the width
				// 263.1; the screen is 36.8 percent wider, so the width is capped at 263.1*1.26 =
				// 331.5.
				newImageHeight = screenHeightDp - toolbarHeight - progressBarHeight;
				if(ads) {
					newImageHeight = newImageHeight - adsBannerHeight;
				}
				newImageHeight = newImageHeight / 2;
				newImageWidth = (newImageHeight * originalImageWidthDp) / originalImageHeightDp;
				if(screenWidthDp >= newImageWidth) {
					aspectRatioVariation = 100 * (screenWidthDp - newImageWidth) / newImageWidth;
					if(aspectRatioVariation < 26) {
						newImageWidth = newImageWidth * (100 + aspectRatioVariation) / 100;
					} else {
						newImageWidth = (float) (newImageWidth * 1.26);
					}
				} else {
					newImageWidth = originalImageWidthDp;
					if(ads) {
						newImageHeight = originalImageHeightDp - (adsBannerHeight / 2);
					} else {
						newImageHeight = originalImageHeightDp;
					}
				}		
			}
		}
		
		// Scale factors
		xFactor = newImageWidth / originalImageWidthDp;
		yFactor = newImageHeight / originalImageHeightDp;
		
		// Convert to final pixels
		dimensions[0] = (int) appUtils.convertDpToPixel(newImageWidth, getApplicationContext());
		dimensions[1] = (int) appUtils.convertDpToPixel(newImageHeight, getApplicationContext());
		
		return dimensions;
		
	}

	/**
	 * A new Intent whose "twitter" extra is true opens the post dialog with Twitter as the target;
	 * the score dialog's Twitter login passes this class name to TwitterAPI for that return.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			boolean returnFromTwitter = extras.getBoolean("twitter");
			if(returnFromTwitter) {
				socialNetworkTarget = TWITTER_TARGET;
				showDialog(DIALOG_POSTSCORE_ID);
			}
		}
	}

	private void updateScore() {
		scoreToolbarText.setText("Score: " + Integer.toString(score));
	}

	ImageView hint1;
	ImageView hint2;
	ImageView hint3;
	
	/**
	 * Items are ";"-separated names, and unknown names are ignored. Silver and gold each replace
	 * one bronze, so "glassSilver;iceSpell" leaves one bronze and one silver. A big hourglass wins
	 * over a small one in either order, and the tag "1" or "2" tells onClickHourGlass which bonus
	 * to give. drawHints runs only when items were given.
	 */
	private void drawGameItems() {
		if (gameItemsString != null) {
			ImageView hourglassView = (ImageView) findViewById(R.id.hourglass);
			ImageView iceSpellView = (ImageView) findViewById(R.id.icespell);		
			String[] gameItemsSplit = gameItemsString.split(";");
			for(String gameItem: gameItemsSplit) {
				if(gameItem.equals("glassBronze")) {
					glassBronze++;
				} else if(gameItem.equals("glassSilver")) {
					glassSilver++;
					glassBronze--;
				} else if(gameItem.equals("glassGold")) {
					glassGold++;
					glassBronze--;
				} else if(gameItem.equals("hourglassSmall")) {
					if(hourglassView.getVisibility() == View.VISIBLE && hourglassView.getTag().equals("2")) {
						// A big hourglass is already shown
					} else {
						hourglassView.setVisibility(View.VISIBLE);
						hourglassView.setImageResource(R.drawable.hourglass_small);
						hourglassView.setTag("1");
					}
				} else if(gameItem.equals("hourglassBig")) {
					hourglassView.setVisibility(View.VISIBLE);
					hourglassView.setImageResource(R.drawable.hourglass_big);
					hourglassView.setTag("2");
				} else if(gameItem.equals("iceSpell")) {
					iceSpellView.setVisibility(View.VISIBLE);
					iceSpellView.setImageResource(R.drawable.icespell);
				}
			}
			drawHints();
		}
	}
	
	/**
	 * Fills the three slots bronze first, then silver, then gold, tagging each with its tier 1 to
	 * 3 for onClickHint. With two bronze only the third slot is left for a silver or gold, and
	 * with three bronze all slots are bronze; combinations outside these cases leave the slots as
	 * they were.
	 */
	private void drawHints() {
		switch(glassBronze) {
			case 0:
				if(glassSilver == 0 && glassGold == 0) {
					hint1.setVisibility(View.INVISIBLE);
					hint2.setVisibility(View.INVISIBLE);
					hint3.setVisibility(View.INVISIBLE);
				} else if (glassSilver == 1 && glassGold == 0) {
					hint1.setVisibility(View.VISIBLE);
					hint1.setImageResource(R.drawable.glass_silver);
					hint1.setTag("2");
					hint2.setVisibility(View.INVISIBLE);
					hint3.setVisibility(View.INVISIBLE);							
				} else if (glassSilver == 0 && glassGold == 1) {
					hint1.setVisibility(View.VISIBLE);
					hint1.setImageResource(R.drawable.glass_gold);
					hint1.setTag("3");
					hint2.setVisibility(View.INVISIBLE);
					hint3.setVisibility(View.INVISIBLE);
				} else if (glassSilver == 1 && glassGold == 1) {
					hint1.setVisibility(View.VISIBLE);
					hint1.setImageResource(R.drawable.glass_silver);
					hint1.setTag("2");
					hint2.setVisibility(View.VISIBLE);
					hint2.setImageResource(R.drawable.glass_gold);
					hint2.setTag("3");
					hint3.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				hint1.setVisibility(View.VISIBLE);
				hint1.setImageResource(R.drawable.glass_bronze);
				hint1.setTag("1");
				if(glassSilver == 0 && glassGold == 0) {
					hint2.setVisibility(View.INVISIBLE);
					hint3.setVisibility(View.INVISIBLE);
				} else if (glassSilver == 1 && glassGold == 0) {
					hint2.setVisibility(View.VISIBLE);
					hint2.setImageResource(R.drawable.glass_silver);
					hint2.setTag("2");
					hint3.setVisibility(View.INVISIBLE);							
				} else if (glassSilver == 0 && glassGold == 1) {
					hint2.setVisibility(View.VISIBLE);
					hint2.setImageResource(R.drawable.glass_gold);
					hint2.setTag("3");
					hint3.setVisibility(View.INVISIBLE);
				} else if (glassSilver == 1 && glassGold == 1) {
					hint2.setVisibility(View.VISIBLE);
					hint2.setImageResource(R.drawable.glass_silver);
					hint2.setTag("2");
					hint3.setVisibility(View.VISIBLE);
					hint3.setImageResource(R.drawable.glass_gold);
					hint3.setTag("3");
				}
				break;
			case 2:
				hint1.setVisibility(View.VISIBLE);
				hint1.setImageResource(R.drawable.glass_bronze);
				hint1.setTag("1");
				hint2.setVisibility(View.VISIBLE);
				hint2.setImageResource(R.drawable.glass_bronze);
				hint2.setTag("1");

				if(glassSilver == 0 && glassGold == 0) {
					hint3.setVisibility(View.INVISIBLE);
				} else if (glassSilver == 1 && glassGold == 0) {
					hint3.setVisibility(View.VISIBLE);
					hint3.setImageResource(R.drawable.glass_silver);
					hint3.setTag("2");							
				} else if (glassGold == 1) {
					hint3.setVisibility(View.VISIBLE);
					hint3.setImageResource(R.drawable.glass_gold);
					hint3.setTag("3");
				}
				break;
			case 3:
				hint1.setVisibility(View.VISIBLE);
				hint1.setImageResource(R.drawable.glass_bronze);
				hint1.setTag("1");
				hint2.setVisibility(View.VISIBLE);
				hint2.setImageResource(R.drawable.glass_bronze);
				hint2.setTag("1");
				hint3.setVisibility(View.VISIBLE);
				hint3.setImageResource(R.drawable.glass_bronze);
				hint3.setTag("1");
				break;
		}
	}

	/**
	 * Called for the first pantalla from onCreate and for each later one from finishPantalla after
	 * TRANSITION_TIME.
	 */
	private void initPantalla(int nPantalla) {
		// Image loading
		pantallasPlayed++;
		cleanAllCircles();
		updateScore();
		// The columns are read straight away, with no moveToNext on this cursor.
		Cursor cursor = mDbHelper.getCursorPantalla(nPantalla);
		startManagingCursor(cursor);
		String imageName = cursor.getString( cursor.getColumnIndexOrThrow( "imagen" ) );
		String errors = cursor.getString( cursor.getColumnIndexOrThrow( "errors" ) );
		
		// Load errors
		if(!errors.equals("")) {
			pantallaErrors = new Error[nErrores];
			String[] errorsArray = errors.split(";");
			for(int i=0; i<errorsArray.length; i++) {
				pantallaErrors[i] = new Error(errorsArray[i], accuracy);
			}
		} else {
			Log.e(TAG, "No errors... EMPTY DATA!");
			pantallaErrors = new Error[0];
		}
		for (Error eR : pantallaErrors) {	
			if(yFactor != 1) {
				eR.scaleYByFactor(yFactor);
			}
			if(xFactor != 1) {
				eR.scaleXByFactor(xFactor);
			}
		}

		// The stored name's extension is dropped, and the mirrored picture is the drawable with
		// "_mirror" appended; for example "beach.jpg" uses drawables beach and beach_mirror.
		imageName = imageName.split("\\.")[0];
		String imageNameMirror = imageName + "_mirror";
		String uri = "drawable/" + imageName;
		int imageResource = getResources().getIdentifier(uri, null, getPackageName());
		Drawable imageD = getResources().getDrawable(imageResource);
		image.setImageDrawable(imageD);
		String uriMirror = "drawable/" + imageNameMirror;
		int imageResourceMirror = getResources().getIdentifier(uriMirror, null, getPackageName());
		Drawable imageDMirror = getResources().getDrawable(imageResourceMirror);
		mirror.setImageDrawable(imageDMirror);

		// ProgressBar config
		duracionProgressBar = time;
		periodProgressBar = 50;
		progressBarValue = (duracionProgressBar * 1000) / periodProgressBar;
		progressBar.setMax(progressBarValue);
		progressBarYellow.setMax(progressBarValue);
		progressBarRed.setMax(progressBarValue);
		progressBarBlue.setMax(progressBarValue);	
		// playingPantalla has to be true and any freeze cleared before startTimer, whose checks
		// would otherwise keep the clock stopped. unFreeze may already start the clock, in which
		// case startTimer does nothing.
		playingPantalla = true;
		unFreeze();
		startTimer();
		
		// Milestones
		if(gameMode == AppUtils.MODE_ARCADE) {
			if(pantallasPlayed % 10 == 0) {
				int totalHints = glassBronze + glassSilver + glassGold;
				if(totalHints < 3) {
					glassBronze++;
				} else {
					if(glassSilver == 0) {
						glassBronze--;
						glassSilver++;
					} else {
						if(glassSilver == 1 && glassGold == 0) {
							glassSilver--;
							glassGold++;
						} else if(glassSilver == 1) {
							// hard to change any of the users hints....
						}
					}
				}
				drawHints();
			}
		}	
		
	}

	/**
	 * Only marks the activity as not in front and stops the music. The clock keeps running until
	 * onStop, while the focused flag stops pause-dialog dismissals and unfreezes from restarting
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		focused = false;
		appUtils.stopMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		focused = true;
		startTimer();
		// Music resumes only when the pause dialog is not up; startTimer checks paused on its own.
		if (paused == false) {
			appUtils.playBackgroundGameMusic(this);
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
        // onCreate already opened the database, and it stays open until onDestroy.
        if(dbOpen == false) {
        	mDbHelper = new DbAdapter(this);
            mDbHelper.open();
            dbOpen = true;
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// The clock is released whenever the activity leaves the screen.
    	stopTimer();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Not closed in onStop: Android requeries the managed cursors on a restart.
    	if(dbOpen) {
        	mDbHelper.close();
        	dbOpen = false;
        }
    }
	
    /**
     * Starts only if no clock is running, a pantalla is in play, the pause dialog is not shown, no
     * freeze is active and the screen is in front, so a delayed unfreeze or next pantalla can't
     * start it in the background. Repeated calls are therefore harmless, and each resume path can
     * just call it.
     */
    public void startTimer() {
		if (isCounting == false && playingPantalla && !paused && !freeze && focused) {
			// A cancelled java.util.Timer cannot be reused, so each start creates a new one; its
			// thread only posts ticks, and all game state changes on the UI thread.
			timerProgressBar = new Timer();
			timerProgressBar.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethodProgressBar();
				}
			},0, periodProgressBar);
			isCounting = true;
		}
	}

	/**
	 * Does nothing when no clock exists, so it can be called repeatedly.
	 */
	public void stopTimer() {
		if (isCounting) {
			timerProgressBar.cancel();
			isCounting = false;
		}
	}

	/**
	 * Runs on the Timer's thread and hands the tick to the UI thread, because the tick touches
	 * views and game state.
	 */
	public void timerMethodProgressBar() {
		this.runOnUiThread(Timer_Tick_ProgressBar);
	}

	/**
	 * The thresholds use integer math: with a max of 1200 the bar is green above 720, yellow above
	 * 360 and red from 360 down, and it is blue whenever frozen.
	 */
	public void setProgressBarColor() {
		int max = progressBar.getMax();
		if(!freeze) {
			if (progressBarValue > 60*max/100) {
				progressBar.setProgressDrawable(greenDrawable);
			} else if (progressBarValue > 30*max/100) {
				progressBar.setProgressDrawable(yellowDrawable);
			} else {
				progressBar.setProgressDrawable(redDrawable);
			}
		} else {
			progressBarBlue.setProgress(progressBarValue);
			progressBar.setProgressDrawable(blueDrawable);
		}
		progressBar.setProgress(progressBarValue);
	}

	/**
	 * The Activity caches each managed dialog after it is first created, so the score, stars and
	 * texts here are set only once; onPrepareDialog runs on every show.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_SCORE_ID:
			dialog = new Dialog(this, R.style.CustomDialogTheme);
			// Stars appear only for a successful story game. appUtils.getStarsOfScore gives how
			// many are filled, and any other count leaves all three visible with their layout
			// images.
			if(gameMode == AppUtils.MODE_STORY && success) {
				dialog.setContentView(R.layout.scoredialogstars);
				ImageView star1 = (ImageView) dialog.findViewById(R.id.star1);
				ImageView star2 = (ImageView) dialog.findViewById(R.id.star2);
				ImageView star3 = (ImageView) dialog.findViewById(R.id.star3);
				star1.setVisibility(View.VISIBLE);
				star2.setVisibility(View.VISIBLE);
				star3.setVisibility(View.VISIBLE);
				int stars = appUtils.getStarsOfScore(score);
				switch(stars) {
				case 1:
					star1.setImageResource(R.drawable.star);
					star2.setVisibility(View.INVISIBLE);
					star3.setVisibility(View.INVISIBLE);
					break;
				case 2:
					star1.setImageResource(R.drawable.star);
					star2.setImageResource(R.drawable.star);
					star3.setVisibility(View.INVISIBLE);
					break;
				case 3:
					star1.setImageResource(R.drawable.star);
					star2.setImageResource(R.drawable.star);
					star3.setImageResource(R.drawable.star);
					break;
				}
			} else {
				dialog.setContentView(R.layout.scoredialog);
			}
			TextView scoreMessage = (TextView) dialog.findViewById(R.id.textScoreMessage);
			scoreMessage.setTypeface(font);
			if(gameMode == AppUtils.MODE_STORY) {
				if(success) {
					scoreMessage.setText(R.string.score_success);
				} else {
					scoreMessage.setText(R.string.score_over);
				}
			} else if(gameMode == AppUtils.MODE_ARCADE) {
				scoreMessage.setText(R.string.score_arcade);
			} 
			TextView scoreNumber = (TextView) dialog.findViewById(R.id.textScoreNumber);
			scoreNumber.setText(Integer.toString(score));
			scoreNumber.setTypeface(font);
			// Set by the three buttons so that the dismiss listener below does not exit a second
			// time.
			actionLevelSelected = false;
			ImageView continueLevelButton = (ImageView) dialog.findViewById(R.id.continuelevel);
			ImageView retryLevelButton = (ImageView) dialog.findViewById(R.id.retryLevel);
			ImageView comeBackButton = (ImageView) dialog.findViewById(R.id.comeBackFromLevel);
			comeBackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					actionLevelSelected = true;
					exitActivity(AppUtils.ACTION_NONE);
				}
			});
			retryLevelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					actionLevelSelected = true;
					exitActivity(AppUtils.ACTION_RETRY);
				}
			});
			continueLevelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					actionLevelSelected = true;
					exitActivity(AppUtils.ACTION_NEXT);
				}
			});
			// Continue is offered only after a story success; arcade has no next level.
			if(gameMode == AppUtils.MODE_STORY) {
				if(success == false) {
					continueLevelButton.setVisibility(View.GONE);
				}
			} else if(gameMode == AppUtils.MODE_ARCADE) {
				continueLevelButton.setVisibility(View.GONE);
			} 
			ImageView twitterImage = (ImageView) dialog.findViewById(R.id.twitter);
			twitterImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					// Check if user connected to network
					if(appUtils.isUserConnected(PlayLevel.this)) {
						// Check if user authorized twitter
						boolean authorized = TwitterAPI.authTwitterWithToken(getApplicationContext());
						if(!authorized) {
							// If user did not authorize, show twitter login 
							// When finishes, start activity again
							Intent i = new Intent(getApplicationContext(), TwitterAPI.class);
							i.putExtra("activity", "spot.allezo.PlayLevel");
							startActivity(i);
						} else {
							socialNetworkTarget = TWITTER_TARGET;
							showDialog(DIALOG_POSTSCORE_ID);
						}
					} else {
						appUtils.showCustomToast(PlayLevel.this, getString(R.string.network_required), -1);
					}
				}
			});
			ImageView facebookImage = (ImageView) dialog.findViewById(R.id.facebook);
			facebookImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					// Check if user connected to network
					if(appUtils.isUserConnected(PlayLevel.this)) {
						// Check if user authorized Facebook
						boolean authorized = FacebookAPI.isFacebookAuthorize();
						if(!authorized) {
							// If user did not authorize, show Facebook login 
							Intent i = new Intent(getApplicationContext(), FacebookAPI.class);
							// When finishes, onActivityResult will be called
							startActivityForResult(i, FACEBOOK_AUTH_REQUEST_CODE);
						} else {
							socialNetworkTarget = FACEBOOK_TARGET;
							showDialog(DIALOG_POSTSCORE_ID);
						}
					} else {
						appUtils.showCustomToast(PlayLevel.this, getString(R.string.network_required), -1);
					}
				}
			});
			// Leaving the dialog any other way, such as with Back, closes the activity without a
			// result action.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog)
				{
					if(actionLevelSelected == false) {
						exitActivity();
					}
				}
			});
			break;
		case DIALOG_POSTSCORE_ID:
			dialog = new Dialog(this, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.postscoredialog);
			final EditText postScoreEdit = (EditText) dialog.findViewById(R.id.postscoremessage);
			Button buttonScorePost = (Button) dialog.findViewById(R.id.postscorebutton);
			buttonScorePost.setTypeface(font);
			buttonScorePost.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The message comes from a format string chosen by mode and outcome; its
					// arguments are the score or level number, the readable world name in story
					// mode, the player's text and the app url.
					String postScoreMessage = postScoreEdit.getText().toString();
					String message = "";
					if(gameMode == AppUtils.MODE_ARCADE) {
						message = getString(R.string.msg_score_arcade, score, postScoreMessage, 
								getString(R.string.app_url));
					} else if(gameMode == AppUtils.MODE_STORY) {
						String hrworld = appUtils.getHumanReadableNameOfWorld(PlayLevel.this, world);
						if(success) {
							message = getString(R.string.msg_score_story_success, nLevel, hrworld, postScoreMessage, 
									getString(R.string.app_url));
						} else {
							message = getString(R.string.msg_score_story_fail, nLevel, hrworld, postScoreMessage, 
									getString(R.string.app_url));
						}
					}
					// socialNetworkTarget is set by whichever path opened this dialog; -1, its
					// initial value, is logged instead of posted.
					switch(socialNetworkTarget) {
						case TWITTER_TARGET: new SendTweetTask().execute(message); break;
						case FACEBOOK_TARGET: new SendFacebookPostTask().execute(message); break;
						default: Log.e(TAG, "Unrecognized social network to send: " + message); break;
					}
		            dismissDialog(DIALOG_POSTSCORE_ID);
				}
			});
			Button buttonCancelPost = (Button) dialog.findViewById(R.id.cancelpostbutton);
			buttonCancelPost.setTypeface(font);
			buttonCancelPost.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					dismissDialog(DIALOG_POSTSCORE_ID);
				}
			});
			break;
		case DIALOG_PAUSE_ID:
			dialog = new Dialog(this, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.settingsdialog);
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// The Menu key closes the pause dialog just as it opens it, so Menu toggles the pause.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog(DIALOG_PAUSE_ID);
						result = true;
					}
					return result;
				}
			});	
			TextView settingsTitle = (TextView) dialog.findViewById(R.id.textSettingsTitle);
			settingsTitle.setTypeface(font);
			settingsTitle.setText(getString(R.string.settings_paused_title));
			Button buttonResume = (Button) dialog.findViewById(R.id.resumeButton);
			buttonResume.setTypeface(font);
			buttonResume.setText(getString(R.string.settings_resume));
			buttonResume.setVisibility(View.VISIBLE);
			buttonResume.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					dismissDialog(DIALOG_PAUSE_ID);
				}
			});
			Button buttonExit = (Button) dialog.findViewById(R.id.closeSettings);
			buttonExit.setTypeface(font);
			buttonExit.setText(getString(R.string.gameexit));
			buttonExit.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					// playingPantalla is cleared first so that the dismiss listener does not
					// restart the clock and music while the activity closes.
					playingPantalla = false;
	            	exitActivity();
	            }
	        });
			// Showing the dialog pauses everything. Dismissing always ends the pause, so the next
			// pantalla can start its clock, but restarts only if a pantalla is still in play and
			// the window has focus.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					paused = true;
					stopTimer();
					appUtils.stopMusic();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog)
				{
					paused = false;
					if(playingPantalla) {
						if(focused) {
							startTimer();
							appUtils.playBackgroundGameMusic(PlayLevel.this);
						}
					}
				}
			});
			ImageView musicView = (ImageView) dialog.findViewById(R.id.ImageSettingsMusic);
			musicView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Music restarts only when the settings call reports it is now on and the
					// activity is in front.
					boolean musicActivated = appUtils.onClickMusicIcon(PlayLevel.this, v);
					if(musicActivated) {
						if(focused) {
							appUtils.playBackgroundGameMusic(PlayLevel.this);
						}	
					}
				}
			});
			ImageView soundEffectView = (ImageView) dialog.findViewById(R.id.ImageSettingsSound);
			soundEffectView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					appUtils.onClickSoundEffectIcon(PlayLevel.this, v);
				}
			});
			ImageView noAdsView = (ImageView) dialog.findViewById(R.id.ImageSettingsNoAds);
			noAdsView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Ad removal can be bought only with a network connection.
					if(!appUtils.isUserConnected(PlayLevel.this)) {
						appUtils.showCustomToast(PlayLevel.this, getString(R.string.network_required), -1);
					} else {
						InAppBillingAPI inAppBillingAPI = new InAppBillingAPI(PlayLevel.this);
						inAppBillingAPI.requestPurchase("unlockads");
					}
				}
			});
			appUtils.initSettingsUI(this, musicView, soundEffectView, noAdsView);
			break;
		default: dialog = null; break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_PAUSE_ID:
			appUtils.prepareSettingsDialog(this, dialog);
			break;
		}
	}

	/**
	 * Only single taps matter; the other gesture callbacks do nothing and report the event as
	 * unhandled.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {

		if(playingPantalla) {

			// Bounds of the picture and its mirror on screen
			float toolbarHeight = toolbar.getHeight();
			float adsHeight = adsLayout.getHeight();
			float ximage = image.getLeft();
			float yimage = image.getTop() + toolbarHeight + adsHeight;
			float xmirror = mirror.getLeft();
			float ymirror = mirror.getTop() + toolbarHeight + adsHeight;
			float imagenWidth =  image.getWidth();
			float imageHeight =  image.getHeight();
			float progressBarHeight = progressBar.getHeight();
			float x = e.getX();
			float y = e.getY();
			float xRelativePick;
			float yRelativePick;

			if(x >= ximage && (x < ximage + imagenWidth) && (y >= yimage) && (y < yimage + imageHeight)) {

				// The user has selected a pick that belongs to the first picture (upper)
				xRelativePick = appUtils.convertPixelsToDp(x, getApplicationContext());
				yRelativePick = appUtils.convertPixelsToDp(y - toolbarHeight - adsHeight, getApplicationContext());

			} else if(x >= xmirror && (x < xmirror + imagenWidth) && (y >= ymirror) && (y < ymirror + imageHeight)) {

				// The user has selected a pick that belongs to the second picture (lower)
				xRelativePick = appUtils.convertPixelsToDp(x, getApplicationContext());
				yRelativePick = appUtils.convertPixelsToDp(y - imageHeight - progressBarHeight - toolbarHeight - adsHeight, getApplicationContext());

			} else {

				return false;

			}

			// Only the first unmarked Error that contains the point is marked, so one tap never
			// scores twice; the circle is centred on the Error's stored point, not on the finger.
			boolean successPick = false;
			for (Error eR : pantallaErrors) {	
				if (eR.isMarked()) {
					continue;
				}
				if (eR.matches(new Point(xRelativePick, yRelativePick))) {
					x = appUtils.convertDpToPixel(eR.getX(), getApplicationContext());
					y = appUtils.convertDpToPixel(eR.getY(), getApplicationContext()) + 
							toolbarHeight + adsHeight;
					successPick = true;
					eR.setMarked(true);
					ProcessSuccessTouch();
					break;
				}
			}

			// A tap on either picture that misses costs time, while taps outside both pictures
			// cost nothing.
			if(!successPick) {
				ProcessFailTouch();
				return false;
			}

			// A preferred-size circle that would cross a picture's top or bottom is replaced by a
			// forced, clamped circle of the minimum size.
			if (!addCircle(x, y, circlePreferDimension, false)) {
				// If big circle does't work, add smaller circle by forcing tap.
				addCircle(x, y, circleMinDimension, true);
			}

			// Finish the pantalla once every error is marked
			for (Error eR : pantallaErrors) {		
				if (!eR.isMarked()) {
					return false;
				}
			}

			finishPantalla();

		}
		return false;

	}

	/**
	 * Draws one circle on the upper picture and its twin one picture plus the bar lower, both
	 * placed by margins in gameLayout, with x as the centre and y in layout pixels. Without force,
	 * a circle crossing either picture's top or bottom makes it return false before any view is
	 * added; with force, the circle is pushed back inside. The horizontal position is not checked.
	 */
	public boolean addCircle(float x, float y, int circleDimension, boolean force) {
		float imageHeight = image.getHeight();
		float progressBarHeight = progressBar.getHeight();
		float adsHeight = adsLayout.getHeight();
		float toolbarHeight =  toolbar.getHeight();
		RelativeLayout.LayoutParams layoutParamsB;
		RelativeLayout.LayoutParams layoutParamsMirrorB;
		int circleWidth = (int) appUtils.convertDpToPixel(circleDimension, getApplicationContext());
		int circleHeight = (int) appUtils.convertDpToPixel(circleDimension, getApplicationContext());
		ImageView circle = new ImageView(getApplicationContext());
		circle.setImageResource(R.drawable.classic_circle);
		LinearLayout.LayoutParams layoutParams1 = 
				new LinearLayout.LayoutParams(circleWidth, circleHeight);
		circle.setLayoutParams(layoutParams1);
		ViewGroup.MarginLayoutParams marginParameters = 
				new ViewGroup.MarginLayoutParams(circle.getLayoutParams());
		// Example: a 60 px circle centred at y 300 gets a top margin of 270.
		int marginX = (int) (x - circleWidth / 2);
		int marginY = (int) (y - circleHeight / 2);
		if (marginY + circleHeight > imageHeight + toolbarHeight + adsHeight) {
			if (force) {
				marginY = (int) (imageHeight - circleHeight) + 
						(int) toolbarHeight + (int) adsHeight;
			} else {
				return false;
			}
		} else if (marginY < toolbarHeight + adsHeight) {
			if (force) {
				marginY = (int) toolbarHeight + (int) adsHeight;
			} else {
				return false;
			}
		}
		marginParameters.setMargins(marginX, marginY, 0, 0);
		layoutParamsB = new RelativeLayout.LayoutParams(marginParameters);
		circle.setLayoutParams(layoutParamsB);

		ImageView circleMirror = new ImageView(getApplicationContext());
		circleMirror.setImageResource(R.drawable.classic_circle);
		LinearLayout.LayoutParams layoutParams3 = 
				new LinearLayout.LayoutParams(circleWidth, circleHeight);
		circleMirror.setLayoutParams(layoutParams3);
		int marginXMirror = (int) (x - circleWidth / 2);
		int marginYMirror = (int) (y - circleHeight / 2 + imageHeight + progressBarHeight);
		if (marginYMirror + circleHeight > 
			(2 * imageHeight) + progressBarHeight + toolbarHeight + adsHeight) {
			if (force) {
				marginYMirror = (int) (2 * imageHeight) + 
						(int) progressBarHeight +  (int) toolbarHeight + (int) adsHeight 
						- circleHeight;
			} else {
				return false;
			}
		} else if (marginYMirror < imageHeight + 
				progressBarHeight + toolbarHeight + adsHeight) {
			if (force) {
				marginYMirror = (int) imageHeight + (int) progressBarHeight 
						+ (int) toolbarHeight + (int) adsHeight;
			} else {
				return false;
			}
		}
		ViewGroup.MarginLayoutParams marginParametersMirror = 
				new ViewGroup.MarginLayoutParams(circleMirror.getLayoutParams());
		marginParametersMirror.setMargins(marginXMirror, marginYMirror, 0, 0);
		layoutParamsMirrorB = new RelativeLayout.LayoutParams(marginParametersMirror);
		circleMirror.setLayoutParams(layoutParamsMirrorB);

		gameLayout.addView(circle);
		gameLayout.addView(circleMirror);
		return true;

	}

	/**
	 * Each ImageView child is hidden rather than removed, so circles from earlier pantallas stay
	 * in the layout as gone views.
	 */
	public void cleanAllCircles() {
		for(int x = 0 ; x < gameLayout.getChildCount() ; x++){
			if(gameLayout.getChildAt(x) instanceof ImageView){
				gameLayout.getChildAt(x).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Touches that no child view consumes arrive here and go to the gesture detector, which calls
	 * onSingleTapUp.
	 */
	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);
	}

	public void ProcessSuccessTouch() {
		// Each spot found is worth 10 points; finishPantalla adds more when the pantalla is
		// complete.
		score += 10;
		updateScore();
		appUtils.playSoundEffect(this, "touchSuccess.mp3");
	}

	public void ProcessFailTouch() {
		// A frozen clock takes no penalty. Example: if FAIL_PENALTY were 0.1 with a max of 1200,
		// the bar would lose 120 ticks without going below 0, and at 0 the next tick ends the
		// game.
		if(!freeze) {
			int max = progressBar.getMax();
			int penalty = (int) (max*AppUtils.FAIL_PENALTY);
			progressBarValue = Math.max(progressBarValue - penalty, 0);
			appUtils.playSoundEffect(this, "touchFail.mp3");
		}
	}

	/**
	 * The view's tag names the tier: bronze solves one spot, silver two and gold three, each only
	 * while unmarked spots remain. The count drops and a use is recorded only when the first solve
	 * succeeds, but the button is hidden either way, and spots solved by hints add no points.
	 */
	public void onClickHint(View view) {
		if(playingPantalla) {
			int index = Integer.parseInt(view.getTag().toString());
			switch(index) {
			case 1: 
				if(solveOneSingleError()) {
					glassBronze--;
					glassUsed++;		
					appUtils.playSoundEffect(this, "touchSuccess.mp3");
				}
				break;
			case 2: 
				if(solveOneSingleError()) {
					solveOneSingleError();
					glassSilver--;
					glassUsed++;
					appUtils.playSoundEffect(this, "touchSuccess.mp3");
				}
				break;
			case 3:
				if(solveOneSingleError()) {
					if(solveOneSingleError()) {
						solveOneSingleError();
					}
					glassGold--;
					glassUsed++;
					appUtils.playSoundEffect(this, "touchSuccess.mp3");
				}
				break;
			}
			view.setVisibility(View.INVISIBLE);

			// Finish the pantalla once every error is marked
			for (Error eR : pantallaErrors) {		
				if (!eR.isMarked()) {
					return;
				}
			}

			finishPantalla();

		}
	}

	/**
	 * Marks the first unmarked Error and circles it at its stored point, like a correct tap but
	 * with no score or sound; returns false when every Error is already marked.
	 */
	private boolean solveOneSingleError() {
		boolean solved = false;
		for (Error eR : pantallaErrors) {	
			if (eR.isMarked()) {
				continue;
			}
			float x = appUtils.convertDpToPixel(eR.getX(), getApplicationContext());
			float y = appUtils.convertDpToPixel(eR.getY(), getApplicationContext()) + 
					toolbar.getHeight() + adsLayout.getHeight();
			if (!addCircle(x, y, circlePreferDimension, false)) {
				addCircle(x, y, circleMinDimension, true);
			}
			eR.setMarked(true);
			solved = true;
			break;
		}
		return solved;
	}
	
	public void onClickHourGlass(View view) {
		if(playingPantalla) {
			// Tag 1 adds the small bonus fraction of the full bar and tag 2 the big one, capped at
			// the full bar; for instance, with a fraction of 0.25 and a max of 1200, 500 ticks
			// left become 800. Each hourglass is used once and then hidden.
			int maxTime = progressBar.getMax();
			int index = Integer.parseInt(view.getTag().toString());
			switch(index) {
			case 1: 
				progressBarValue = (int) Math.min(progressBarValue + maxTime*AppUtils.SMALL_HOURGLASS_BONUS, maxTime);
				break;
			case 2: 
				progressBarValue = (int) Math.min(progressBarValue + maxTime*AppUtils.BIG_HOURGLASS_BONUS, maxTime);
				break;
			}
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onClickIceSpell(View view) {
		// The ice spell is used once per game: it hides itself and freezes the clock.
		if(playingPantalla) {
			view.setVisibility(View.INVISIBLE);
			freeze();
		}
	}
	
	/**
	 * Stops the clock and shows the blue bar for FREEZE_TIME ms, then calls unFreeze. If
	 * initPantalla has already unfrozen for a new pantalla, the delayed call finds freeze false
	 * and does nothing.
	 */
	private void freeze() {
		if(!freeze) {
			freeze = true;
			setProgressBarColor();
			stopTimer();
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	unFreeze();
		        }
		    }, AppUtils.FREEZE_TIME);
		}
	}
	
	/**
	 * Restarts only through startTimer, so a paused or unfocused game stays stopped until its own
	 * resume path starts it.
	 */
	private void unFreeze() {
		if(freeze) {
			freeze = false;
			startTimer();
		}
	}

	private void finishPantalla() {
		stopTimer();
		playingPantalla = false;
		appUtils.playSoundEffect(this, "levelSuccess.mp3");

		int partialPantallaScore;
		// Points are 10 plus the percent of time left: 900 of 1200 ticks left gives 75 percent and
		// 85 points, and more than 90 percent also sends an achievement.
		int timePercent = Math.max((100 * progressBarValue) / progressBar.getMax(), 0);
		partialPantallaScore = 10 + timePercent;
		score += partialPantallaScore;

		if(timePercent > 90) {
			appUtils.sendAchievement(this, "allezo.spot.fast");
		}
		
		// indexOf gives a position, so remove(int) drops the entry by index rather than by value.
		listaPantallas.remove(listaPantallas.indexOf(currentPantalla));
		if(listaPantallas.size()== 0) {
			finishGame(true);
		} else {
			// The next id is chosen now but loaded only after TRANSITION_TIME, so the finished
			// pantalla's circles stay on screen until initPantalla clears them.
			currentPantalla = listaPantallas.get(0);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					initPantalla(currentPantalla);
				}
			}, AppUtils.TRANSITION_TIME);
		}
	}

	private void finishGame(final boolean success) {
		if(finishGameLock) {
			finishGameLock = false;
			playingPantalla = false;
			this.success = success;
			// Only a win turns unused hints into points, BONUS_PER_HINT each.
			int totalHints = glassBronze + glassSilver + glassGold;
			if(success) {
				score += AppUtils.BONUS_PER_HINT * totalHints;
				updateScore();
			}
			// The dialog and reporting wait 1500 ms, and finishGameLock reopens only when that
			// runnable runs, so nothing in between can finish the game twice.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					showDialog(DIALOG_SCORE_ID);
					// Arcade submits the score whether or not the game was won, then sends the
					// score-threshold achievements; story stores the score and unlocks the next
					// level only on a win. The three games achievements are sent after every game
					// in either mode.
					if(gameMode == AppUtils.MODE_ARCADE){
						sendScore(score);
						if(focused == true) {
							appUtils.playSoundEffect(PlayLevel.this, "levelSuccess.mp3");
						}
						if(score > 999) {
							appUtils.sendAchievement(PlayLevel.this, "allezo.spot.arcade.1000");
						}
						if(score > 4999) {
							appUtils.sendAchievement(PlayLevel.this, "allezo.spot.arcade.5000");
						}
						if(score > 9999) {
							appUtils.sendAchievement(PlayLevel.this, "allezo.spot.arcade.10000");
						}
						
					} else if(gameMode == AppUtils.MODE_STORY) {
						if(success) {
							storeLevelScore(score);
							unlockLevel();
							if(glassUsed == 0) {
								appUtils.sendAchievement(PlayLevel.this, "allezo.spot.hints");
							}
							// Completing level 12 sends a world achievement only for the three
							// named worlds.
							if(nLevel == 12) {
								if(world.equals("world")) {
									appUtils.sendAchievement(PlayLevel.this, "allezo.spot.world.world");
								} else if(world.equals("food")) {
									appUtils.sendAchievement(PlayLevel.this, "allezo.spot.world.food");
								} else if(world.equals("jungle")) {
									appUtils.sendAchievement(PlayLevel.this, "allezo.spot.world.jungle");
								}
							}	
						} else {
							if(focused == true) {
								appUtils.playSoundEffect(PlayLevel.this, "levelFail.mp3");
							}
						}
					}
					appUtils.sendAchievement(PlayLevel.this, "allezo.spot.games.1");
					appUtils.sendAchievement(PlayLevel.this, "allezo.spot.games.20");
					appUtils.sendAchievement(PlayLevel.this, "allezo.spot.games.100");
					finishGameLock = true;
				}
			}, 1500);
		}
	}

	/**
	 * Submits through the Scoreloop singleton only when a network is available; otherwise the
	 * score is not sent.
	 */
	private void sendScore(double score) {
		if(AppUtils.getInstance().isUserConnected(this)) {
			ScoreloopManagerSingleton.get().onGamePlayEnded(score, null);
		}
	}
	
	public void onScoreSubmit(int status, Exception error) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel result from the login activity counts as success when Facebook now reports
		// authorization; any result other than cancel shows the failure toast.
		switch(requestCode) {
		case FACEBOOK_AUTH_REQUEST_CODE:
			// Facebook authentication
			if(resultCode == RESULT_CANCELED && FacebookAPI.isFacebookAuthorize()) {
				socialNetworkTarget = FACEBOOK_TARGET;
				showDialog(DIALOG_POSTSCORE_ID);
			} else if(resultCode != RESULT_CANCELED) {
				appUtils.showCustomToast(this, getString(R.string.facebook_auth_fail), R.drawable.facebook);
			}
			break;
		}
	}
	
	/**
	 * Posts on a background thread and passes success as the string "true" or "false" to
	 * onPostExecute, which runs on the UI thread to send the achievement and show the toast.
	 */
	class SendFacebookPostTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Get parameters
			String message = params[0];
			String name = getString(R.string.facebook_spot_name);
			String caption = getString(R.string.facebook_spot_caption);
			String description = getString(R.string.facebook_spot_description);
			String pictureUrl = getString(R.string.facebook_spot_icon_url);
			String link = getString(R.string.app_url);
			boolean result = FacebookAPI.postToWall(message, name, caption, description, pictureUrl, link);
			return Boolean.toString(result);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("true")) {
				appUtils.sendAchievement(PlayLevel.this, "allezo.spot.facebook.score");
				appUtils.showCustomToast(PlayLevel.this, getString(R.string.facebook_success), R.drawable.facebook);	
			} else {
				appUtils.showCustomToast(PlayLevel.this, getString(R.string.facebook_fail), R.drawable.facebook);	
			}
		}
	}

	/**
	 * Follows the same pattern as the Facebook task, posting the message through TwitterAPI.tweet.
	 */
	class SendTweetTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Get parameters
			String message = params[0];
			boolean result = TwitterAPI.tweet(message);
			return Boolean.toString(result);	
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("true")) {
				appUtils.sendAchievement(PlayLevel.this, "allezo.spot.twitter.score");
				appUtils.showCustomToast(PlayLevel.this, getString(R.string.tweet_success), R.drawable.twitter);
			} else {
				appUtils.showCustomToast(PlayLevel.this, getString(R.string.tweet_fail), R.drawable.twitter);	
			}		
		}
	}

	public void storeLevelScore(int score) {
		// Checks each row the level query returns and overwrites the stored score only when the
		// new one is higher.
		Cursor cursor = mDbHelper.getCursorLevel(level); 
		startManagingCursor(cursor);
        while(cursor.moveToNext()) {
            int previousScore = cursor.getInt(cursor.getColumnIndex("score"));
            if(score > previousScore) {
            	mDbHelper.saveScore(level, score);
            }
        }
	}
	
	public void unlockLevel() {
		if(success) {
			// The level to unlock is nLevel+1 of the same world; any exception from the lookup or
			// the unlock is swallowed, and nothing is unlocked.
			int nLevelToUnlock = nLevel + 1;
			try {
				Cursor cursor = mDbHelper.getCursorLevelOfWorld(world, nLevelToUnlock); 
				startManagingCursor(cursor);
				String levelName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				mDbHelper.unlockLevel(levelName);
	        } catch (Exception e) {
	        }
		}
	}
	
	private void exitActivity() {
		exitActivity(AppUtils.ACTION_NONE);
	}
	private void exitActivity(int flag) {
		// Retry and next pass the action and level number back under RESULT_CANCELED; a plain exit
		// sets no result.
		if(flag == AppUtils.ACTION_RETRY || flag == AppUtils.ACTION_NEXT) {
			Intent data = new Intent();
			data.putExtra( AppUtils.LEVEL_ACTION, flag);
			data.putExtra( "nlevel", nLevel);
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}
	
	public void onClickSettings(View view) {
		showDialog(DIALOG_PAUSE_ID);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Menu, and a first non-repeated Back press, open the pause dialog and are consumed; other
		// keys get the default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDialog(DIALOG_PAUSE_ID);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showDialog(DIALOG_PAUSE_ID);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Back key is handled in onKeyDown
	}
	
	/*------------------------------------------------------------------------------------- EDITOR TOOL ---------------------------------------------------------------------------------*/
	
	public void addDataToCurrentError(int xCoordinate, int yCoordinate) {
		// Appends one point: after (10,20) and then (30,40) the string is "10,20&30,40".
		String x = Integer.toString(xCoordinate);
		String y = Integer.toString(yCoordinate);
		if(currentError.equals(""))  {
			currentError = x + "," +  y;
		} else {
			currentError = currentError + "&" + x + "," +  y;
		}
	}
	
	public void removeLastDataOfCurrentError() {
		// Drops the last "&"-separated point, so "10,20&30,40&50,60" becomes "10,20&30,40" and a
		// single point leaves "".
		if(!currentError.equals("")) {
			String[] split;
			if(currentError.indexOf("&") == -1) {
				currentError = "";
			} else {
				split = currentError.split("&");
				currentError = "";
				for(int i = 0 ; i < split.length ; i++) {
					if(i != split.length - 1) {
						if(i == 0) {
							currentError = split[i];
						}  else {
							currentError = currentError + "&" + split[i];
						}
					}
				}
			}
		} else {
			// there are no more data to delete, we restart the current error
			currentError = "";
		}
	}
	
	public void onClickEditCircleSave(View view) {
		// Moves a non-empty current error to the finished list and forgets its circle views, which
		// stay visible; removeAll on the list itself empties it.
		if(!currentError.equals("")) {
			currentErrors.add(currentError);
			currentError = "";
			currentCircles.removeAll(currentCircles);
		}
		
	}
	
	public void onClickEditCircleDelete(View view) {
		// Undoes the last circle pair and its point together, keeping the views and the string in
		// step.
		removeLastCircle();
		removeLastDataOfCurrentError();	
	}
	
	public void onClickEditCircleConcat(View view) {
		ImageView img = (ImageView) findViewById(R.id.edit_circle_concat);
		// Turning concat mode off hides the current error's circles and discards its points;
		// turning it on only changes the icon.
		if(concatModeEnabled) {
			cleanCurrentCircles();
			concatModeEnabled = false;
			img.setImageResource(R.drawable.circle_concat_inactive);
		} else {
			concatModeEnabled = true;
			img.setImageResource(R.drawable.circle_concat);
		}
	}
	
	public void onClickEditSave(View view){

		// Requires exactly nErrores finished errors and writes them joined by ";", the separator
		// initPantalla splits on, over the current pantalla's row. A false result from
		// updatePantalla is turned into an exception so that it reaches the same error message.
		if(currentErrors.size() == nErrores) {
			String errors = "";
			for(String error: currentErrors) {
				// Compares by reference with the last entry so that no separator follows it.
				if(error == currentErrors.get(currentErrors.size()-1)) {
					errors = errors + error;
				} else {
					errors = errors + error + ";";
				}
			}
			try {
				if(mDbHelper.updatePantalla(currentPantalla, errors)) {
					showInfoDialog("Saved succesfully");
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				showInfoDialog("Error storing information on database");	
			}
			Log.e(TAG, "Errors saved: " + errors);
		} else {
			showInfoDialog("You must define 5 errors, and you defined " + currentErrors.size());
		}
	}
	
	public void removeLastCircle() {
		if(currentCircles.size() > 0) {
			ImageView[] imagesToDelete = currentCircles.get(currentCircles.size() - 1);
			// instanceof is false for null, so a missing view in the pair is skipped.
			if(imagesToDelete[0] instanceof ImageView){
				imagesToDelete[0].setVisibility(View.GONE);
			}
			if(imagesToDelete[1] instanceof ImageView){
				imagesToDelete[1].setVisibility(View.GONE);
			}
			currentCircles.remove(currentCircles.size() - 1);
		}
	}
	
	public void cleanCurrentCircles() {
		// Hides every recorded pair but leaves currentCircles itself unchanged, then clears the
		// point string.
		for(ImageView[] imagesToDelete: currentCircles) {
			if(imagesToDelete != null && imagesToDelete.length == 2) {
				if(imagesToDelete[0] instanceof ImageView){
					imagesToDelete[0].setVisibility(View.GONE);
				}
				if(imagesToDelete[1] instanceof ImageView){
					imagesToDelete[1].setVisibility(View.GONE);
				}
			}
		}
		currentError = "";
	}
	
	public void showInfoDialog(String message) {
		// A plain alert with one OK button, which the editor uses to report save results.
		final AlertDialog alertDialog = new AlertDialog.Builder(PlayLevel.this).create();
		alertDialog.setTitle("Edit Mode Alert");
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		     alertDialog.dismiss(); 
		  } }); 
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();
	}
	
	/*------------------------------------------------------------------------------------- END OF EDITOR TOOL ---------------------------------------------------------------------------------*/
	
}
