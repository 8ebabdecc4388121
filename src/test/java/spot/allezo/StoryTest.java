/*
 * Tests the game's flows on a seeded database: picking a world and a level, playing a level to
 * success or to a time-out, using items, pausing, and editing a screen's differences. They also
 * check the scoring, tap and unlock rules. The database is seeded before every test, and play
 * starts a level and pins its clock so that tick advances it one step at a time. Taps are sent as
 * touch events at pixel coordinates computed from a difference's stored point, the screen density
 * and the heights of the views above the picture. PlayLevel's private state is read through the
 * reflective field helper.
 */
package spot.allezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class StoryTest extends SpotTestCase {

	@Before
	public void seedDb() {
		seed();
	}

	/**
	 * Saves the same score for every level of a world, reading each level's name from the world's
	 * cursor; 800 on each level gives every level three stars.
	 */
	private static void setScore(String world, int score) {
		DbAdapter db = new DbAdapter(app()).open();
		Cursor levels = db.getCursorAllLevelsOfWorld(world);
		while (levels.moveToNext()) db.saveScore(levels.getString(levels.getColumnIndexOrThrow("name")), score);
		levels.close();
		db.close();
	}

	private static Cursor level(DbAdapter db, String name) {
		// The cursor is moved to its first row and left open; callers read its columns by
		// position.
		Cursor c = db.getCursorLevel(name);
		c.moveToFirst();
		return c;
	}

	private PlayLevel play(String level, int nlevel, String items) {
		// Game mode 0 in world "world" with a time limit of 70, no ads and a semicolon-separated
		// item list; the clock is then held.
		Intent i = new Intent(app(), PlayLevel.class).putExtra("GameMode", 0).putExtra("world", "world")
				.putExtra("level", level).putExtra("nlevel", nlevel).putExtra("Time", 70)
				.putExtra("ads", false).putExtra("GameItems", items);
		return holdClock(start(PlayLevel.class, i));
	}

	/**
	 * Stops the game's real-time clock and keeps it from restarting, so the test drives it with
	 * tick(): a clock ticking in real time outruns the looper that runs its ticks.
	 */
	static PlayLevel holdClock(PlayLevel p) {
		try {
			// stopTimer halts the running timer, and isCounting is set back to true so the game
			// still reads as counting while no timer runs.
			p.stopTimer();
			java.lang.reflect.Field counting = PlayLevel.class.getDeclaredField("isCounting");
			counting.setAccessible(true);
			counting.set(p, true);
			// Sleeps 60 ms of real time, just over one 50 ms tick, then idles so a tick posted
			// before the stop is handled before the test goes on.
			Thread.sleep(60);
			idle();
		} catch (Exception e) {
			// Reflection failures become test failures instead of checked exceptions for every
			// caller.
			throw new AssertionError(e);
		}
		return p;
	}

	/** Runs n ticks of the game clock, each 50 ms of play. */
	static void tick(PlayLevel p, int n) throws Exception {
		// Each run of this Runnable on the test thread is one tick; in
		// timeRunsOutThroughTicksAndMisses, ten runs lower progress by exactly ten.
		Runnable tick = (Runnable) field(p, "Timer_Tick_ProgressBar");
		for (int i = 0; i < n; i++) tick.run();
	}

	static void tap(Activity activity, float x, float y) {
		// Down and up share a start time, and the up comes 20 ms later, so the activity sees one
		// short tap at (x, y) in pixels.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the difference's first point, on the mirror when asked. */
	static void tapError(PlayLevel p, Error e, boolean onMirror) {
		// Points are scaled by density, and the toolbar and ads heights are added because they sit
		// above the picture. Example: density 2, toolbar 96 px, no ads and a point at (50, 40)
		// give a tap at (100, 176).
		float d = p.getResources().getDisplayMetrics().density;
		float top = p.toolbar.getHeight() + p.adsLayout.getHeight();
		// The mirror sits below the picture and the progress bar, so both heights are added to
		// reach it.
		if (onMirror) top += p.image.getHeight() + p.findViewById(R.id.progressbar).getHeight();
		tap(p, e.getX() * d, e.getY() * d + top);
	}

	static void solveScreen(PlayLevel p) {
		// Taps on a copy, so the loop still covers the differences it started with if the activity
		// replaces the array part way through.
		Error[] errors = p.pantallaErrors.clone();
		for (Error e : errors) tapError(p, e, false);
	}

	static int progress(PlayLevel p) throws Exception {
		// Remaining time in ticks, the same number the progress bar shows.
		return (Integer) field(p, "progressBarValue");
	}

	static int score(PlayLevel p) throws Exception {
		return (Integer) field(p, "score");
	}

	static void idleFor(long ms) {
		// Moves the paused main looper's clock forward by ms and runs all that falls due; this
		// drives the delays after a solved screen and before the result dialog.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void chooseAWorld() {
		ChooseWorld worlds = start(ChooseWorld.class, new Intent(app(), ChooseWorld.class));
		// Three worlds, and the first page is at the left edge, so its left arrow is hidden.
		assertEquals(3, worlds.myPager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, worlds.arrowLeft.getVisibility());
		View page = pageImage(worlds.myPager, R.id.menuWorldImage, R.drawable.world_1);
		View parent = (View) page.getParent();
		// No score is stored yet: 12 levels with up to 3 stars each give 36 possible stars, and
		// none are earned.
		assertEquals("0/36", ((TextView) parent.findViewById(R.id.worldStarsText)).getText().toString());
		assertEquals(View.GONE, parent.findViewById(R.id.worldlock).getVisibility());

		page.performClick();
		Intent levels = nextStarted(worlds);
		assertEquals(ChooseLevel.class.getName(), levels.getComponent().getClassName());
		assertEquals("world", levels.getStringExtra("world"));
		// The ads flag reaches the level list as true.
		assertTrue(levels.getBooleanExtra("ads", false));

		// The arrows page slowly to the locked jungle, which asks the store only when online.
		worlds.onClickArrowRight(null);
		// The pager is settled after each arrow, so the second arrow pages on from the item the
		// first one reached.
		settle(worlds.myPager);
		worlds.onClickArrowRight(null);
		settle(worlds.myPager);
		assertEquals(2, worlds.myPager.getCurrentItem());
		assertEquals(View.INVISIBLE, worlds.arrowRight.getVisibility());
		ImageView jungle = pageImage(worlds.myPager, R.id.menuWorldImage, R.drawable.world_3);
		View lock = ((View) jungle.getParent()).findViewById(R.id.worldlock);
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertEquals(R.drawable.candado, drawableOf((ImageView) lock));
		jungle.performClick();
		// While offline, tapping the locked world only shows the network_required toast.
		assertEquals(worlds.getString(R.string.network_required), latestToast());
		setOnline(true);
		jungle.performClick();
		// Once online, the click starts no activity, and the last world row still has unlock 0.
		assertNull(nextStarted(worlds));
		DbAdapter db = new DbAdapter(app()).open();
		Cursor all = db.getCursorAllWorlds();
		all.moveToLast();
		assertEquals(0, all.getInt(all.getColumnIndexOrThrow("unlock")));
		all.close();
		db.close();
	}

	@Test
	public void theWorldPageIsKeptAndFullWorldsSendStarAchievements() {
		// 800 on each of the first world's 12 levels is 3 stars each, or 36 stars, enough for the
		// 36-star achievement but not the 72-star one.
		setScore("world", 800);
		// Achievements are loaded with an Attributions activity as the context before ChooseWorld
		// counts stars.
		AppUtils.getInstance().loadAchievements(start(Attributions.class, new Intent()));
		org.robolectric.android.controller.ActivityController<ChooseWorld> firstController =
				controller(ChooseWorld.class, new Intent()).setup();
		ChooseWorld first = firstController.get();
		assertTrue(ScoreloopManagerSingleton.get().getAchievement(AppUtils.ACHIEVEMENT_STARS_36).isAchieved());
		assertFalse(ScoreloopManagerSingleton.get().getAchievement(AppUtils.ACHIEVEMENT_STARS_72).isAchieved());
		// The page is changed without animation, and the first instance is paused and stopped
		// before a second one starts, which must open on the same page.
		first.myPager.setCurrentItem(1, false);
		firstController.pause().stop();
		ChooseWorld again = start(ChooseWorld.class, new Intent());
		assertEquals(1, again.myPager.getCurrentItem());
	}

	@Test
	public void chooseALevel() {
		DbAdapter db = new DbAdapter(app()).open();
		// 600 lies between 500 and 799, which scoreRules shows is two stars.
		db.saveScore("espana", 600);
		db.close();
		Intent intent = new Intent(app(), ChooseLevel.class).putExtra("world", "world").putExtra("ads", true);
		ChooseLevel levels = start(ChooseLevel.class, intent);
		ImageView one = (ImageView) levels.findViewById(R.id.level1_image);
		assertEquals(R.drawable.number1, drawableOf(one));
		assertEquals(2, visibleStars(levels, R.id.level1_stars));
		// Level 2 is still locked: it shows the padlock and no stars.
		assertEquals(R.drawable.candado, drawableOf((ImageView) levels.findViewById(R.id.level2_image)));
		assertEquals(0, visibleStars(levels, R.id.level2_stars));
		assertEquals(View.VISIBLE, levels.findViewById(R.id.level12).getVisibility());

		levels.findViewById(R.id.level2_image).performClick();
		// Tapping a locked level starts nothing.
		assertNull(nextStarted(levels));
		one.performClick();
		Intent play = nextStarted(levels);
		assertEquals(PlayLevel.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("GameMode", -1));
		assertEquals("espana", play.getStringExtra("level"));
		assertEquals(1, play.getIntExtra("nlevel", 0));
		assertEquals(70, play.getIntExtra("Time", 0));
		assertTrue(play.getBooleanExtra("ads", false));
		assertEquals("", play.getStringExtra("GameItems"));

		// Retry replays level 1; next starts level 2 only once it is open.
		shadowOf(levels).receiveResult(play, Activity.RESULT_CANCELED,
				new Intent().putExtra("LEVEL_ACTION", 1).putExtra("nlevel", 1));
		Intent replay = nextStarted(levels);
		assertEquals(1, replay.getIntExtra("nlevel", 0));
		shadowOf(levels).receiveResult(replay, Activity.RESULT_CANCELED,
				new Intent().putExtra("LEVEL_ACTION", 2).putExtra("nlevel", 1));
		assertNull(nextStarted(levels));
		// The adapter was closed above and is reopened to unlock francia.
		db.open();
		db.unlockLevel("francia");
		db.close();
		// Level 1 is started again so the next result answers a started intent, and the next level
		// is now francia.
		levels.findViewById(R.id.level1_image).performClick();
		shadowOf(levels).receiveResult(nextStarted(levels), Activity.RESULT_CANCELED,
				new Intent().putExtra("LEVEL_ACTION", 2).putExtra("nlevel", 1));
		assertEquals("francia", nextStarted(levels).getStringExtra("level"));
	}

	/** Counts the visible star images of a level slot. */
	static int visibleStars(Activity a, int id) {
		// Every child of the slot is counted as a star, and hidden or gone ones are left out.
		android.view.ViewGroup g = (android.view.ViewGroup) a.findViewById(id);
		int visible = 0;
		for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
		return visible;
	}

	@Test
	public void playALevelToTheEnd() throws Exception {
		PlayLevel p = play("espana", 1, "");
		String picture = p.getResources().getResourceEntryName(drawableOf(p.image));
		// The picture is one of espana1 to espana5, and the mirror has the same name with _mirror
		// added.
		assertTrue(picture.matches("espana[1-5]"));
		assertEquals(picture + "_mirror", p.getResources().getResourceEntryName(drawableOf(p.mirror)));
		// A tap on either picture marks one difference with a circle on both pictures.
		Error e = p.pantallaErrors[0];
		tapError(p, e, true);
		assertTrue(e.isMarked());
		// One difference found is worth 10 points.
		assertEquals(10, score(p));
		int circles = 0;
		// Circles are the ImageView children of gameLayout, one on each picture.
		for (int i = 0; i < p.gameLayout.getChildCount(); i++) if (p.gameLayout.getChildAt(i) instanceof ImageView) circles++;
		assertEquals(2, circles);
		assertEquals("Score: 10", p.scoreToolbarText.getText().toString());

		// Five screens, each solved and then given 2500 ms for the next one to come up.
		for (int screen = 0; screen < 5; screen++) {
			solveScreen(p);
			idleFor(2500);
		}
		// Another 1500 ms lets the result dialog appear after the last screen.
		idleFor(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(p.getString(R.string.score_success),
				((TextView) dialog.findViewById(R.id.textScoreMessage)).getText().toString());
		assertTrue(dialog.findViewById(R.id.star1) != null);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.continuelevel).getVisibility());
		int total = score(p);
		// 25 finds, five screen bonuses of 10 plus the percent of time left, two unused glasses.
		assertTrue(total > 250 + 5 * 10 + 5 * 80 + 200 && total <= 250 + 5 * 110 + 200);
		DbAdapter db = new DbAdapter(app()).open();
		// The stored score equals the final score, and the next level, francia, is now unlocked.
		assertEquals(total, level(db, "espana").getInt(3));
		assertEquals(1, level(db, "francia").getInt(5));
		db.close();

		dialog.findViewById(R.id.continuelevel).performClick();
		assertTrue(p.isFinishing());
		// Continue finishes the level with LEVEL_ACTION 2, next level.
		assertEquals(2, shadowOf(p).getResultIntent().getIntExtra("LEVEL_ACTION", 0));
	}

	@Test
	public void timeRunsOutThroughTicksAndMisses() throws Exception {
		PlayLevel p = play("espana", 1, "");
		ProgressBar bar = (ProgressBar) p.findViewById(R.id.progressbar);
		int max = bar.getMax();
		// A limit of 70 at 50 ms per tick gives a bar of 70 × 1000 / 50 = 1400 ticks.
		assertEquals(70 * 1000 / 50, max);
		int start = progress(p);
		tick(p, 10);
		assertEquals(start - 10, progress(p));
		assertEquals(start - 10, bar.getProgress());
		// With most of the time left, the bar is green.
		assertEquals(shadowOf(bar.getProgressDrawable()).getCreatedFromResId(), R.drawable.progress_green);
		// A miss, a tap inside a picture far from any difference, costs 15% of the time.
		int before = progress(p);
		// One pixel above the picture's bottom edge at x = 1 is inside the picture but away from
		// every difference; 15% of 1400 is 210 ticks.
		tap(p, 1, p.toolbar.getHeight() + p.image.getHeight() - 1);
		assertEquals(before - (int) (max * 0.15), progress(p));
		// Two more misses near the picture's top edge, then a tick, turn the bar yellow; two more
		// misses and a tick turn it red.
		tap(p, 1, p.toolbar.getHeight() + 1);
		tap(p, 1, p.toolbar.getHeight() + 1);
		tick(p, 1);
		assertEquals(R.drawable.progress_yellow, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
		tap(p, 1, p.toolbar.getHeight() + 1);
		tap(p, 1, p.toolbar.getHeight() + 1);
		tick(p, 1);
		assertEquals(R.drawable.progress_red, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
		// The time taken is now 10 + 7 × 210 + 2 = 1482 ticks, more than the 1400 there were, and
		// progress reads exactly 0.
		for (int i = 0; i < 2; i++) tap(p, 1, p.toolbar.getHeight() + 1);
		assertEquals(0, progress(p));
		// A tick at zero and 1500 ms of looper time bring up the time-out dialog.
		tick(p, 1);
		idleFor(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.score_over),
				((TextView) dialog.findViewById(R.id.textScoreMessage)).getText().toString());
		// A failed level has no continue button; retry finishes with LEVEL_ACTION 1 for the same
		// level.
		assertEquals(View.GONE, dialog.findViewById(R.id.continuelevel).getVisibility());
		dialog.findViewById(R.id.retryLevel).performClick();
		assertTrue(p.isFinishing());
		assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("LEVEL_ACTION", 0));
		assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("nlevel", 0));
	}

	@Test
	public void itemsSolveDifferencesAndBuyTime() throws Exception {
		PlayLevel p = play("espana", 1, "glassSilver;hourglassSmall;hourglassBig;iceSpell;");
		ImageView hint1 = (ImageView) p.findViewById(R.id.hint1);
		ImageView hint2 = (ImageView) p.findViewById(R.id.hint2);
		// With these items, the first slot shows a bronze glass, the silver glass fills the second
		// and the third is hidden.
		assertEquals(R.drawable.glass_bronze, drawableOf(hint1));
		assertEquals(R.drawable.glass_silver, drawableOf(hint2));
		assertEquals(View.INVISIBLE, p.findViewById(R.id.hint3).getVisibility());
		ImageView hourglass = (ImageView) p.findViewById(R.id.hourglass);
		// With both hourglasses bought, only the big one is shown.
		assertEquals(R.drawable.hourglass_big, drawableOf(hourglass));

		hint2.performClick();
		int marked = 0;
		for (Error e : p.pantallaErrors) if (e.isMarked()) marked++;
		// The silver glass marks two differences without adding score, and then it disappears.
		assertEquals(2, marked);
		assertEquals(0, score(p));
		assertEquals(View.INVISIBLE, hint2.getVisibility());

		int max = ((ProgressBar) p.findViewById(R.id.progressbar)).getMax();
		tick(p, max / 2);
		hourglass.performClick();
		// After half the bar has ticked away, the big hourglass fills it back to full, and it can
		// be used once.
		assertEquals(max, progress(p));
		assertEquals(View.INVISIBLE, hourglass.getVisibility());

		p.findViewById(R.id.icespell).performClick();
		// The ice spell sets freeze and stops counting; a miss while frozen costs no time, and
		// after 4000 ms the clock runs again.
		assertTrue((Boolean) field(p, "freeze"));
		assertFalse((Boolean) field(p, "isCounting"));
		int frozen = progress(p);
		tap(p, 1, p.toolbar.getHeight() + 1);
		assertEquals(frozen, progress(p));
		idleFor(4000);
		assertFalse((Boolean) field(p, "freeze"));
		assertTrue((Boolean) field(p, "isCounting"));
		// The thaw restarted the real timer, so it is held again before the test ends.
		holdClock(p);
	}

	@Test
	public void pauseStopsTheClockUntilResume() throws Exception {
		PlayLevel p = play("espana", 1, "");
		// The back key opens the pause dialog and stops the clock.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing());
		assertTrue((Boolean) field(p, "paused"));
		assertFalse((Boolean) field(p, "isCounting"));
		assertEquals(p.getString(R.string.settings_paused_title),
				((TextView) pause.findViewById(R.id.textSettingsTitle)).getText().toString());
		pause.findViewById(R.id.ImageSettingsSound).performClick();
		// The sound toggle writes soundOn false into the app's preferences.
		assertFalse(p.getSharedPreferences(AppUtils.PREFS_NAME, 0).getBoolean("soundOn", true));
		pause.findViewById(R.id.resumeButton).performClick();
		idle();
		assertFalse((Boolean) field(p, "paused"));
		assertTrue((Boolean) field(p, "isCounting"));
		// Resuming restarted the real timer, so it is held again.
		holdClock(p);

		// Paused and resumed between two screens, the next screen's clock still starts.
		solveScreen(p);
		p.onClickSettings(null);
		idle();
		// The same dialog object is shown again, so the earlier reference still reaches its
		// buttons.
		pause.findViewById(R.id.resumeButton).performClick();
		idleFor(2500);
		assertTrue((Boolean) field(p, "isCounting"));
		holdClock(p);

		p.onClickSettings(null);
		idle();
		// Closing from the pause dialog finishes the level with no result intent set.
		pause.findViewById(R.id.closeSettings).performClick();
		assertTrue(p.isFinishing());
		assertNull(shadowOf(p).getResultIntent());
	}

	@Test
	public void theEditorSavesFiveErrorsToTheScreen() throws Exception {
		PlayLevel p = play("espana", 1, "");
		View editor = p.findViewById(R.id.toolbar_editMode);
		// The editor toolbar stays hidden in a normal game.
		assertEquals(View.GONE, editor.getVisibility());
		p.onClickEditSave(null);
		assertEquals("You must define 5 errors, and you defined 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The first error gets two points, and delete drops the last one, so only 10,20 is left
		// when it is saved.
		p.addDataToCurrentError(10, 20);
		p.addDataToCurrentError(30, 40);
		p.findViewById(R.id.edit_circle_delete).performClick();
		p.findViewById(R.id.edit_circle_save).performClick();
		// Four more single-point errors make five in all.
		for (int i = 1; i < 5; i++) {
			p.addDataToCurrentError(i, i);
			p.onClickEditCircleSave(null);
		}
		p.findViewById(R.id.edit_circle_concat).performClick();
		// The concat button switches its own image to circle_concat.
		assertEquals(R.drawable.circle_concat, drawableOf((ImageView) p.findViewById(R.id.edit_circle_concat)));
		p.findViewById(R.id.edit_save_pantalla).performClick();
		assertEquals("Saved succesfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		DbAdapter db = new DbAdapter(app()).open();
		Cursor screen = db.getCursorPantalla((Integer) field(p, "currentPantalla"));
		// Errors are joined with ';', and each point is written as x,y.
		assertEquals("10,20;1,1;2,2;3,3;4,4", screen.getString(screen.getColumnIndexOrThrow("errors")));
		screen.close();
		db.close();
	}

	@Test
	public void generatePopulateDbLogsEachLevelsScreens() {
		Attributions activity = start(Attributions.class, new Intent());
		DbAdapter db = new DbAdapter(app()).open();
		// The log is cleared so only this call's lines are counted.
		ShadowLog.clear();
		SpotWorlds.getInstance().generatePopulateDb(activity, db);
		int entries = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("spot.SpotWorlds")) {
			if (item.msg.startsWith("tmpLevel = ")) entries++;
		}
		// One tmpLevel line for each level: 3 worlds of 12.
		assertEquals(36, entries);
		// The first tmpLevel line is the second line logged under this tag.
		String first = ShadowLog.getLogsForTag("spot.SpotWorlds").get(1).msg;
		assertTrue(first.startsWith("tmpLevel = W1NIVEL_1;mDbHelper.createPantalla(tmpLevel, tmpLevel + \"1.jpg\",\"122,69&97,68&141,86;"));
		db.close();
	}

	@Test
	public void tapRules() throws Exception {
		// The hit radius is strict: a point exactly accuracy away misses.
		Error e = new Error("100,100&150,100", 15);
		// With accuracy 15 around (100,100), a point 14 away hits and one 15 away misses; the
		// second point, (150,100), also counts, so 14.9 away from it hits.
		assertTrue(e.matches(new Point(114, 100)));
		assertFalse(e.matches(new Point(115, 100)));
		assertTrue(e.matches(new Point(150, 114.9f)));

		// One tap marks one difference, even where two overlap.
		PlayLevel p = play("espana", 1, "");
		// The second difference is placed on the first one's point, so a single tap could match
		// both.
		p.pantallaErrors[1] = new Error(p.pantallaErrors[0].getX() + "," + p.pantallaErrors[0].getY(), 15);
		tapError(p, p.pantallaErrors[0], false);
		assertTrue(p.pantallaErrors[0].isMarked());
		assertFalse(p.pantallaErrors[1].isMarked());
		// A second tap on the same spot marks the remaining difference, for 20 points in all.
		tapError(p, p.pantallaErrors[0], false);
		assertTrue(p.pantallaErrors[1].isMarked());
		assertEquals(20, score(p));
	}

	@Test
	public void scoreRules() throws Exception {
		AppUtils u = AppUtils.getInstance();
		// Star thresholds: any score up to 499 is one star, 500 to 799 is two, and 800 or more is
		// three, while 0 gives none.
		assertEquals(0, u.getStarsOfScore(0));
		assertEquals(1, u.getStarsOfScore(499));
		assertEquals(2, u.getStarsOfScore(500));
		assertEquals(2, u.getStarsOfScore(799));
		assertEquals(3, u.getStarsOfScore(800));

		// Only a better score is stored; the last level unlocks nothing.
		PlayLevel p = play("egipto", 12, "");
		// 300 is saved and then 200; only the higher score stays.
		p.storeLevelScore(300);
		p.storeLevelScore(200);
		DbAdapter db = new DbAdapter(app()).open();
		assertEquals(300, level(db, "egipto").getInt(3));
		java.lang.reflect.Field success = PlayLevel.class.getDeclaredField("success");
		success.setAccessible(true);
		// success is set so unlockLevel acts as after a won level; level 12 is the world's last,
		// so the only open level is still the one seeded open.
		success.set(p, true);
		p.unlockLevel();
		Cursor unlocked = db.getCursorAllLevelsOfWorld("world");
		int open = 0;
		while (unlocked.moveToNext()) open += unlocked.getInt(unlocked.getColumnIndexOrThrow("unlock"));
		assertEquals(1, open);
		db.close();
	}

	@Test
	public void itemCountsAndUpgrades() throws Exception {
		// Each row holds an item list, then the expected drawables for hint1, hint2 and hint3,
		// where null means hidden.
		String[][] cases = {
				{ "glassBronze;", "glass_bronze", "glass_bronze", "glass_bronze" },
				{ "glassGold;", "glass_bronze", "glass_gold", null },
				{ "glassSilver;glassGold;", "glass_silver", "glass_gold", null },
				{ "glassBronze;glassSilver;", "glass_bronze", "glass_bronze", "glass_silver" } };
		for (String[] c : cases) {
			PlayLevel p = play("espana", 1, c[0]);
			int[] hints = { R.id.hint1, R.id.hint2, R.id.hint3 };
			for (int i = 0; i < 3; i++) {
				ImageView hint = (ImageView) p.findViewById(hints[i]);
				if (c[i + 1] == null) {
					// The item list is the assertion message, so a failing row names itself.
					assertEquals(c[0], View.INVISIBLE, hint.getVisibility());
				} else {
					assertEquals(c[0], c[i + 1], p.getResources().getResourceEntryName(drawableOf(hint)));
				}
			}
		}
		// A small hourglass never replaces a big one, and adds 30% up to the full time.
		PlayLevel p = play("espana", 1, "hourglassBig;hourglassSmall;");
		// Tag "2" marks the big hourglass, which is kept over the small one.
		assertEquals("2", p.findViewById(R.id.hourglass).getTag());
		p = play("espana", 1, "hourglassSmall;");
		int max = ((ProgressBar) p.findViewById(R.id.progressbar)).getMax();
		// The small hourglass is used after a tenth of the bar is spent: with 1400 ticks, 1260 +
		// 420 is capped at 1400.
		tick(p, max / 10);
		p.findViewById(R.id.hourglass).performClick();
		assertEquals(max, progress(p));
	}
}
