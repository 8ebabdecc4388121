/*
 * Tests of play, scoring, achievements, sharing, the shop, billing and ads, mostly driven through
 * PlayLevel with StoryTest's clock helpers. Before each test the database is seeded and the
 * Scoreloop manager's achievement and increment maps are cleared by reflection. Achievements are
 * then reloaded, so every test starts with none achieved. Games start from explicit extras: arcade
 * uses GameMode 1, and story uses GameMode 0 plus a world, a level name and its number. Scores,
 * game items and the online state are set directly, and social sign-ins, purchase responses and ad
 * banners are checked through what PlayLevel, the API activities and the database show.
 */
package spot.allezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spot.allezo.StoryTest.holdClock;
import static spot.allezo.StoryTest.idleFor;
import static spot.allezo.StoryTest.progress;
import static spot.allezo.StoryTest.solveScreen;
import static spot.allezo.StoryTest.tick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import allezo.billing.Consts;
import allezo.billing.ResponseHandler;

import com.facebook.android.Facebook;
import com.google.ads.AdView;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.scoreloop.client.android.ui.ShopScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ServicesTest extends SpotTestCase {

	@Before
	public void seedAndForgetAchievements() throws Exception {
		seed();
		((Map<?, ?>) field(ScoreloopManagerSingleton.get(), "achievements")).clear();
		((Map<?, ?>) field(ScoreloopManagerSingleton.get(), "increments")).clear();
		AppUtils.getInstance().loadAchievements(start(Attributions.class, new Intent()));
	}

	private static Achievement achievement(String id) {
		return ScoreloopManagerSingleton.get().getAchievement(id);
	}

	/**
	 * Each started game is passed through StoryTest.holdClock before use.
	 */
	private PlayLevel arcade(boolean ads, String items) {
		return holdClock(start(PlayLevel.class, new Intent(app(), PlayLevel.class).putExtra("GameMode", 1)
				.putExtra("Time", 70).putExtra("ads", ads).putExtra("GameItems", items)));
	}

	private PlayLevel story(String level, int nlevel) {
		return holdClock(start(PlayLevel.class, new Intent(app(), PlayLevel.class).putExtra("GameMode", 0)
				.putExtra("world", "world").putExtra("level", level).putExtra("nlevel", nlevel)
				.putExtra("Time", 70).putExtra("ads", false).putExtra("GameItems", "")));
	}

	/** Runs the clock's tick until the time is gone, then lets the score dialog come up. */
	private static Dialog timeOut(PlayLevel p) throws Exception {
		tick(p, progress(p));
		idleFor(1500);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Entry names of the visible hint images, separated by spaces, such as "glass_bronze
	 * glass_bronze glass_silver".
	 */
	private static String hints(PlayLevel p) {
		String names = "";
		for (int id : new int[] { R.id.hint1, R.id.hint2, R.id.hint3 }) {
			ImageView hint = (ImageView) p.findViewById(id);
			if (hint.getVisibility() == View.VISIBLE) names += p.getResources().getResourceEntryName(drawableOf(hint)) + " ";
		}
		return names.trim();
	}

	@Test
	public void arcadePlaysEveryUnlockedScreenWithMilestones() throws Exception {
		PlayLevel p = arcade(false, "");
		// Arcade loads all 120 unlocked screens.
		assertEquals(120, ((java.util.List<?>) field(p, "listaPantallas")).size());
		// Worked trace: play starts with two bronze hints, and a third bronze appears after 9
		// solved screens. That third turns silver after 19 and gold after 29, with the inner loop
		// checking the count between milestones.
		String[] expected = { "glass_bronze glass_bronze glass_bronze", "glass_bronze glass_bronze glass_silver",
				"glass_bronze glass_bronze glass_gold" };
		for (int milestone = 0; milestone < 3; milestone++) {
			for (int screen = 0; screen < (milestone == 0 ? 9 : 10); screen++) {
				assertEquals("glass_bronze glass_bronze" + (milestone == 0 ? "" : milestone == 1 ? " glass_bronze" : " glass_silver"), hints(p));
				solveScreen(p);
				// Gives the game time to move on after each solved screen before the hints are
				// read.
				idleFor(2500);
			}
			assertEquals(expected[milestone], hints(p));
		}
		// Online, a timed-out arcade game submits its score, shows the arcade message and no
		// continue button. Retry sets ACTION_RETRY in the result.
		setOnline(true);
		Dialog dialog = timeOut(p);
		assertEquals(p.getString(R.string.score_arcade),
				((TextView) dialog.findViewById(R.id.textScoreMessage)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.continuelevel).getVisibility());
		int score = (Integer) field(p, "score");
		assertTrue(ScoreloopManagerSingleton.get().getScores().contains((double) score));
		dialog.findViewById(R.id.retryLevel).performClick();
		assertEquals(AppUtils.ACTION_RETRY, shadowOf(p).getResultIntent().getIntExtra(AppUtils.LEVEL_ACTION, 0));
	}

	@Test
	public void arcadeScoresSendAchievementsAndTopTheHighScores() throws Exception {
		PlayLevel offline = arcade(false, "");
		// The score is set through reflection so thresholds can be tested without playing.
		java.lang.reflect.Field score = PlayLevel.class.getDeclaredField("score");
		score.setAccessible(true);
		score.set(offline, 7777);
		int before = ScoreloopManagerSingleton.get().getScores().size();
		timeOut(offline);
		// Offline, no score is submitted.
		assertEquals(before, ScoreloopManagerSingleton.get().getScores().size());

		setOnline(true);
		PlayLevel p = arcade(false, "");
		// 5000 reaches the 1000 and 5000 awards, not 10000, and counts as a first game.
		score.set(p, 5000);
		timeOut(p);
		assertTrue(achievement(AppUtils.ACHIEVEMENT_ARCADE_1000).isAchieved());
		assertTrue(achievement(AppUtils.ACHIEVEMENT_ARCADE_5000).isAchieved());
		assertFalse(achievement(AppUtils.ACHIEVEMENT_ARCADE_10000).isAchieved());
		assertTrue(achievement(AppUtils.ACHIEVEMENT_GAMES_1).isAchieved());

		// The first line is skipped as a header. Each later line reads "rank. value", and values
		// must not rise down the list and must include 5000.
		String board = ScreensTest.texts(start(LeaderboardsScreenActivity.class, new Intent()).getWindow().getDecorView());
		String[] lines = board.split("\n");
		int previous = Integer.MAX_VALUE;
		boolean listed = false;
		for (int i = 1; i < lines.length; i++) {
			int value = Integer.parseInt(lines[i].substring(lines[i].indexOf(". ") + 2));
			assertTrue(value <= previous);
			previous = value;
			listed |= value == 5000;
		}
		assertTrue(listed);
	}

	@Test
	public void theShopAnswersUnpaidAndABoughtItemReachesPlay() {
		ShopScreenActivity shop = start(ShopScreenActivity.class, new Intent());
		LinearLayout items = (LinearLayout) ((android.view.ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
		// The shop lists six items, and clicking the fifth finishes with RESULT_CANCELED and no
		// data, the unpaid answer.
		assertEquals(6, items.getChildCount());
		items.getChildAt(4).performClick();
		assertTrue(shop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
		assertNull(shadowOf(shop).getResultIntent());

		// An unlocked item is stored by name with a trailing semicolon, and arcade started with it
		// shows the hourglass.
		AppUtils.getInstance().unlockGameItem(shop, "6018b93b-759f-44b2-9876-2f5327548d62");
		String gameItems = AppUtils.getInstance().getGameItems(shop);
		assertEquals("hourglassBig;", gameItems);
		PlayLevel p = arcade(false, gameItems);
		assertEquals(View.VISIBLE, p.findViewById(R.id.hourglass).getVisibility());
	}

	@Test
	public void achievementsAreSentOnceAndOfflineOnesOnALaterLoad() {
		Activity a = start(Attributions.class, new Intent());
		// Offline, a first send marks the award achieved but still pending, with a toast showing
		// its title and image.
		AppUtils.getInstance().sendAchievement(a, AppUtils.ACHIEVEMENT_FAST);
		Achievement fast = achievement(AppUtils.ACHIEVEMENT_FAST);
		assertTrue(fast.isAchieved());
		assertTrue(fast.needsSubmit());
		assertEquals(fast.getAward().getLocalizedTitle(), latestToast());
		ImageView image = (ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastImage);
		assertEquals(R.drawable.award_default_achieved, drawableOf(image));
		int toasts = ShadowToast.shownToastCount();
		// A second send of the same award shows no new toast.
		AppUtils.getInstance().sendAchievement(a, AppUtils.ACHIEVEMENT_FAST);
		assertEquals(toasts, ShadowToast.shownToastCount());

		setOnline(true);
		// Online, loading submits pending awards, and a new send is submitted at once.
		AppUtils.getInstance().loadAchievements(a);
		assertFalse(fast.needsSubmit());
		AppUtils.getInstance().sendAchievement(a, AppUtils.ACHIEVEMENT_HINTS);
		assertFalse(achievement(AppUtils.ACHIEVEMENT_HINTS).needsSubmit());
	}

	@Test
	public void aWonLastLevelSendsItsAchievements() throws Exception {
		// Solving all five screens of level 12 and waiting for the end earns the fast, hints and
		// world awards. The food world award is not earned.
		PlayLevel p = story("egipto", 12);
		for (int screen = 0; screen < 5; screen++) {
			solveScreen(p);
			idleFor(2500);
		}
		idleFor(1500);
		assertTrue(achievement(AppUtils.ACHIEVEMENT_FAST).isAchieved());
		assertTrue(achievement(AppUtils.ACHIEVEMENT_HINTS).isAchieved());
		assertTrue(achievement(AppUtils.ACHIEVEMENT_WORLD_WORLD).isAchieved());
		assertFalse(achievement(AppUtils.ACHIEVEMENT_WORLD_FOOD).isAchieved());
	}

	@Test
	public void gameCountAwardsAreAchievedWhenTheirCountIsReached() throws Exception {
		// Worked count: the story game counts as 1 and the loop adds 18 more, making 19, short of
		// 20. The next send reaches 20 and achieves it, and its toast text equals the award id
		// here.
		PlayLevel p = story("espana", 1);
		timeOut(p);
		assertTrue(achievement(AppUtils.ACHIEVEMENT_GAMES_1).isAchieved());
		assertFalse(achievement(AppUtils.ACHIEVEMENT_GAMES_20).isAchieved());
		for (int game = 2; game < 20; game++) AppUtils.getInstance().sendAchievement(p, AppUtils.ACHIEVEMENT_GAMES_20);
		assertFalse(achievement(AppUtils.ACHIEVEMENT_GAMES_20).isAchieved());
		AppUtils.getInstance().sendAchievement(p, AppUtils.ACHIEVEMENT_GAMES_20);
		assertTrue(achievement(AppUtils.ACHIEVEMENT_GAMES_20).isAchieved());
		assertEquals(AppUtils.ACHIEVEMENT_GAMES_20, latestToast());
		assertFalse(achievement(AppUtils.ACHIEVEMENT_GAMES_100).isAchieved());
	}

	@Test
	public void aScoreIsSharedOnTwitter() throws Exception {
		// Clears the cached client so sharing begins signed out.
		setStatic(TwitterAPI.class, "twitter", null);
		ActivityController<PlayLevel> controller = controller(PlayLevel.class, new Intent(app(), PlayLevel.class)
				.putExtra("GameMode", 0).putExtra("world", "world").putExtra("level", "espana")
				.putExtra("nlevel", 1).putExtra("Time", 70).putExtra("ads", false).putExtra("GameItems", ""));
		PlayLevel p = holdClock(controller.setup().get());
		idle();
		Dialog score = timeOut(p);
		score.findViewById(R.id.twitter).performClick();
		assertEquals(p.getString(R.string.network_required), latestToast());
		setOnline(true);
		score.findViewById(R.id.twitter).performClick();
		Intent signIn = nextStarted(p);
		assertEquals("spot.allezo.PlayLevel", signIn.getStringExtra("activity"));

		// With a stored token, sign-in finishes at once and returns with twitter true and
		// CLEAR_TOP. The new intent then opens the post dialog.
		storeTwitterToken();
		TwitterAPI twitter = start(TwitterAPI.class, signIn);
		assertTrue(twitter.isFinishing());
		Intent back = nextStarted(twitter);
		assertTrue(back.getBooleanExtra("twitter", false));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		controller.newIntent(back);
		idle();
		Dialog post = ShadowDialog.getLatestDialog();
		assertTrue(post.isShowing());
		// A string of 150 'w' characters, made by replacing the NUL characters.
		String words = new String(new char[150]).replace('\0', 'w');
		((EditText) post.findViewById(R.id.postscoremessage)).setText(words);
		post.findViewById(R.id.postscorebutton).performClick();
		idle();
		assertEquals(p.getString(R.string.tweet_success), latestToast());
		String tweet = TwitterAPI.getTwitterClient().getStatus();
		// The tweet is cut to 139 characters: the "Level 1 of World in Spot beat me! " prefix, the
		// typed words, and a closing "...".
		assertEquals(139, tweet.length());
		assertTrue(tweet.startsWith("Level 1 of World in Spot beat me! www") && tweet.endsWith("w..."));
		assertTrue(achievement(AppUtils.ACHIEVEMENT_SHARE_TWITTER).isAchieved());

		// Once signed in, the Twitter button opens the post dialog directly; cancel closes it.
		score.findViewById(R.id.twitter).performClick();
		assertTrue(post.isShowing());
		post.findViewById(R.id.cancelpostbutton).performClick();
		assertFalse(post.isShowing());
	}

	@Test
	public void aScoreIsSharedOnFacebook() throws Exception {
		Facebook facebook = (Facebook) field(new FacebookAPI(), "facebook");
		// Clearing the token forces a fresh sign-in.
		facebook.setAccessToken(null);
		PlayLevel p = story("espana", 1);
		Dialog score = timeOut(p);
		setOnline(true);
		score.findViewById(R.id.facebook).performClick();
		Intent signIn = nextStarted(p);
		assertEquals(FacebookAPI.class.getName(), signIn.getComponent().getClassName());
		FacebookAPI api = start(FacebookAPI.class, signIn);
		assertTrue(api.isFinishing());
		assertTrue(FacebookAPI.isFacebookAuthorize());
		String token = facebook.getAccessToken();
		// The sign-in's result code is forwarded to the game, which then opens the post dialog.
		shadowOf(p).receiveResult(signIn, shadowOf(api).getResultCode(), null);
		Dialog post = ShadowDialog.getLatestDialog();
		assertTrue(post.isShowing());
		post.findViewById(R.id.postscorebutton).performClick();
		idle();
		assertEquals(p.getString(R.string.facebook_success), latestToast());
		assertTrue(achievement(AppUtils.ACHIEVEMENT_SHARE_FACEBOOK).isAchieved());

		// A lost session comes back from the stored credentials without a new sign-in.
		facebook.setAccessToken(null);
		assertFalse(FacebookAPI.postToWall("lost"));
		start(FacebookAPI.class, new Intent());
		assertEquals(token, facebook.getAccessToken());
	}

	/**
	 * Counts purchase rows for a product, closing the cursor and database.
	 */
	private static int purchasedRows(String product) {
		DbAdapter db = new DbAdapter(app()).open();
		Cursor c = db.queryPurchasedItem(product);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/**
	 * Scans every world row, reading column 1 as the name and column 2 as its unlock flag; -1
	 * means the world is absent.
	 */
	private static int worldUnlock(String world) {
		DbAdapter db = new DbAdapter(app()).open();
		Cursor c = db.getCursorAllWorlds();
		int unlock = -1;
		while (c.moveToNext()) if (c.getString(1).equals(world)) unlock = c.getInt(2);
		c.close();
		db.close();
		return unlock;
	}

	@Test
	public void purchasesUnlockTheJungleAndRefundsLockItAgain() {
		ChooseWorld worlds = start(ChooseWorld.class, new Intent());
		// Opening ChooseWorld marks the billing database as initialised.
		assertTrue(worlds.getSharedPreferences("SpotPreferences", 0).getBoolean("AppBillingDbInitialize", false));
		// A duplicate purchase response still leaves one row.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "jungle", 0, null);
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "jungle", 0, null);
		assertEquals(1, purchasedRows("jungle"));
		assertEquals(1, worldUnlock("jungle"));
		// The purchase unlocks the world and level 1, and ChooseWorld finishes and starts itself
		// again.
		assertTrue(worlds.isFinishing());
		assertEquals(ChooseWorld.class.getName(), nextStarted(worlds).getComponent().getClassName());
		DbAdapter db = new DbAdapter(app()).open();
		Cursor junglaa = db.getCursorLevelOfWorld("jungle", 1);
		assertEquals(1, junglaa.getInt(junglaa.getColumnIndexOrThrow("unlock")));
		junglaa.close();
		db.close();

		// A refund removes the row and locks the world again.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.REFUNDED, "jungle", 0, null);
		assertEquals(0, purchasedRows("jungle"));
		assertEquals(0, worldUnlock("jungle"));
	}

	@Test
	public void buyingNoAdsTurnsAdsOffAndACancelTurnsThemOn() {
		PlayLevel p = arcade(true, "");
		p.onClickSettings(null);
		setOnline(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.ImageSettingsNoAds).performClick();
		assertTrue(AppUtils.getInstance().isAdsOn(p));
		// The purchase turns ads off, stores a row, and restarts MainActivity with CLEAR_TOP over
		// the finishing game.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, AppUtils.PRODUCT_UNLOCK_ADS, 0, null);
		assertFalse(AppUtils.getInstance().isAdsOn(p));
		assertEquals(1, purchasedRows(AppUtils.PRODUCT_UNLOCK_ADS));
		Intent main = nextStarted(p);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(p.isFinishing());
		// A cancel turns ads back on and removes the row.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, AppUtils.PRODUCT_UNLOCK_ADS, 0, null);
		assertTrue(AppUtils.getInstance().isAdsOn(p));
		assertEquals(0, purchasedRows(AppUtils.PRODUCT_UNLOCK_ADS));
	}

	@Test
	public void adsShowOnlineTheBannerOfflineAndNothingWhenOff() {
		PlayLevel offline = arcade(true, "");
		LinearLayout ads = (LinearLayout) offline.findViewById(R.id.layout_ads);
		// Offline, the custom banner image stands in for the ad.
		assertEquals(R.drawable.custombanner, drawableOf((ImageView) ads.getChildAt(0)));
		setOnline(true);
		PlayLevel online = arcade(true, "");
		ads = (LinearLayout) online.findViewById(R.id.layout_ads);
		assertEquals("Ad", ((AdView) ads.getChildAt(0)).getText().toString());
		float density = online.getResources().getDisplayMetrics().density;
		// The banner is 50 dp tall in pixels; at density 1.5 that is 75.
		assertEquals((int) (50 * density), ads.getLayoutParams().height);
		// With ads off the whole layout is gone.
		assertEquals(View.GONE, arcade(false, "").findViewById(R.id.layout_ads).getVisibility());
	}
}
