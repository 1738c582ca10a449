/*
 * Drives HomeActivity and the screens it starts against the BusServer that Host runs, covering the
 * version check, terms, airport-bus download, notices, the more tab, web screens and network
 * failure. Each test starts Home through home(), which waits for the check thread and then drains
 * the main looper so its handling is done. Screens an activity starts are read with nextIntent,
 * launched separately, and answered with giveResult. The versions stored through DBHelper and the
 * noticeLastSeq preference decide which branches the check takes, so versionCheckBranches writes
 * them before launching.
 */
package mobileis.airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.BindException;
import java.net.URL;
import java.util.List;

import mobileis.airbus.server.BusServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeJobsTest extends Host {

	/** Starts Home as the launcher does and waits until its version check is done and handled. */
	static HomeActivity home() {
		HomeActivity home = launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The thread is read into a local first so the lambda waits on this launch's check thread;
		// the idle afterwards runs what the finished check left queued on the main looper before
		// the progress dialog is checked.
		Thread check = home.mMainDownThread;
		waitUntil(() -> !check.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.mProgressDialog.isShowing());
		return home;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static int count(String table) {
		// Opens a fresh helper on each call and reads the single count(*) row; the name is
		// concatenated into the SQL, so only literal table names are passed.
		Cursor c = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Resource id of the image an ImageButton shows. */
	static int image(View button) {
		// Relies on the shadow having recorded the resource id when the drawable was created; a
		// drawable not made from a resource gives no useful id.
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/** The latest alert dialog showing, not counting the loading ProgressDialog. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backward, so the latest one wins. ProgressDialog is
		// excluded by type because it is itself an AlertDialog, and isShowing drops dismissed
		// dialogs, which stay in the shown list. Returns null when none is showing, which download
		// polls on.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** Agrees to download, waits for the done dialog and presses its OK. */
	static void download(DatabaseActivity db) {
		click(db, R.id.agree);
		// The bar turns visible as soon as agree is pressed, before the done dialog appears.
		assertEquals(View.VISIBLE, db.findViewById(R.id.progress).getVisibility());
		waitUntil(() -> dialog() != null);
		AlertDialog done = dialog();
		assertEquals(string(R.string.database_title), shadowOf(done).getTitle().toString());
		// By the time the done dialog shows, the bar must have been given a nonzero maximum.
		assertTrue(((ProgressBar) db.findViewById(R.id.progress)).getMax() > 0);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper for about 700 ms after OK, so whatever the button sets off has run
		// before callers check finishing or results.
		settle();
	}

	/** First run: new notices badge, a database update pending on the more tab, and the terms. */
	@Test
	public void versionCheckAtStartUp() {
		HomeActivity home = home();
		// No noticeLastSeq is stored on a first run, so the badge shows; versionCheckBranches
		// stores 13 to hide it.
		assertEquals(View.VISIBLE, home.findViewById(R.id.notice_new).getVisibility());
		assertTrue(DBHelper.dbUpdate);
		// The data date the service reports; Home later passes it to DatabaseActivity as the
		// "date" extra.
		assertEquals("20261201", DBHelper.dbUpdateDate);
		// The nomal2 image marks a pending database update; nomal, checked in
		// versionCheckBranches, means none.
		assertEquals(R.drawable.airport_bus_bottom_more_nomal2, image(home.findViewById(R.id.more_btn)));
		// Terms opens because no agreement version is stored, and Home stays open underneath.
		assertEquals(TermsActivity.class.getName(), nextIntent(home).getComponent().getClassName());
		assertFalse(home.isFinishing());
	}

	/** Nothing new: no badge, no update, no terms. A newer program: the store dialog stops the other checks. */
	@Test
	public void versionCheckBranches() {
		// With agreement 1, database 2026120101 and last notice 13 already stored, the check finds
		// nothing to show or start.
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		helper.UpdateAgreementVersion("1");
		helper.UpdateDatabaseVersion("2026120101");
		RuntimeEnvironment.getApplication().getSharedPreferences("VersionInfo", Activity.MODE_PRIVATE)
				.edit().putInt("noticeLastSeq", 13).commit();
		HomeActivity home = home();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.notice_new).getVisibility());
		assertFalse(DBHelper.dbUpdate);
		assertEquals(R.drawable.airport_bus_bottom_more_nomal, image(home.findViewById(R.id.more_btn)));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(dialog());

		// An old program version brings up the store dialog; database and agreement are reset to 0
		// to show that this dialog stops their checks: no dbUpdate and no terms.
		helper.UpdateProgramVersion("20100101_1");
		helper.UpdateDatabaseVersion("0");
		helper.UpdateAgreementVersion("0");
		home = home();
		AlertDialog update = dialog();
		assertEquals(string(R.string.program_title), shadowOf(update).getTitle().toString());
		assertFalse(DBHelper.dbUpdate);
		assertNull(shadowOf(home).getNextStartedActivity());
		// OK opens this package's store page and closes Home.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=mobileis.airbus", market.getDataString());
		assertTrue(home.isFinishing());
	}

	/** The terms text shows; disagree closes Home, agree stores the version and Home stays. */
	@Test
	public void terms() {
		HomeActivity home = home();
		Intent started = nextIntent(home);
		// Launched from the parcelled intent Home started, so the result can be routed back to
		// that same request.
		TermsActivity terms = launch(TermsActivity.class, started);
		// Waits until the terms text has loaded and begins with its expected opening words.
		waitUntil(() -> text(terms.getWindow().getDecorView(), R.id.term).startsWith("제1조 (목적)"));
		click(terms, R.id.disagree);
		// Disagree closes Home and leaves the agreement version at 0.
		giveResult(home, started, terms);
		assertTrue(home.isFinishing());
		assertEquals("0", new DBHelper(home).getAgreementVersion());

		// The agreement is still 0, so a second run opens terms again.
		HomeActivity home2 = home();
		Intent started2 = nextIntent(home2);
		TermsActivity terms2 = launch(TermsActivity.class, started2);
		waitUntil(() -> text(terms2.getWindow().getDecorView(), R.id.term).length() > 0);
		click(terms2, R.id.agree);
		giveResult(home2, started2, terms2);
		assertFalse(home2.isFinishing());
		assertEquals("1", new DBHelper(home2).getAgreementVersion());
	}

	/** First run: the airport-bus button opens the download; the five feeds fill the tables. */
	@Test
	public void airbusDataDownload() {
		HomeActivity home = home();
		// Discards the terms intent so the next intent read is the one the button starts.
		nextIntent(home); // terms
		click(home, R.id.busstop_btn);
		Intent started = nextIntent(home);
		// The date from the version check arrives as the extra and heads the download text.
		assertEquals("20261201", started.getStringExtra("date"));
		DatabaseActivity db = launch(DatabaseActivity.class, started);
		assertTrue(text(db.getWindow().getDecorView(), R.id.term).startsWith("2026년 12월 01일자 "));
		download(db);
		// The row counts the test service's five feeds put into the five tables.
		assertEquals(12, count("airbus_station"));
		assertEquals(18, count("airbus_relation"));
		assertEquals(2, count("airbus_route"));
		assertEquals(36, count("airbus_dispatchtime"));
		assertEquals(12, count("airbus_stationtime"));
		// A finished download clears the pending flag.
		assertFalse(DBHelper.dbUpdate);
		giveResult(home, started, db);
		assertEquals("2026120101", new DBHelper(home).getDatabaseVersion());

		// with data, the same button goes to the search screen
		click(home, R.id.busstop_btn);
		assertEquals(AirbusSearchActivity.class.getName(), nextIntent(home).getComponent().getClassName());
	}

	/** Disagree closes the download screen and keeps the stored version. */
	@Test
	public void airbusDataDeclined() {
		// Launched directly with a date extra, with no Home behind it.
		DatabaseActivity db = launch(DatabaseActivity.class, new Intent().putExtra("date", "20261201"));
		click(db, R.id.disagree);
		assertTrue(db.isFinishing());
		// Disagree finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(db).getResultCode());
		assertEquals("0", new DBHelper(db).getDatabaseVersion());
	}

	/** Page 1 with a more row, page 2 without; a notice's detail; back on Home the badge goes. */
	@Test
	public void notices() throws Exception {
		HomeActivity home = home();
		nextIntent(home); // terms
		click(home, R.id.line_btn);
		Intent started = nextIntent(home);
		NoticeActivity notice = launch(NoticeActivity.class, started);
		ListView list = (ListView) notice.findViewById(R.id.list);
		waitUntil(() -> list.getCount() > 0);
		// Page 1 holds ten notices plus the more row at index 10.
		assertEquals(11, list.getCount());
		assertEquals("12월 시간표 변경 안내\n2026.12.01\n", texts(row(list, 0)));
		assertEquals(string(R.string.more_btn) + "\n", texts(row(list, 10)));

		// page 2 fails to load: the more row stays and asks for page 2 again
		int port = new URL(string(R.string.url_getprogramversion)).getPort();
		server.stop();
		try {
			// Position and id 10 select the more row.
			list.performItemClick(row(list, 10), 10, 10);
			// Loading turning invisible marks the end of the attempt, whether it failed or
			// succeeded.
			waitUntil(() -> notice.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
			assertEquals(string(R.string.network_error), ShadowToast.getTextOfLatestToast());
			assertEquals(11, list.getCount());
		} finally {
			server = BusServer.start(port);
		}
		list.performItemClick(row(list, 10), 10, 10);
		waitUntil(() -> notice.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
		// Page 2's notices replace the more row: 10 + 3 = 13 rows, and the last is a notice.
		assertEquals(13, list.getCount());
		assertEquals("공항버스 정보 서비스를 시작합니다\n2026.01.05\n", texts(row(list, 12)));

		// Row 0, the first notice, opens its detail screen.
		list.performItemClick(row(list, 0), 0, 0);
		NoticeMoreActivity more = open(notice, NoticeMoreActivity.class);
		View root = more.getWindow().getDecorView();
		assertEquals("12월 시간표 변경 안내", text(root, R.id.title2));
		assertEquals("2026.12.01", text(root, R.id.modifyDate));
		assertTrue(text(root, R.id.contents).startsWith("12월 1일부터"));
		click(more, R.id.back_btn);
		assertTrue(more.isFinishing());

		click(notice, R.id.back_btn);
		// Back returns seqNo 13 in its result; once Home receives it, the badge hides and 13 is
		// stored as noticeLastSeq.
		assertEquals(13, shadowOf(notice).getResultIntent().getIntExtra("seqNo", 0));
		giveResult(home, started, notice);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.notice_new).getVisibility());
		assertEquals(13, home.getSharedPreferences("VersionInfo", Activity.MODE_PRIVATE).getInt("noticeLastSeq", 0));
	}

	/**
	 * Asks the adapter for a new view with no recycled one, so rows that are not laid out can
	 * still be read.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** More with an update pending downloads it and stores the version; then it says up to date. */
	@Test
	public void moreUpdate() {
		HomeActivity home = home();
		nextIntent(home); // terms
		click(home, R.id.more_btn);
		MoreActivity more = open(home, MoreActivity.class);
		// On a first run the update is pending, shown by the over2 image on MoreActivity's own
		// more button.
		assertEquals(R.drawable.airport_bus_bottom_more_over2, image(more.findViewById(R.id.more_btn)));
		click(more, R.id.update_btn);
		Intent started = nextIntent(more);
		DatabaseActivity db = launch(DatabaseActivity.class, started);
		download(db);
		giveResult(more, started, db);
		assertEquals("2026120101", new DBHelper(more).getDatabaseVersion());
		// Once the version is stored, the image falls back to over.
		assertEquals(R.drawable.airport_bus_bottom_more_over, image(more.findViewById(R.id.more_btn)));

		click(more, R.id.update_btn);
		// Up to date now: nothing starts, and a dialog titled database_version_title shows
		// instead.
		assertNull(shadowOf(more).getNextStartedActivity());
		assertEquals(string(R.string.database_version_title),
				shadowOf(dialog()).getTitle().toString());
	}

	/** The web screens load their pages; AirportInfo's choices switch pages; Sale's OK closes it. */
	@Test
	public void webInfoScreens() {
		HomeActivity home = home();
		nextIntent(home); // terms
		click(home, R.id.info_btn);
		AirportInfo airport = open(home, AirportInfo.class);
		WebView web = (WebView) airport.findViewById(R.id.web);
		// The web view stays invisible until its client gets onPageFinished, which the test calls
		// itself because the shadow WebView loads nothing.
		assertEquals(string(R.string.url_airport), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, string(R.string.url_airport));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, airport.findViewById(R.id.loading).getVisibility());
		// Each choice loads a fixed page and shows the loading view again.
		click(airport, R.id.Green);
		assertEquals("http://m.airport.kr/airport/traffic/bus/mbusList.iia", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, airport.findViewById(R.id.loading).getVisibility());
		click(airport, R.id.Red);
		assertEquals("http://m.airport.kr", shadowOf(web).getLastLoadedUrl());
		click(airport, R.id.back_btn);
		assertTrue(airport.isFinishing());

		click(home, R.id.tour_btn);
		AllAirportInfoActivity all = open(home, AllAirportInfoActivity.class);
		assertEquals(string(R.string.url_allairport), shadowOf((WebView) all.findViewById(R.id.web)).getLastLoadedUrl());

		// TourInfo and Sale are launched directly with empty intents.
		TourInfoActivity tour = launch(TourInfoActivity.class, new Intent());
		assertEquals(string(R.string.url_tour), shadowOf((WebView) tour.findViewById(R.id.web)).getLastLoadedUrl());

		SaleActivity sale = launch(SaleActivity.class, new Intent());
		click(sale, R.id.ok_btn);
		assertTrue(sale.isFinishing());
	}

	/** Service down: Home shows the network toast; the download shows it and closes. */
	@Test
	public void networkFailure() throws Exception {
		// Stopping the server makes every request fail; the port is kept so the finally block can
		// restart it.
		int port = new URL(string(R.string.url_getprogramversion)).getPort();
		server.stop();
		try {
			HomeActivity home = home();
			// On failure Home shows the network toast, sets no update and starts nothing, not even
			// terms.
			assertEquals(string(R.string.network_error), ShadowToast.getTextOfLatestToast());
			assertFalse(DBHelper.dbUpdate);
			assertNull(shadowOf(home).getNextStartedActivity());

			// Clears the toast so the next check sees only the download's toast.
			ShadowToast.reset();
			DatabaseActivity db = launch(DatabaseActivity.class, new Intent().putExtra("date", "20261201"));
			click(db, R.id.agree);
			// The download screen closes itself when its request fails.
			waitUntil(() -> db.isFinishing());
			assertEquals(string(R.string.network_error), ShadowToast.getTextOfLatestToast());
		} finally {
			try {
				server = BusServer.start(port);
			} catch (BindException e) {
				// another test JVM serves it now
			}
		}
	}
}
