/*
 * Robolectric tests of MainActivity, built on SpotTestCase helpers such as start, nextStarted and
 * setOnline. They check the first-start seeding and that a later start keeps saved scores, and
 * that the beta notice shows and finishes the activity when dismissed. They also check that every
 * menu page starts its screen with the expected extras, and how arcade-retry and shop results are
 * handled.
 */
package spot.allezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ShopScreenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class MainActivityTest extends SpotTestCase {

	private MainActivity startMain() {
		return start(MainActivity.class, new Intent(app(), MainActivity.class));
	}

	/**
	 * Reads the row count and closes the cursor, so assertions leave no cursor open.
	 */
	private static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/**
	 * Same order as MainActivity's MENU_IMAGES. tapMenu looks up each page's image by this
	 * drawable, so the two arrays must change together.
	 */
	private static final int[] MENU = { R.drawable.menu_button_play, R.drawable.menu_button_arcade,
			R.drawable.menu_button_help, R.drawable.menu_button_highscores, R.drawable.menu_button_market,
			R.drawable.menu_button_aboutus, R.drawable.menu_button_exit };

	/**
	 * Jumping without animation skips the arrow scroll lock entirely; the click then goes to the
	 * image showing that page's expected drawable.
	 */
	private static void tapMenu(MainActivity main, int position) {
		main.myPager.setCurrentItem(position, false);
		pageImage(main.myPager, R.id.menuImage, MENU[position]).performClick();
	}

	@Test
	public void firstStartSeedsTheDatabaseAndALaterStartKeepsScores() {
		MainActivity main = startMain();
		DbAdapter db = new DbAdapter(app()).open();
		// Row counts the seeding must give; the 120 unlocked screens are also what arcade play
		// loads.
		assertEquals(3, count(db.getCursorAllWorlds()));
		assertEquals(12, count(db.getCursorAllLevelsOfWorld("jungle")));
		assertEquals(5, count(db.getCursorPantallasOfNivel("espana")));
		assertEquals(120, count(db.getCursorAllUnlockedPantallas()));
		assertEquals(1, main.getSharedPreferences(AppUtils.PREFS_NAME, 0).getInt("dbversion", -1));
		// espana is level 1 of world, so the check after the second start reads this same score
		// back.
		db.saveScore("espana", 640);
		db.close();

		// A second start finds the version already stored and must not reseed, so the 640
		// survives.
		startMain();
		db = new DbAdapter(app()).open();
		Cursor level = db.getCursorLevelOfWorld("world", 1);
		assertEquals(640, level.getInt(level.getColumnIndexOrThrow("score")));
		level.close();
		db.close();
	}

	@Test
	public void theBetaNoticeShowsAndDismissingItFinishes() {
		MainActivity main = startMain();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(main.getString(R.string.beta_dialog_title), shadowOf(notice).getTitle().toString());
		assertFalse(main.isFinishing());
		// Dismissing the notice both finishes the activity and stores betaPeriodExpired in
		// SpotPreferences.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertTrue(main.getSharedPreferences("SpotPreferences", 0).getBoolean("betaPeriodExpired", false));
	}

	@Test
	public void onlineTheBetaCheckAsksTheTimeService() throws Exception {
		List<String> requests = webServices().requests;
		setOnline(true);
		startMain();
		// Online, the start makes exactly this one request, and the notice still shows.
		assertEquals("[GET /TimeService/V1/getTime]", requests.toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void eachMenuPageStartsItsScreen() {
		MainActivity main = startMain();
		assertEquals(View.INVISIBLE, main.arrowLeft.getVisibility());
		assertEquals(7, main.myPager.getAdapter().getCount());

		tapMenu(main, AppUtils.MENU_PLAY);
		assertEquals(ChooseWorld.class.getName(), nextStarted(main).getComponent().getClassName());

		tapMenu(main, AppUtils.MENU_ARCADE);
		Intent arcade = nextStarted(main);
		assertEquals(PlayLevel.class.getName(), arcade.getComponent().getClassName());
		assertEquals(AppUtils.MODE_ARCADE, arcade.getIntExtra(AppUtils.GAME_MODE, -1));
		assertEquals(AppUtils.PLAY_TIME, arcade.getIntExtra(AppUtils.TIME, -1));
		// On a fresh install ads are on and the owned game items string is empty.
		assertTrue(arcade.getBooleanExtra(AppUtils.ADS, false));
		assertEquals("", arcade.getStringExtra(AppUtils.GAME_ITEMS));

		tapMenu(main, AppUtils.MENU_HELP);
		assertEquals(Help.class.getName(), nextStarted(main).getComponent().getClassName());
		tapMenu(main, AppUtils.MENU_HIGHSCORES);
		assertEquals(LeaderboardsScreenActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		tapMenu(main, AppUtils.MENU_SHOP);
		assertEquals(ShopScreenActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		tapMenu(main, AppUtils.MENU_ABOUTUS);
		assertEquals(AboutUs.class.getName(), nextStarted(main).getComponent().getClassName());
		tapMenu(main, AppUtils.MENU_EXIT);
		// The exit page is the last one, so the right arrow is hidden there.
		assertEquals(View.INVISIBLE, main.arrowRight.getVisibility());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRetryResultStartsArcadeAgainAndAShopResultUnlocksItsItem() {
		MainActivity main = startMain();
		tapMenu(main, AppUtils.MENU_ARCADE);
		Intent retry = new Intent().putExtra(AppUtils.LEVEL_ACTION, AppUtils.ACTION_RETRY);
		// The result code is RESULT_CANCELED, yet arcade restarts, because only the action extra
		// is checked.
		shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, retry);
		Intent arcade = nextStarted(main);
		assertEquals(AppUtils.MODE_ARCADE, arcade.getIntExtra(AppUtils.GAME_MODE, -1));

		tapMenu(main, AppUtils.MENU_SHOP);
		// The id maps to the stored item name shown below, which ends in a semicolon.
		Intent bought = new Intent().putExtra(ShopScreenActivity.GAME_ITEM_ID, "b6bfd968-1d33-43fd-b7f1-4ade0c6e41d8");
		shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, bought);
		assertEquals("iceSpell;", AppUtils.getInstance().getGameItems(main));
	}
}
