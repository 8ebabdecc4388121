/*
 * Robolectric tests of the other menu screens and their shared behaviour. Help is paged by its
 * arrows, and every About us button is exercised, including a full Twitter sign-in round trip
 * through a redirect. The settings dialog is opened by the menu key on each screen, and background
 * music is followed as screens open, pause and go back. Network access is switched with setOnline,
 * and achievements are read from the Scoreloop manager singleton.
 */
package spot.allezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class ScreensTest extends SpotTestCase {

	/**
	 * Calls onKeyDown directly and then idles, so work the key posts has run before the next
	 * assertion.
	 */
	private static void press(Activity a, int keyCode) {
		a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Every text the view and its children show. */
	static String texts(View view) {
		// Depth first: a TextView's text plus a newline, then each child in order. Callers search
		// the result with contains or split it by line.
		String all = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) all += texts(group.getChildAt(i));
		}
		return all;
	}

	private static boolean achieved(String id) {
		return ScoreloopManagerSingleton.get().getAchievement(id).isAchieved();
	}

	@Test
	public void helpPagesThroughItsThreePagesAndLeaves() {
		// Help has three pages and reuses the arrow scroll lock, so a click while a scroll runs is
		// dropped.
		Help help = start(Help.class, new Intent());
		assertEquals(3, help.myPager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, help.arrowLeft.getVisibility());
		help.onClickArrowRight(null);
		help.onClickArrowRight(null); // ignored while the first scroll runs
		settle(help.myPager);
		assertEquals(1, help.myPager.getCurrentItem());
		help.onClickArrowRight(null);
		settle(help.myPager);
		// On the last page the right arrow shows the exit image, and clicking it there finishes
		// Help.
		assertEquals(R.drawable.menu_button_exit, drawableOf(help.arrowRight));
		assertTrue(texts(help.myPager).contains(help.getString(R.string.help_11)));
		assertFalse(help.isFinishing());
		help.onClickArrowRight(null);
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutUsRatesTheAppAndOpensTheWeb() {
		AboutUs about = start(AboutUs.class, new Intent());
		// Offline, rating shows the network toast and, like the web button, starts nothing.
		about.findViewById(R.id.buttonRateApp).performClick();
		assertEquals(about.getString(R.string.network_required), latestToast());
		assertNull(nextStarted(about));
		about.findViewById(R.id.buttonWeb).performClick();
		assertNull(nextStarted(about));

		setOnline(true);
		about.findViewById(R.id.buttonRateApp).performClick();
		// Online, with no resolution checks, the market link itself is started.
		assertEquals(about.getString(R.string.app_market_url), nextStarted(about).getDataString());
		// Where nothing handles the market link, the app's web page opens instead.
		Application app = (Application) app();
		// With checks on, the only view intent that resolves is the http filter of the fake
		// browser added below.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		about.findViewById(R.id.buttonRateApp).performClick();
		assertEquals(about.getString(R.string.app_url), nextStarted(about).getDataString());

		about.findViewById(R.id.buttonWeb).performClick();
		Intent site = nextStarted(about);
		assertEquals(about.getString(R.string.developer_web), site.getDataString());
		// Achievements are loaded first, so the result of the web page visit can mark one.
		AppUtils.getInstance().loadAchievements(about);
		shadowOf(about).receiveResult(site, Activity.RESULT_OK, null);
		assertTrue(achieved(AppUtils.ACHIEVEMENT_VISIT_WEB));
	}

	@Test
	public void aboutUsSendsMailAndOpensAcknowledgements() throws Exception {
		ActivityController<AboutUs> controller = controller(AboutUs.class, new Intent()).setup();
		AboutUs about = controller.get();
		about.findViewById(R.id.buttonContact).performClick();
		Intent chooser = nextStarted(about);
		// Contact starts a chooser, with the mail intent carried in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(about.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(about.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the phone model, has an Android version line and ends with the
		// density in dpi.
		assertTrue(body.startsWith("PhoneModel: ") && body.contains("\nAndroidVersion: ") && body.endsWith("dpi)\n"));
		AppUtils.getInstance().loadAchievements(about);
		// Even a cancelled result from the chooser earns the feedback achievement.
		shadowOf(about).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(achieved(AppUtils.ACHIEVEMENT_SEND_FEEDBACK));

		// With checks on, no mail app resolves, so the failure toast shows; checks are turned off
		// again after.
		shadowOf((Application) app()).checkActivities(true);
		about.findViewById(R.id.buttonContact).performClick();
		assertEquals(about.getString(R.string.send_mail_fail), latestToast());
		shadowOf((Application) app()).checkActivities(false);

		assertTrue(musicPlaying());
		about.findViewById(R.id.buttonAcknowledgements).performClick();
		Intent thanks = nextStarted(about);
		assertEquals(Attributions.class.getName(), thanks.getComponent().getClassName());
		// Pausing About us after opening Acknowledgements leaves the music playing into the next
		// screen.
		controller.pause();
		assertTrue(musicPlaying());
		Attributions attributions = start(Attributions.class, thanks);
		assertTrue(texts(attributions.getWindow().getDecorView()).contains(attributions.getString(R.string.attributions_msg_3)));
		assertTrue(musicPlaying());
	}

	@Test
	public void aboutUsFollowsTheDeveloperOnTwitter() throws Exception {
		// Clears the cached Twitter client so the test begins signed out.
		setStatic(TwitterAPI.class, "twitter", null);
		AboutUs about = start(AboutUs.class, new Intent());
		about.findViewById(R.id.buttonFollow).performClick();
		assertEquals(about.getString(R.string.network_required), latestToast());
		setOnline(true);
		about.findViewById(R.id.buttonFollow).performClick();
		Intent signIn = nextStarted(about);
		assertEquals(TwitterAPI.class.getName(), signIn.getComponent().getClassName());
		// The caller's class name is passed on so sign-in can return to it.
		assertEquals("spot.allezo.AboutUs", signIn.getStringExtra("activity"));

		// Sign-in: the browser follows the authorize URL and is sent back with a verifier.
		webServices();
		TwitterAPI twitter = start(TwitterAPI.class, signIn);
		// Redirects are not followed, so the 302 and its Location, the callback carrying the
		// verifier, can be read.
		HttpURLConnection browser = (HttpURLConnection) new URL(nextStarted(twitter).getDataString()).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		String redirect = browser.getHeaderField("Location");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// A corrupted verifier stores no token and returns to the caller with twitter false.
		twitter.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.replace("oauth_verifier=", "oauth_verifier=x"))));
		idle();
		assertNull(prefs.getString("tokenTwitter", null));
		assertFalse(nextStarted(twitter).getBooleanExtra("twitter", true));
		// The real redirect stores the token and returns with twitter true.
		twitter.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
		idle();
		assertNotNull(prefs.getString("tokenTwitter", null));
		Intent returned = nextStarted(twitter);
		assertTrue(returned.getBooleanExtra("twitter", false));

		// Back from sign-in with a token, the follow goes on at once.
		AppUtils.getInstance().loadAchievements(about);
		// Started with the returned intent, About us follows at once. A second click then reports
		// an existing follow.
		AboutUs back = start(AboutUs.class, returned);
		assertEquals(back.getString(R.string.tweet_follow_success), latestToast());
		assertTrue(achieved(AppUtils.ACHIEVEMENT_FOLLOW_TWITTER));
		back.findViewById(R.id.buttonFollow).performClick();
		idle();
		assertEquals(back.getString(R.string.tweet_follow_already), latestToast());
		// Started with no caller to go back to, the signed-in screen just closes.
		assertTrue(start(TwitterAPI.class, new Intent()).isFinishing());
	}

	@Test
	public void theSettingsDialogTogglesMusicSoundAndAds() throws Exception {
		// Each of these five screens opens the same settings dialog from the menu key, with the
		// resume button hidden.
		Activity[] screens = { start(MainActivity.class, new Intent()), start(ChooseWorld.class, new Intent()),
				start(Help.class, new Intent()), start(AboutUs.class, new Intent()), start(Attributions.class, new Intent()) };
		for (Activity screen : screens) {
			press(screen, KeyEvent.KEYCODE_MENU);
			Dialog settings = ShadowDialog.getLatestDialog();
			assertTrue(settings.isShowing());
			assertEquals(View.GONE, settings.findViewById(R.id.resumeButton).getVisibility());
			press(screen, KeyEvent.KEYCODE_MENU);
			// A menu key sent to the dialog itself closes it.
			settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			assertFalse(settings.isShowing());
		}
		// The start's beta check turned the music off; it goes on again for the rest.
		AppUtils.getInstance().setMusic(screens[0], true);
		// ChooseLevel needs a world extra to start.
		ChooseLevel levels = start(ChooseLevel.class, new Intent().putExtra("world", "world"));
		press(levels, KeyEvent.KEYCODE_MENU);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals(levels.getString(R.string.settings_title),
				((TextView) settings.findViewById(R.id.textSettingsTitle)).getText().toString());
		Button close = (Button) settings.findViewById(R.id.closeSettings);
		assertEquals(levels.getString(R.string.settings_exit), close.getText().toString());
		// The close button uses the game's own font.
		assertEquals(AppUtils.getInstance().getSpotFont(levels), close.getTypeface());

		ImageView music = (ImageView) settings.findViewById(R.id.ImageSettingsMusic);
		ImageView sound = (ImageView) settings.findViewById(R.id.ImageSettingsSound);
		View noAds = settings.findViewById(R.id.ImageSettingsNoAds);
		assertEquals(R.drawable.settings_musicon, drawableOf(music));
		assertEquals(R.drawable.settings_soundon, drawableOf(sound));
		assertTrue(musicPlaying());
		// Each music click flips both the icon and the playback.
		music.performClick();
		assertEquals(R.drawable.settings_musicoff, drawableOf(music));
		assertFalse(musicPlaying());
		music.performClick();
		assertEquals(R.drawable.settings_musicon, drawableOf(music));
		assertTrue(musicPlaying());
		// Sound is stored as soundOn in the game preferences, so the flag outlasts the dialog.
		sound.performClick();
		assertEquals(R.drawable.settings_soundoff, drawableOf(sound));
		assertFalse(levels.getSharedPreferences(AppUtils.PREFS_NAME, 0).getBoolean("soundOn", true));

		assertEquals(View.VISIBLE, noAds.getVisibility());
		noAds.performClick();
		assertEquals(levels.getString(R.string.network_required), latestToast());
		setOnline(true);
		noAds.performClick();
		// A click online leaves ads on; they go off only when a purchase response arrives.
		assertTrue(AppUtils.getInstance().isAdsOn(levels));
		close.performClick();
		assertFalse(settings.isShowing());

		// Once ads are unlocked the control hides the next time the dialog shows.
		AppUtils.getInstance().unlockAds(levels);
		press(levels, KeyEvent.KEYCODE_MENU);
		// Android prepares a managed dialog on every show; Robolectric's showDialog only on its first.
		levels.onPrepareDialog(AppUtils.DIALOG_SETTINGS, settings);
		// The control hides once ads are unlocked.
		assertEquals(View.GONE, noAds.getVisibility());
	}

	@Test
	public void musicPersistsAndIsHandedOnBetweenMenuScreens() throws Exception {
		ActivityController<AboutUs> main = controller(AboutUs.class, new Intent()).setup();
		assertTrue(musicPlaying());
		// The music setting persists, so the next screen starts silent.
		AppUtils.getInstance().setMusic(main.get(), false);
		ActivityController<Help> help = controller(Help.class, new Intent()).setup();
		assertFalse(musicPlaying());
		AppUtils.getInstance().setMusic(help.get(), true);
		// With music on again, a pause and resume restarts it.
		help.pause().resume();
		assertTrue(musicPlaying());

		// Back keeps the music for the screen below; any other pause stops it.
		press(help.get(), KeyEvent.KEYCODE_BACK);
		// Back keeps the flag cleared for this one pause, so the music goes on.
		help.pause();
		assertTrue(musicPlaying());
		// A plain pause of the lower screen stops the music.
		main.pause();
		assertFalse(musicPlaying());
	}
}
