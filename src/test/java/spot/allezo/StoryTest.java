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

	private static void setScore(String world, int score) {
		DbAdapter db = new DbAdapter(app()).open();
		Cursor levels = db.getCursorAllLevelsOfWorld(world);
		while (levels.moveToNext()) db.saveScore(levels.getString(levels.getColumnIndexOrThrow("name")), score);
		levels.close();
		db.close();
	}

	private static Cursor level(DbAdapter db, String name) {
		Cursor c = db.getCursorLevel(name);
		c.moveToFirst();
		return c;
	}

	private PlayLevel play(String level, int nlevel, String items) {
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
			p.stopTimer();
			java.lang.reflect.Field counting = PlayLevel.class.getDeclaredField("isCounting");
			counting.setAccessible(true);
			counting.set(p, true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return p;
	}

	/** Runs n ticks of the game clock, each 50 ms of play. */
	static void tick(PlayLevel p, int n) throws Exception {
		Runnable tick = (Runnable) field(p, "Timer_Tick_ProgressBar");
		for (int i = 0; i < n; i++) tick.run();
	}

	static void tap(Activity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the difference's first point, on the mirror when asked. */
	static void tapError(PlayLevel p, Error e, boolean onMirror) {
		float d = p.getResources().getDisplayMetrics().density;
		float top = p.toolbar.getHeight() + p.adsLayout.getHeight();
		if (onMirror) top += p.image.getHeight() + p.findViewById(R.id.progressbar).getHeight();
		tap(p, e.getX() * d, e.getY() * d + top);
	}

	static void solveScreen(PlayLevel p) {
		Error[] errors = p.pantallaErrors.clone();
		for (Error e : errors) tapError(p, e, false);
	}

	static int progress(PlayLevel p) throws Exception {
		return (Integer) field(p, "progressBarValue");
	}

	static int score(PlayLevel p) throws Exception {
		return (Integer) field(p, "score");
	}

	static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void chooseAWorld() {
		ChooseWorld worlds = start(ChooseWorld.class, new Intent(app(), ChooseWorld.class));
		assertEquals(3, worlds.myPager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, worlds.arrowLeft.getVisibility());
		View page = pageImage(worlds.myPager, R.id.menuWorldImage, R.drawable.world_1);
		View parent = (View) page.getParent();
		assertEquals("0/36", ((TextView) parent.findViewById(R.id.worldStarsText)).getText().toString());
		assertEquals(View.GONE, parent.findViewById(R.id.worldlock).getVisibility());

		page.performClick();
		Intent levels = nextStarted(worlds);
		assertEquals(ChooseLevel.class.getName(), levels.getComponent().getClassName());
		assertEquals("world", levels.getStringExtra("world"));
		assertTrue(levels.getBooleanExtra("ads", false));

		// The arrows page slowly to the locked jungle, which asks the store only when online.
		worlds.onClickArrowRight(null);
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
		assertEquals(worlds.getString(R.string.network_required), latestToast());
		setOnline(true);
		jungle.performClick();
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
		setScore("world", 800);
		AppUtils.getInstance().loadAchievements(start(Attributions.class, new Intent()));
		org.robolectric.android.controller.ActivityController<ChooseWorld> firstController =
				controller(ChooseWorld.class, new Intent()).setup();
		ChooseWorld first = firstController.get();
		assertTrue(ScoreloopManagerSingleton.get().getAchievement(AppUtils.ACHIEVEMENT_STARS_36).isAchieved());
		assertFalse(ScoreloopManagerSingleton.get().getAchievement(AppUtils.ACHIEVEMENT_STARS_72).isAchieved());
		first.myPager.setCurrentItem(1, false);
		firstController.pause().stop();
		ChooseWorld again = start(ChooseWorld.class, new Intent());
		assertEquals(1, again.myPager.getCurrentItem());
	}

	@Test
	public void chooseALevel() {
		DbAdapter db = new DbAdapter(app()).open();
		db.saveScore("espana", 600);
		db.close();
		Intent intent = new Intent(app(), ChooseLevel.class).putExtra("world", "world").putExtra("ads", true);
		ChooseLevel levels = start(ChooseLevel.class, intent);
		ImageView one = (ImageView) levels.findViewById(R.id.level1_image);
		assertEquals(R.drawable.number1, drawableOf(one));
		ViewGroupStars stars = new ViewGroupStars(levels, R.id.level1_stars);
		assertEquals(2, stars.visible);
		assertEquals(R.drawable.candado, drawableOf((ImageView) levels.findViewById(R.id.level2_image)));
		assertEquals(0, new ViewGroupStars(levels, R.id.level2_stars).visible);
		assertEquals(View.VISIBLE, levels.findViewById(R.id.level12).getVisibility());

		levels.findViewById(R.id.level2_image).performClick();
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
		db = new DbAdapter(app()).open();
		db.unlockLevel("francia");
		db.close();
		levels.findViewById(R.id.level1_image).performClick();
		shadowOf(levels).receiveResult(nextStarted(levels), Activity.RESULT_CANCELED,
				new Intent().putExtra("LEVEL_ACTION", 2).putExtra("nlevel", 1));
		assertEquals("francia", nextStarted(levels).getStringExtra("level"));
	}

	/** Counts the visible star images of a level slot. */
	static class ViewGroupStars {
		int visible;

		ViewGroupStars(Activity a, int id) {
			android.view.ViewGroup g = (android.view.ViewGroup) a.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
		}
	}

	@Test
	public void playALevelToTheEnd() throws Exception {
		PlayLevel p = play("espana", 1, "");
		String picture = p.getResources().getResourceEntryName(drawableOf(p.image));
		assertTrue(picture.matches("espana[1-5]"));
		assertEquals(picture + "_mirror", p.getResources().getResourceEntryName(drawableOf(p.mirror)));
		// A tap on either picture marks one difference with a circle on both pictures.
		Error e = p.pantallaErrors[0];
		tapError(p, e, true);
		assertTrue(e.isMarked());
		assertEquals(10, score(p));
		int circles = 0;
		for (int i = 0; i < p.gameLayout.getChildCount(); i++) if (p.gameLayout.getChildAt(i) instanceof ImageView) circles++;
		assertEquals(2, circles);
		assertEquals("Score: 10", p.scoreToolbarText.getText().toString());

		for (int screen = 0; screen < 5; screen++) {
			solveScreen(p);
			idleFor(2500);
		}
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
		assertEquals(total, level(db, "espana").getInt(3));
		assertEquals(1, level(db, "francia").getInt(5));
		db.close();

		dialog.findViewById(R.id.continuelevel).performClick();
		assertTrue(p.isFinishing());
		assertEquals(2, shadowOf(p).getResultIntent().getIntExtra("LEVEL_ACTION", 0));
	}
}
