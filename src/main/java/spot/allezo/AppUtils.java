package spot.allezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.scoreloop.client.android.core.controller.AchievementController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import allezo.billing.InAppBillingAPI;

/**
 * Singleton helper holding the music player, the last ad view and game item names. Settings
 * persist in the "SpotPreferences" file.
 */
public class AppUtils {
	
	public static final boolean developping = false;
	private static final String TAG = "spot.AppUtils";

	public static final boolean allGameItems = false;
	public static final boolean disableAds = false;
	public static final boolean editMode = false;
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RETRY = 1;
	public static final int ACTION_NEXT = 2;
	
	public static final int MENU_PLAY = 0;
	public static final int MENU_ARCADE = 1;
	public static final int MENU_HELP = 2;
	public static final int MENU_HIGHSCORES = 3;
	public static final int MENU_SHOP = 4;
	public static final int MENU_ABOUTUS = 5;
	public static final int MENU_EXIT = 6;
	
	public static final String PRODUCT_UNLOCK_ADS = "unlockads";
	public static final String PRODUCT_JUNGLE = "jungle";
	
	public static final String ACHIEVEMENT_ARCADE_1000 = "allezo.spot.arcade.1000";
	public static final String ACHIEVEMENT_ARCADE_5000 = "allezo.spot.arcade.5000";
	public static final String ACHIEVEMENT_ARCADE_10000 = "allezo.spot.arcade.10000";
	
	public static final String ACHIEVEMENT_WORLD_FOOD = "allezo.spot.world.food";
	public static final String ACHIEVEMENT_WORLD_JUNGLE = "allezo.spot.world.jungle";
	public static final String ACHIEVEMENT_WORLD_WORLD = "allezo.spot.world.world";
	
	public static final String ACHIEVEMENT_FAST = "allezo.spot.fast";
	
	public static final String ACHIEVEMENT_STARS_36 = "allezo.spot.stars.36";
	public static final String ACHIEVEMENT_STARS_72 = "allezo.spot.stars.72";
	public static final String ACHIEVEMENT_STARS_108 = "allezo.spot.stars.108";
	
	public static final String ACHIEVEMENT_GAMES_1 = "allezo.spot.games.1";
	public static final String ACHIEVEMENT_GAMES_20 = "allezo.spot.games.20";
	public static final String ACHIEVEMENT_GAMES_100 = "allezo.spot.games.100";
	
	public static final String ACHIEVEMENT_HINTS = "allezo.spot.hints";
	
	public static final String ACHIEVEMENT_VISIT_WEB = "allezo.spot.web";
	public static final String ACHIEVEMENT_FOLLOW_TWITTER = "allezo.spot.twitter.follow";
	public static final String ACHIEVEMENT_SEND_FEEDBACK = "allezo.spot.feedback";
	public static final String ACHIEVEMENT_SHARE_FACEBOOK = "allezo.spot.facebook.score";
	public static final String ACHIEVEMENT_SHARE_TWITTER = "allezo.spot.twitter.score";
	
	public static final int REQUEST_SCORELOOP_HIGHSCORES = 9998;
	public static final int REQUEST_SCORELOOP_SHOP = 9999;
	public static final int PLAY_LEVEL_REQUEST_CODE = 29101987;
	public static final int REQUEST_CODE_WEB = 25021987;
	public static final int REQUEST_CODE_MAIL = 26021987;
	
	
	public static final int MODE_STORY = 0;
	public static final int MODE_ARCADE = 1;
	
	public static final int SOUND_MUSIC = 0;
	public static final int SOUND_EFFECT = 1;
	public static final int DIALOG_SETTINGS = 0;
	
	public static final double SMALL_HOURGLASS_BONUS = 0.3d;
	public static final double BIG_HOURGLASS_BONUS = 0.75d;
	public static final double FAIL_PENALTY = 0.15d;
	public static final int FREEZE_TIME = 4000;
	public static final int PAGER_SCROLL_DURATION = 1000;
	public static final int TRANSITION_TIME = 2500;
	
	public static final int BONUS_PER_HINT = 100;

	public static final double HOUSE_AD_ASPECT_RATIO = 6.4d;

