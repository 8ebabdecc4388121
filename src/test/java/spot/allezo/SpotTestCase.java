/*
 * Sets up and tears down the Robolectric tests of the app. Each test starts offline, runs
 * AsyncTask work inline and gives the media shadow sounds it can play. After the test, every
 * activity it built is paused, stopped and destroyed, music is stopped and any proxy and SSL
 * settings are undone. Subclasses start activities through start or controller so that teardown
 * can reach them, and call webServices when a test needs HTTP replies. The static helpers drive
 * the main looper, read private members by reflection, seed the database and inspect pagers,
 * toasts and drawables.
 */
package spot.allezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WebServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Shared set-up: a known network state, sounds that the media shadow can play, and activities that
 * are torn down after each test so no game clock keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpotTestCase {

	/**
	 * Every controller built through start or controller, in build order, so tearDownSpot can
	 * close them; JUnit makes a new instance for each test method, so the list never carries over
	 * between tests.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * Set only by webServices; if it is non-null at teardown, the JVM-wide proxy properties and
	 * SSL socket factory were changed and must be put back.
	 */
	private WebServer webServer;

	@Before
	public void setUpSpot() {
		// Gives every media data source a duration of 3600000 ms with no preparation delay, so the
		// shadow player can prepare any sound the app loads.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// A test that needs the store or the network calls setOnline(true) itself.
		setOnline(false);
		// Background work (AsyncTask) runs at once; its results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDownSpot() throws IOException {
		for (ActivityController<?> controller : controllers) {
			// A controller whose activity the test already moved through some lifecycle steps may
			// throw on a repeated step; catching per controller lets the remaining ones still
			// close.
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the test
			}
		}
		// The music belongs to the AppUtils singleton, which outlives the activities, so
		// destroying them alone does not stop it.
		AppUtils.getInstance().stopMusic();
		if (webServer != null) {
			webServer.stop();
			// These properties are JVM-wide, so clearing them keeps later tests from routing HTTP
			// to a server that has now stopped.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			// Restores the platform's default socket factory in place of the one built from the
			// test server's SSL context.
			HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		}
	}

	/**
	 * Starts the web services' stand-in, points Java's HTTP and HTTPS proxies at it and trusts its
	 * certificate until the test ends.
	 */
	WebServer webServices() throws Exception {
		// The ports are only known once the server has started, so the proxy properties are set
		// after this call.
		webServer = WebServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(webServer.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(webServer.getSecurePort()));
		// Applies to every HttpsURLConnection opened afterwards in this JVM, until tearDownSpot
		// resets it.
		HttpsURLConnection.setDefaultSSLSocketFactory(webServer.getSslContext().getSocketFactory());
		return webServer;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Only the mobile entry reflects the online flag; wifi is given no info at all.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, the network type, subtype 0, availability and
		// state: true gives CONNECTED and available, false gives DISCONNECTED and unavailable.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, online,
				online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, post-create, resume and makes the activity visible; the idle
		// afterwards runs what those steps posted, such as AsyncTask results.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	<T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		// No lifecycle step is run, so the test drives the lifecycle itself; the controller is
		// still registered so teardown closes it.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controllers.add(controller);
		return controller;
	}

	static void idle() {
		// Runs every task on the paused main looper that is due now, without moving its clock
		// forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static Object field(Object target, String name) throws Exception {
		// getDeclaredField sees only fields declared on the runtime class itself, so an inherited
		// field throws NoSuchFieldException.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		// The null receiver is how Field.set writes a static field.
		f.set(null, value);
	}

	static void seed() {
		// Opens a new adapter on the application context and fills its database with the worlds
		// and levels SpotWorlds defines.
		SpotWorlds.getInstance().populateDb(new DbAdapter(app()).open());
	}

	/** The ImageView imageId of the pager's page that shows drawable. */
	static ImageView pageImage(ViewPager pager, int imageId, int drawable) {
		// The idle lets the pager lay out its pages first; only pages currently attached as
		// children are searched.
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) pager.getChildAt(i).findViewById(imageId);
			// Pages are matched on the resource id recorded when the drawable was created, and
			// pages whose image has no drawable are skipped.
			if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
				return image;
			}
		}
		throw new AssertionError("no page shows " + drawable);
	}

	/** Lets an arrow's slow page change run out, as the frames drawn meanwhile would. */
	static void settle(ViewPager pager) {
		// Moves the paused clock past the scroll duration, plus a 100 ms margin. The first
		// computeScroll jumps to the scroller's end position, and the second, with the scroller
		// finished, completes the scroll; idle then runs what that posted.
		ShadowLooper.idleMainLooper(AppUtils.PAGER_SCROLL_DURATION + 100, TimeUnit.MILLISECONDS);
		pager.computeScroll();
		pager.computeScroll();
		idle();
	}

	static int drawableOf(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static String latestToast() {
		// Expects the latest toast to use the app's custom layout, with its text in
		// customToastText.
		View view = ShadowToast.getLatestToast().getView();
		return ((TextView) view.findViewById(R.id.customToastText)).getText().toString();
	}

	static void storeTwitterToken() {
		// commit writes synchronously, so the next read of the default preferences sees both keys.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("tokenTwitter", "token").putString("tokenSecretTwitter", "secret").commit();
	}

	static boolean musicPlaying() throws Exception {
		// isMusicPlaying is private, so it is called by reflection on the singleton and the boxed
		// result is unboxed.
		Method m = AppUtils.class.getDeclaredMethod("isMusicPlaying");
		m.setAccessible(true);
		return (Boolean) m.invoke(AppUtils.getInstance());
	}
}
