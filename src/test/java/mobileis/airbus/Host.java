package mobileis.airbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.util.function.BooleanSupplier;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import mobileis.airbus.server.BusServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the device's part for the tests: the bus service on the port the url_* strings name,
 * parcelled Intents between screens, and a main looper run until the download threads are done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * This is static, so one server serves every test in the JVM and stays up between tests.
	 */
	static BusServer server;

	@Before
	public void startServer() throws IOException {
		// Static DBHelper fields outlive a test, so they are reset before each one.
		DBHelper.dbUpdate = false;
		DBHelper.dbVersion = "";
		DBHelper.dbUpdateDate = "";
		// Already started by an earlier test.
		if (server != null)
			return;
		// The port comes from the app's own URL so its requests reach this server.
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_getprogramversion)).getPort();
		try {
			server = BusServer.start(port);
		} catch (BindException e) {
			// already serving, started from another sandbox
		}
	}

	/** Runs the main looper until cond holds; fails after 10 s. */
	static void waitUntil(BooleanSupplier cond) {
		// Deadline is 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling on each pass delivers what the background threads posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// The sleep lets background threads progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a while, letting download threads finish. */
	static void settle() {
		long end = System.currentTimeMillis() + 700;
		// A clock condition turns waitUntil into 700 ms of repeated looper runs.
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The next screen activity started, its Intent parcelled as a device does. */
	static Intent nextIntent(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started");
		// A Parcel round trip hands the screen a copy, as on a device, and fails here on any extra
		// that can't be parcelled.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen that activity started last, which must be cls. */
	static <T extends Activity> T open(Activity activity, Class<T> cls) {
		Intent intent = nextIntent(activity);
		// Guards against opening an intent that some other screen started.
		if (!cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** Downloads the airport-bus tables as DatabaseActivity does, and stores their version. */
	static void downloadAirbusData() {
		DatabaseActivity db = launch(DatabaseActivity.class, new Intent().putExtra("date", "20261201"));
		// the next dialog is its done dialog
		ShadowAlertDialog.reset();
		click(db, R.id.agree);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No Home receives the result here, so the version is stored directly.
		new DBHelper(db).UpdateDatabaseVersion("2026120101");
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Hands a finished screen's result to the screen that started it for result, as the device does. */
	static void giveResult(Activity caller, Intent started, Activity done) {
		// A screen only gives its result once it is finishing.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Taps the map at point. */
	static void tap(MapView map, GeoPoint point) {
		// This uses the map's current projection, so the map must already be laid out.
		Point pt = map.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every shown text under view, in layout order. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Hidden views add nothing, and neither do their children.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Empty texts are skipped. Each text ends in a newline, e.g. "472\n간선\n".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