	public static final String PREFS_NAME = "SpotPreferences";
	public static final String GAME_MODE = "GameMode";
	public static final int PLAY_TIME = 70;
	public static final String LEVEL = "level";
	public static final String WORLD = "world";
	public static final String ADS = "ads";
	public static final String SCORE = "Score";
	public static final String TIME = "Time";
	public static final String LEVEL_ACTION = "LEVEL_ACTION";
	public static final String NLEVEL = "nlevel";
	public static final String GAME_ITEMS = "GameItems";
	public static final String SPOT_FONT_FILENAME = "Chunkfive.otf";
	
	private static AppUtils instance = null;
	private AdView adView;
	private static Typeface spotFont = null;
	private static Dictionary<String, String> gameItems;
	
	private AppUtils() {
	}

	/**
	 * populateGameItems runs only together with the first construction. Instance methods that read
	 * gameItems therefore always see it filled, since they need an instance.
	 */
	public static AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
			populateGameItems();
		}
		return instance;
	}
	
	/**
	 * Gets a list of achievements and submits open achievements
	 * @param activity
	 */
	public void loadAchievements(final Activity activity) {
		
    	final ScoreloopManager manager = ScoreloopManagerSingleton.get();	
		// If achievements are not loaded, they load asynchronously and submission happens in the
		// callback; otherwise submission runs right away.
		if (!manager.hasLoadedAchievements()) {
			manager.loadAchievements(new Continuation<Boolean>() {
	    		@SuppressWarnings("unchecked")
	    		@Override
				public void withValue(java.lang.Boolean bool, java.lang.Exception exception) {
					if (bool) {
						submitOfflineAchievements(activity, manager);
					} else {
						Log.e(TAG, "Achievements loaded error" + exception.getMessage());
					}
				}
	    		});
		} else {
			submitOfflineAchievements(activity, manager);
		}

		
	}
	
	/**
	 * Gets through all the achievements and submits open ones that it has not yet submitted
	 * @param activity
	 * @param manager
	 */
	private void submitOfflineAchievements(Activity activity, ScoreloopManager manager) {
		List<Achievement> achievements = manager.getAchievements();
		for (Achievement achievement: achievements) {
    		// Null entries are skipped; only achieved achievements still needing a submit are
    		// sent.
    		if (achievement!=null && achievement.isAchieved() && achievement.needsSubmit()) {
    			// submit achivement
    			submitAchievement(activity, achievement);
    		}
    	}
	}
	
	/**
	 * Increments the acchievement and submits it if achieved for the first time
	 * @param activity
	 * @param achivementId
	 */
	public void sendAchievement(final Activity activity, String achivementId) {
		
    	final ScoreloopManager manager = ScoreloopManagerSingleton.get();	
		// When achievements have not been loaded yet, this call does nothing and the increment is
		// not recorded.
		if (manager.hasLoadedAchievements()) {
			
			Achievement _achievement = ScoreloopManagerSingleton.get().getAchievement(achivementId);
		    // Award state is checked again after the increment, so the toast and submission happen
		    // only on the call that makes the achievement achieved. Later calls for an achieved
		    // achievement only try to submit it again.
		    if (!_achievement.isAchieved()) {
		    	ScoreloopManagerSingleton.get().incrementAward(_achievement.getAward().getIdentifier(), false, false);
				if (_achievement.isAchieved()) {
					showCustomToast(activity, _achievement.getAward().getLocalizedTitle(), R.drawable.award_default_achieved);
					submitAchievement(activity, _achievement);	
				}
		    } else {
		    	// Submit offline achievement
		    	submitAchievement(activity, _achievement);
		    }

		}
	}
	
	/**
	 * Submit achievment only if not yet submitted and if user is connected
	 * @param activity
	 * @param _achievement
	 */
	private void submitAchievement(Activity activity, Achievement _achievement) {
		// Submission needs both a pending submit and a connection; otherwise it is skipped
		// silently. It is then left for submitOfflineAchievements on a later loadAchievements. The
		// observer callbacks are empty, so success and failure are not acted on here.
		if (_achievement.needsSubmit() && AppUtils.getInstance().isUserConnected(activity)) {
			final AchievementController aController = new AchievementController(new RequestControllerObserver() {			
				@Override
				public void requestControllerDidReceiveResponse(final RequestController aRequestController) {
				}			
				@Override
				public void requestControllerDidFail(final RequestController aRequestController, final Exception exception) {
				}
			});
			aController.setAchievement(_achievement);
			aController.submitAchievement();
		}
	}
	
	public boolean isAchievementAchieved(Activity activity, String achivementId) {
		boolean achieved = false;
    	final ScoreloopManager manager = ScoreloopManagerSingleton.get();
    	
    	/*
    	 * Achievements can only be checked once they have been loaded.
    	 */
		if (manager.hasLoadedAchievements()) {
			// Until achievements are loaded this returns false, even for an achievement that is in
			// fact achieved.
			Achievement _achievement = ScoreloopManagerSingleton.get().getAchievement(achivementId);
			achieved = _achievement.isAchieved(); 
		}
		return achieved;		
	}
	
	/**
	 * Calculates the amount of stars in a level depending on its score
	 * 
	 * @param score The score obtained in the level
	 * @return
	 */
	public int getStarsOfScore(int score) {
		
		int stars = 0;
		// Stars by score: 0 gives 0, 1 to 499 gives 1, 500 to 799 gives 2, and 800 or more gives
		// 3. A negative score falls into the under-500 branch and gets 1 star.
		if (score == 0) {
			stars = 0;
		} else if (score < 500) {
			stars = 1;
		} else if (score < 800) {
			stars = 2;
		} else {
			stars = 3;
		}
		
		return stars;
	}
	
	/**
	 * Returns the translated name of a given world
	 * @param activity
	 * @param worldId
	 * @return The translated name of the world
	 */
	public String getHumanReadableNameOfWorld(Activity activity, String worldId) {
		return SpotWorlds.getHumanReadableNameOfWorld(activity, worldId);
	}
	
	/**
	 * Shows a custom toast
	 * @param activity
	 * @param txt
	 * @param drawableId Use -1 so there's no imageview to show
	 */
	public void showCustomToast(Activity activity, String txt, int drawableId) {
		LayoutInflater inflater = activity.getLayoutInflater();
	    View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
	    
	    LinearLayout l = (LinearLayout) layout.findViewById(R.id.custom_toast_layout);
	    TextView txtV = (TextView) layout.findViewById(R.id.customToastText);
	    ImageView imgV = (ImageView) layout.findViewById(R.id.customToastImage);
	    txtV.setText(txt);
	    // -1 means no image: the image view is removed from the layout and the text is centred.
	    if (drawableId != -1) {
	    	imgV.setImageResource(drawableId);
	    } else {
	    	l.setGravity(Gravity.CENTER);
	    	imgV.setVisibility(ImageView.GONE);
	    }
	    
	    Toast toast = new Toast(activity.getApplicationContext());
	    toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    toast.show();	    
	}
	
	/**
	 * Initialize the settings dialog's UI
	 * 
	 * @param activity The Activity that is calling this method
	 * @param ImageSettingsMusic The settings menu ImageView for music button
	 * @param ImageSettingsSound The settings menu ImageView for sound effects button
	 */
	public void initSettingsUI(Activity activity, ImageView ImageSettingsMusic, ImageView ImageSettingsSound, ImageView ImageSettingsNoAds) {
		initAudioUI(activity, ImageSettingsMusic, ImageSettingsSound);		
		if (isAdsOn(activity) == false) {
			ImageSettingsNoAds.setVisibility(View.GONE);
		} else {
			ImageSettingsNoAds.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Create the settings dialog
	 * 
	 * @param activity The calling activity
	 * @param billingService the In-App billing service if needed
	 * @return
	 */
	public Dialog createSettingsDialog(final Activity activity, final InAppBillingAPI billingService) {
				
		final Dialog popup = new Dialog(activity, R.style.CustomDialogTheme);
		popup.setContentView(R.layout.settingsdialog);
		popup.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	
		popup.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	boolean handled = false;
		        // Only ACTION_DOWN of the menu key is handled, so a single press dismisses once
		        // and not again on ACTION_UP. dismissDialog requires that the dialog was shown
		        // through showDialog(DIALOG_SETTINGS).
		        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
		            activity.dismissDialog(AppUtils.DIALOG_SETTINGS);
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		//Set the spot font
		Typeface font = getSpotFont(activity);
		
		TextView title = (TextView) popup.findViewById(R.id.textSettingsTitle);
		title.setTypeface(font);
		title.setText(activity.getString(R.string.settings_title));
		
		Button buttonExit = (Button) popup.findViewById(R.id.closeSettings);	
		buttonExit.setTypeface(font);
		buttonExit.setText(activity.getString(R.string.settings_exit));
		buttonExit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dismissDialog(DIALOG_SETTINGS);
			}
		});
		
		Button resumeButton = (Button) popup.findViewById(R.id.resumeButton);
		//Hide the resume button.
		resumeButton.setVisibility(View.GONE);

		
		ImageView ImageSettingsMusic = (ImageView) popup.findViewById(R.id.ImageSettingsMusic);
		ImageSettingsMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Music restarts only when the toggle turned it on; turning it off has already
				// paused it through setMusic.
				if (onClickMusicIcon(activity, v) == true) {
					playBackgroundMusic(activity);
				}
				
			}
		});
		
		ImageView ImageSettingsSound = (ImageView) popup.findViewById(R.id.ImageSettingsSound);
		ImageSettingsSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSoundEffectIcon(activity, v);	
			}
		});
		
		ImageView ImageSettingsNoAds = (ImageView) popup.findViewById(R.id.ImageSettingsNoAds);
		ImageSettingsNoAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Purchasing needs a connection. The given billing service is used when present;
				// otherwise a new InAppBillingAPI is created for this activity.
				if (!isUserConnected(activity)) {
					showCustomToast(activity, activity.getString(R.string.network_required), -1);
				} else {
			    	if (billingService != null) {
			    		billingService.requestPurchase(PRODUCT_UNLOCK_ADS);
			    	} else {
			    		InAppBillingAPI bm = new InAppBillingAPI(activity);
			    		bm.requestPurchase(PRODUCT_UNLOCK_ADS);
			    	}
				}
			}
		});
		
		return popup;
	}
	
	/**
	 * Init a settings dialog with the current audio settings from its UI
	 * 
	 * @param activity
	 * @param popup
	 * @return
	 */
	public Dialog prepareSettingsDialog(Activity activity, Dialog popup) {
		ImageView ImageSettingsMusic = (ImageView) popup.findViewById(R.id.ImageSettingsMusic);
		ImageView ImageSettingsSound = (ImageView) popup.findViewById(R.id.ImageSettingsSound);
		ImageView ImageSettingsNoAds = (ImageView) popup.findViewById(R.id.ImageSettingsNoAds);
		
		// Refreshes the icons from stored preferences each time the dialog is prepared, since ads
		// may have been unlocked since creation.
		AppUtils.getInstance().initSettingsUI(activity, ImageSettingsMusic, ImageSettingsSound, ImageSettingsNoAds);
		return popup;
	}

	/**
	 * Check if the music is ON in our app
	 * @param activity
	 */
	private boolean isMusicEnabled(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // Defaults to true, so music, and below sound effects and ads, are on until a false value
        // is stored.
        return settings.getBoolean("musicOn", true);
	}
	
	/**
	 * Check if the sound effects are ON in our app
	 * @param activity
	 */
	private boolean isSoundEffectsEnabled(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return settings.getBoolean("soundOn", true);
	}
	
	/**
	 * Stores the selection of Music in our app
	 * @param activity
	 * @param on
	 */
	public void setMusic(Activity activity, boolean on) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("musicOn", on);
        editor.commit();
        // Turning music off pauses the player, but turning it on does not start it; callers such
        // as the settings dialog call playBackgroundMusic themselves.
        if (on == false) {
        	stopMusic();
        }
	}
	
	/**
	 * Stores the selection of Sound Effect in our app
	 * @param activity
	 * @param on
	 */
	private void setSoundEffects(Activity activity, boolean on) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("soundOn", on);
        editor.commit();
	}
	
	/**
	 * Toggles the in-game music of the player, you can use this method to link where you have the master volume control of the player such as in the main menu or settings menu.
	 * 
	 * @param activity The Activity that is calling this method
	 * @param view The View just clicked (presumably you would have check it to be the right one just before calling onClickMusicIcon)
	 * @return True if the music was toggled ON and false if it was toggled OFF
	 */
	public boolean onClickMusicIcon(Activity activity, View view) {
		ImageView ImageSettingsMusic = (ImageView) view;
		boolean musicState = isMusicEnabled(activity);
		boolean resultToReturn = false;
		
		if (musicState == true) {
			setMusic(activity, false);
			ImageSettingsMusic.setImageResource(R.drawable.settings_musicoff);
		} else {
			setMusic(activity, true);
			ImageSettingsMusic.setImageResource(R.drawable.settings_musicon);
			resultToReturn = true;
		}
		
		return resultToReturn;
	}
	
	/**
	 * Toggles the sound effects of the player, you can use this method to link where you have the master volume control of the player such as in the main menu or settings menu.
	 * 
	 * @param activity The Activity that is calling this method
	 * @param view The View just clicked (presumably you would have check it to be the right one just before calling onClickSoundEffectIcon)
	 * @return True if the sound was toggled ON and false if it was toggled OFF
	 */
	public boolean onClickSoundEffectIcon(Activity activity, View view) {
		ImageView ImageSettingsSound = (ImageView) view;
		boolean soundState = isSoundEffectsEnabled(activity);
		boolean resultToReturn = false;
		
		if (soundState == true) {
			setSoundEffects(activity, false);
			ImageSettingsSound.setImageResource(R.drawable.settings_soundoff);
		} else {
			setSoundEffects(activity, true);
			ImageSettingsSound.setImageResource(R.drawable.settings_soundon);
			resultToReturn = true;
		}
		
		
		return resultToReturn;
	}
	
	/**
	 * Initialize music and sound FX for an activity
	 * 
	 * @param activity The Activity that is calling this method
	 * @param ImageSettingsMusic The ImageView representing the music button
	 * @param ImageSettingsSound The ImageView representing the sound effects button
	 */
	public void initAudioUI(Activity activity, ImageView ImageSettingsMusic, ImageView ImageSettingsSound) {
		
		boolean musicState = isMusicEnabled(activity);
		if (musicState == true) {
			ImageSettingsMusic.setImageResource(R.drawable.settings_musicon);
		} else {
			ImageSettingsMusic.setImageResource(R.drawable.settings_musicoff);
		}
		
		boolean soundEffectState = isSoundEffectsEnabled(activity);
		if (soundEffectState == true) {
			ImageSettingsSound.setImageResource(R.drawable.settings_soundon);
		} else {
			ImageSettingsSound.setImageResource(R.drawable.settings_soundoff);
		}
	}
	
	/**
	 * Plays the requested sound with a new MediaPlayer; doesn't stop the current sound being played.
	 * 
	 * @param activity The Activity that is calling this method
	 * @param sound The file name of the sound (in the assets/sounds folder) you want to play
	 */
	public void playSoundEffect(Activity activity, String sound) {

		if (isSoundEffectsEnabled(activity)) {
			
			// Each effect gets its own player, so overlapping effects do not cut each other off.
			// The player is released either on completion or in the catch below.
			// AssetManager.openFd only works for assets stored uncompressed in the APK; otherwise
			// it throws, and the catch handles it.
			final MediaPlayer mp = new MediaPlayer();
			try {
				AssetFileDescriptor afd = activity.getAssets().openFd("sounds/" + sound);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				afd.close();
				
	            mp.setOnCompletionListener(new OnCompletionListener() {
	            	@Override
	            	public void onCompletion(MediaPlayer mp) {
	            		mp.release();
	            	}
	            });
	            mp.prepare();
				mp.start();
			} catch (Exception e) {
				mp.release();
				Log.e(TAG, "Exception in playSoundEffect, exception message: " + e.getMessage());
			}
		}
	}
	
	private MediaPlayer mpMusic;
	
	/**
	 * Plays the given sound from assets/sounds in a loop, reusing the music player
	 * @param activity
	 * @param sound
	 */
	private void playMusic(Activity activity, String sound) {
		
		if (isMusicEnabled(activity)) {
			// The single music player is reused. reset() returns it to the idle state, which
			// setDataSource requires.
			if (mpMusic == null) {
				mpMusic = new MediaPlayer();
			} else {
				mpMusic.reset();
			}
			
			try {
				AssetFileDescriptor afd = activity.getAssets().openFd("sounds/" + sound);
				mpMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				afd.close();
				// With looping on, completion is not normally reached, so the listener does
				// nothing.
				mpMusic.setLooping(true);
				mpMusic.setOnCompletionListener(new OnCompletionListener() {
	            	@Override
	            	public void onCompletion(MediaPlayer mp) {
	            	}
	            });
				
	            mpMusic.prepare();
	            mpMusic.start();
			} catch (Exception e) {
				// Reset after a failure leaves the player idle, so the next playMusic call can
				// reuse it.
				mpMusic.reset();
				Log.e(TAG, "Exception in playMusic, exception message: " + e.getMessage());
			}
		}
	}
	
	public void playBackgroundMusic(Activity activity) {
		// A paused or reset player does not count as playing, so this branch restarts the
		// requested track from its beginning. If either track is already playing, the call does
		// nothing, so it never switches between menu and in-game music.
		if (isMusicPlaying() == false) {
			playMusic(activity, "music.mp3");
		}
	}
	
	
	public void playBackgroundGameMusic(Activity activity) {
		if (isMusicPlaying() == false) {
			playMusic(activity, "musicingame.mp3");
		}
	}
	
	public void stopMusic() {
		try {
			if (isMusicPlaying()) {
				// Pauses rather than releases, so the same player is reset and reused by the next
				// playMusic call.
				mpMusic.pause();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in stopSound" + e.getMessage());
		}
	}
	
	
	private boolean isMusicPlaying() {
		boolean playing = false;
		if (mpMusic != null) {
			try {
				// MediaPlayer.isPlaying can throw IllegalStateException when the player is in an
				// invalid state. That case is treated as not playing.
				playing = mpMusic.isPlaying();
			} catch (Exception e) {
				Log.e(TAG, "Exception in isMusicPlaying with message: " + e.getMessage());
			}
		}
		return playing;
	}

	public boolean displayAds(Activity activity, boolean requestedAds) {
		// When ads are not requested this returns false without reading the stored setting.
		if (requestedAds == false) return false;
		return isAdsOn(activity);
	}
	
	
	public boolean isAdsOn(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return settings.getBoolean("adsOn", true);
	}
	
	/**
	 * Invoked after purchase main store product (Ad free)
	 * @param activity
	 */
	public void unlockAds(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("adsOn", false);
        editor.commit();
	}
	
	public void lockAds(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("adsOn", true);
        editor.commit();
	}
	
	public void loadAds(Activity activity) {
		loadAds(activity, true);
	}
	
	public void loadAds(Activity activity, boolean addOfflineDefaultImage) {
		
		// Add Ad to a custom layout
		if (AppUtils.getInstance().displayAds(activity, true) == true) {       
			
            LinearLayout layout_ads = (LinearLayout) activity.findViewById(R.id.layout_ads);
            int adsWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;
            // Width is the full screen width in pixels. Height comes from R.string.adsHeightDp
            // parsed as an integer dp value, so a non-numeric resource throws.
            int adsHeightPixels = (int) AppUtils.getInstance().convertDpToPixel(Integer.parseInt(activity.getString(R.string.adsHeightDp)), activity.getApplicationContext());
            
            // This compares the exact canonical class name, so a subclass of RelativeLayout or
            // LinearLayout matches neither branch. In that case layout_ads keeps its existing
            // layout params and only the log line is written.
            String parentClass = layout_ads.getParent().getClass().getCanonicalName();
            if (parentClass.equals("android.widget.RelativeLayout")) {
            	RelativeLayout.LayoutParams layoutParamsForLayoutAds = new RelativeLayout.LayoutParams(adsWidthPixels, adsHeightPixels);
            	layoutParamsForLayoutAds.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	layoutParamsForLayoutAds.addRule(RelativeLayout.CENTER_HORIZONTAL);
            	layout_ads.setLayoutParams(layoutParamsForLayoutAds);
            
            } else if (parentClass.equals("android.widget.LinearLayout")) {
            	LinearLayout.LayoutParams layoutParamsForLayoutAds = new LinearLayout.LayoutParams(adsWidthPixels, adsHeightPixels);
            	layout_ads.setLayoutParams(layoutParamsForLayoutAds);
            } else {
            	Log.e(TAG, "Unknown parent type");
            }
            
            
            // Offline, the ad area keeps its computed size. It shows the static banner only when
            // addOfflineDefaultImage is true and otherwise stays empty.
            if (AppUtils.getInstance().isUserConnected(activity) == false) {
            	/*
            	 * No Internet connection, show our custom image
            	 */
            	if (addOfflineDefaultImage) {
	            	ImageView customAd = new ImageView(activity.getApplicationContext());
	            	LinearLayout.LayoutParams layoutParamsForImg = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, adsHeightPixels);
	            	customAd.setLayoutParams(layoutParamsForImg);
	            	customAd.setImageResource(R.drawable.custombanner);
	            	customAd.setScaleType(ScaleType.FIT_XY);
	            	
	            	layout_ads.addView(customAd);
            	}
            	
            } else {
            	
            	/*
            	 * Internet connection OK
            	 */
				adView = new AdView(activity, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				layout_ads.addView(adView);          
				
				AdRequest request = new AdRequest();
				adView.loadAd(request);
            }         
        }
	}
	
	private static void populateGameItems() {
		// Keys are store item identifiers and values are the names stored as preference keys.
		gameItems = new Hashtable<String, String>();
		gameItems.put("ba0bf700-1f98-4e14-9304-49a5a3aa76d9", "glassBronze");
		gameItems.put("1c938e2b-c67a-4de0-8474-f386d70c51df", "glassSilver");
		gameItems.put("a555fce6-b3a2-4366-b040-74133f6ff33f", "glassGold");
		gameItems.put("086a2ade-d111-44db-9613-ef4ebd6cf4a0", "hourglassSmall");
		gameItems.put("6018b93b-759f-44b2-9876-2f5327548d62", "hourglassBig");
		gameItems.put("b6bfd968-1d33-43fd-b7f1-4ade0c6e41d8", "iceSpell");
		
	}
	
	/**
	 * Unlocks a game item do be usable in-game
	 * @param activity
	 * @param gameItemId Is an imported game item identifier from ScoreLoop store
	 */
	public void unlockGameItem(Activity activity, String gameItemId) {
		// The mapped name is used directly as a boolean key in the same preferences file as
		// "musicOn", "soundOn", "adsOn" and "dbversion". Item names must therefore never equal
		// those keys.
		String gameItemName = gameItems.get(gameItemId);
		
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(gameItemName, true);
        editor.commit();
	}
	
	/**
	 * Builds a string to be sent al intent with the active game items
	 * @param activity
	 * @return
	 */
	public String getGameItems(Activity activity) {		
		// Builds a string such as "glassGold;iceSpell;", with a trailing separator after each
		// name. It returns "" when no item is unlocked. The order follows Hashtable enumeration,
		// not the order of the puts in populateGameItems.
		String ret = "";
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		for (Enumeration<String> e = gameItems.keys(); e.hasMoreElements();) {
			String gameItemName = gameItems.get(e.nextElement());
			
			if (settings.getBoolean(gameItemName, false) == true) {
				ret += gameItemName + ";";
			}
		}
		
		return ret;
	}
	
	/**
	 * To be invoked after the purchase state of a product has changed
	 * @param activity
	 * @param productId
	 * @param purchased
	 */
	public void afterPurchaseStateChange(final Activity activity, final String productId, final boolean purchased) {
		if (productId.equals(AppUtils.PRODUCT_UNLOCK_ADS)) {
			//First product: Unlocks all ADs
			inAppBillingUnlockAds(activity, purchased);
		} else if (productId.equals(AppUtils.PRODUCT_JUNGLE)) {
			inAppBillingUnlockJungle(activity, purchased);
		} else {
			Log.e(TAG, "NO MATCHES any product, afterPurchaseStateChange: " + productId + " and purchased: " + purchased);
		}
	}
	
	private void inAppBillingUnlockAds(Activity activity, boolean purchased) {
		if (purchased) {			
			AppUtils.getInstance().unlockAds(activity);
		} else {
			AppUtils.getInstance().lockAds(activity);
		}
				
		// Ad state changed, so MainActivity is brought to the top with CLEAR_TOP, dropping the
		// activities above it. The current activity finishes so the screens are rebuilt with the
		// new state.
		Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}
	
	private void inAppBillingUnlockJungle(Activity activity, boolean purchased) {
		// A purchase unlocks the world and its level, then relaunches the current activity to show
		// them. A non-purchase only locks the world again: there is no relaunch, and the level
		// unlock is left as it is.
		if (purchased) {
			DbAdapter mDbHelper = new DbAdapter(activity);
			mDbHelper.open();
			mDbHelper.unlockWorld("jungle");
			mDbHelper.unlockLevel("junglaa");
			mDbHelper.close();
			Intent intent=new Intent();
			intent.setClass(activity, activity.getClass());
			activity.startActivity(intent);
			activity.finish();
		} else {
			DbAdapter mDbHelper = new DbAdapter(activity);
			mDbHelper.open();
			mDbHelper.lockWorld("jungle");
			mDbHelper.close();
		}
	}
	
	public float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Converts using the screen's density bucket, where 160 dpi is one pixel per dp. For
	    // example, 50 dp on a 240 dpi screen gives 50 * 240 / 160 = 75 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel: 75 px on a 240 dpi screen gives 75 / (240 / 160) = 50 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Check if the user is connected to WiFi or mobile data
	 * 
	 * @return
	 */
	public boolean isUserConnected(Activity activity) {
		ConnectivityManager connec =  (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec == null) {
			return false;
		}
		// Only Wi-Fi and mobile networks are checked; a connection of any other type counts as
		// offline.
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
				|| (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED);
	}
	
	/**
	 * Gets condensed/non-personal info to tell the developper for debugging
	 * @param activity
	 * @return List<String> with info
	 */
	public List<String> getUserInfo(Activity activity) {
		
		List<String> userInfo = new ArrayList<String>();
		
		//Phone model and manufacturer
	    String PhoneModel = android.os.Build.MODEL;
	    String PhoneManufacturer = android.os.Build.MANUFACTURER;
	    userInfo.add("PhoneModel: " + PhoneModel + " (" + PhoneManufacturer + ")");	    
	    
	    //Android version
	    String AndroidVersion = android.os.Build.VERSION.RELEASE;
	    userInfo.add("AndroidVersion: " + AndroidVersion);
	    
	    //Screen size
	    String densityString;
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    int width = displaymetrics.widthPixels;
	    int density = displaymetrics.densityDpi;
	    // Only 120, 160 and 240 get bucket names; any other density is printed as a number, for
	    // example 320 gives "320dpi".
	    switch(density) {
	    	case DisplayMetrics.DENSITY_LOW: //120
	    		densityString = "ldpi";
	    		break;
	    	case DisplayMetrics.DENSITY_MEDIUM: //160
	    		densityString = "mdpi";
    			break;
	    	case DisplayMetrics.DENSITY_HIGH: //240
	    		densityString = "hdpi";
    			break;
	    	default:
	    		densityString = Integer.toString(density) + "dpi";
    	}

	    userInfo.add("ScreenSize: " + width + "x" + height + " (" + densityString + ")");
		
	    return userInfo;
	}
	
	/**
	 * Gets the font used in Spot graphic design, loading it once
	 * @param activity
	 * @return Typeface of Spot font
	 */
	public Typeface getSpotFont(Activity activity) {
		// Cached in a static field, so the typeface is loaded once and shared by every activity.
		if (spotFont != null) return spotFont;
		
		spotFont = Typeface.createFromAsset(activity.getAssets(), SPOT_FONT_FILENAME);
		return spotFont;
	}
	
	private int getDbStoredVersion(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return settings.getInt("dbversion", -1);
	}
	
	private int getDbAppVersion(Activity activity) {
		String dbInfo = activity.getString(R.string.dbversion); 
		int dbVersion = Integer.parseInt(dbInfo);
		return dbVersion;
	}
	
	private void setDbStoredVersion(Activity activity, int version) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dbversion", version);
        editor.commit();
	}
	
	/**
	 * After this call, checkUpdate returns false until R.string.dbversion is raised above the
	 * stored value.
	 */
	public void setDbStoredVersionToCurrent(Activity activity) {
		setDbStoredVersion(activity, getDbAppVersion(activity));
	}
	
	/**
	 * Checks whether this is a new Spot version with an updated DB
	 * @param activity
	 * @return True if the stored version is lower than the version in R.string, false if not
	 */
	public boolean checkUpdate(Activity activity) {
		// The stored version defaults to -1 when nothing was ever saved, so on a first install any
		// app version of 0 or more reports an update. A non-numeric R.string.dbversion makes
		// Integer.parseInt throw NumberFormatException.
		return getDbAppVersion(activity) > getDbStoredVersion(activity);
	}
}
