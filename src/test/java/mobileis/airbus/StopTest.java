package mobileis.airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Download threads run for real; each test waits for the thread, then idles the main looper so the
 * reply reaches the views.
 */
public class StopTest extends Host {

	/** Stop search: results by name, a result saved to the recent stops, the recent list and its delete. */
	@Test
	public void stopSearch() {
		BusstopActivity search = searchScreen();
		search("공항", search);
		ListView lv = (ListView) search.findViewById(R.id.list);
		// "공항" matches exactly two stops, listed 김포공항 then 인천공항.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("김포공항\n16109\n", texts(row(lv, 0)));
		assertEquals("인천공항\n40110\n", texts(row(lv, 1)));
		// The recent-stops title is hidden while results are listed and returns once the box is
		// emptied.
		assertEquals(View.GONE, search.findViewById(R.id.searchtitle).getVisibility());

		// opening a result saves it and opens the stop's routes
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent i = nextIntent(search);
		assertEquals(BusstopMoreActivity.class.getName(), i.getComponent().getClassName());
		// The stop number travels in the Serializable "data" map, not as its own extra.
		assertEquals("40110", data(i).get("stationNo"));
		// Opening the second result too saves both stops, which is why the recent list below has
		// two rows.
		lv.performItemClick(row(lv, 0), 0, 0);
		assertEquals("16109", data(nextIntent(search)).get("stationNo"));

		// an empty box shows the recent stops; a long press deletes one after the confirm
		((EditText) search.findViewById(R.id.search_et)).setText("");
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchtitle).getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		// The recent rows' order is not fixed here, so both names are checked together.
		String both = text(row(lv, 0), R.id.stationName) + text(row(lv, 1), R.id.stationName);
		assertTrue(both, both.contains("김포공항") && both.contains("인천공항"));
		// The saved time shows as two-digit month/day and hour:minute.
		assertTrue(text(row(lv, 0), R.id.addDate).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// Kept before the delete so the remaining row can be shown to be the other stop.
		String first = text(row(lv, 0), R.id.stationName);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.delete_memo), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row count drops only after the main looper runs the work the confirm queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertFalse(first.equals(text(row(lv, 0), R.id.stationName)));

		// a recent stop opens its routes too
		lv.performItemClick(row(lv, 0), 0, 0);
		assertEquals(BusstopMoreActivity.class.getName(), nextIntent(search).getComponent().getClassName());
		click(search, R.id.near_btn);
		assertEquals(BusstopNearMapActivity.class.getName(), nextIntent(search).getComponent().getClassName());
	}

	/** Stops near me: a fix asks for the stops within 500 m (in a comma locale too), marks them, and a balloon opens a stop. */
	@Test
	public void stopsNearMe() {
		NormalbusSearchActivity start = Robolectric.buildActivity(NormalbusSearchActivity.class).setup().get();
		click(start, R.id.near_btn);
		BusstopNearMapActivity map = open(start, BusstopNearMapActivity.class);
		// The fix sits at 37.5553, 126.9723, the same point as 서울역's marker in stopRoutes
		// (37555300, 126972300 microdegrees).
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(37.5553);
		loc.setLongitude(126.9723);
		loc.setTime(System.currentTimeMillis());
		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma; the stops must still come back.
		// The old default is restored in finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
			// The null check is needed because the thread only exists once the fix has been
			// handled.
			waitUntil(() -> map.mainThread != null && !map.mainThread.isAlive());
			settle();
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(2, map.mapView.getOverlays().size());
		assertEquals(2, map.stationList.size());
		assertEquals("서울역", map.stationList.get(0).get("stationName"));
		assertEquals("숭례문", map.stationList.get(1).get("stationName"));

		// tap 숭례문's marker, then its balloon
		tap(map.mapView, new GeoPoint(37559000, 126974500));
		// Tapping at 숭례문's marker, 37.559 and 126.9745, must add the balloon to the map view.
		assertEquals(View.VISIBLE, map.baloonView.getVisibility());
		assertEquals(map.mapView, map.baloonView.getParent());
		assertEquals("숭례문", text(map.baloonView, R.id.stationName));
		map.baloonView.performClick();
		BusstopMoreActivity more = open(map, BusstopMoreActivity.class);
		assertEquals("숭례문", text(more, R.id.stationName));
		waitDone(more.mMainDownThread);
		// 472 reads 3 minutes, 1 stop away here, unlike at 서울역 in stopRoutes.
		assertEquals("472 약 3분 (1번째 전) 위치:시청앞|", rows(more, R.id.routeType3));
	}

	/** A stop's routes: each under its type with its next bus, counting down; refresh, bookmark, map, a route. */
	@Test
	public void stopRoutes() {
		BusstopMoreActivity more = openStop("서울");
		assertEquals("서울역", text(more, R.id.stationName));
		assertEquals("02101", text(more, R.id.stationNo));
		// Each row is route number, arrival text and the bus's last stop, ended by "|", as rows()
		// builds it.
		assertEquals("6015 약 4분 (1번째 전) 위치:회현사거리|6015 약 7분 (1번째 전) 위치:공덕시장|", rows(more, R.id.routeType0));
		assertEquals("472 약 5분 (2번째 전) 위치:시청앞|472 약 31분 (3번째 전) 위치:신논현|", rows(more, R.id.routeType3));
		// A route with no bus shows the no-information text and an empty location.
		assertEquals("7016 도착 정보가 없습니다. 위치:|", rows(more, R.id.routeType4));
		assertEquals("9401 약 13분 (2번째 전) 위치:여의도환승센터|", rows(more, R.id.routeType6));
		// Sections 5, 7 and 8 must be hidden: rows() gives "" for a section that is not visible.
		assertEquals("", rows(more, R.id.routeType5) + rows(more, R.id.routeType7) + rows(more, R.id.routeType8));
		// Child 0 of a section is not a route row; the first route is child 1.
		assertEquals("운행:04:50~22:30", text(((LinearLayout) more.findViewById(R.id.routeType0)).getChildAt(1), R.id.bustime));

		// one second later every time is a second less
		idle(1);
		// Every shown minute drops after one second, so the expected values need the remaining
		// seconds to be whole minutes rounded down: 240 s shows 4분, 239 s shows 3분.
		assertEquals("6015 약 3분 (1번째 전) 위치:회현사거리|6015 약 6분 (1번째 전) 위치:공덕시장|", rows(more, R.id.routeType0));
		assertEquals("472 약 4분 (2번째 전) 위치:시청앞|472 약 30분 (3번째 전) 위치:신논현|", rows(more, R.id.routeType3));
		assertEquals("9401 약 12분 (2번째 전) 위치:여의도환승센터|", rows(more, R.id.routeType6));

		// refresh is locked for 10 s, then reloads the times
		View reset = more.findViewById(R.id.reset_btn);
		assertFalse(reset.isClickable());
		assertEquals(View.VISIBLE, more.findViewById(R.id.disable).getVisibility());
		// The lock is 10 s from opening: 1 s idled above plus these 9.
		idle(9);
		assertTrue(reset.isClickable());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.disable).getVisibility());
		// Unlocking alone reloads nothing; the times change only after the click.
		assertEquals("472 약 4분 (2번째 전) 위치:시청앞|472 약 30분 (3번째 전) 위치:신논현|", rows(more, R.id.routeType3));
		reset.performClick();
		assertFalse(reset.isClickable());
		waitDone(more.mMainDownThread);
		// After the reload the times return to the server's values, 5 and 31 minutes.
		assertEquals("472 약 5분 (2번째 전) 위치:시청앞|472 약 31분 (3번째 전) 위치:신논현|", rows(more, R.id.routeType3));

		// bookmark add and remove
		DBHelper db = new DBHelper(more);
		click(more, R.id.add_btn);
		assertTrue(db.IsBookmarkByStationNo("02101"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.del_btn).getVisibility());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.add_btn).getVisibility());
		assertEquals(more.getString(R.string.bookmark_add), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(more, R.id.del_btn);
		assertFalse(db.IsBookmarkByStationNo("02101"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.add_btn).getVisibility());

		// the map shows the stop's marker; a tap shows its balloon
		click(more, R.id.bus_btn);
		BusstopMapActivity map = open(more, BusstopMapActivity.class);
		assertEquals("서울역", text(map, R.id.title));
		assertEquals(2, map.mapView.getOverlays().size());
		// The map must be laid out before fromPixels can find its centre.
		settle();
		GeoPoint centre = map.mapView.getProjection().fromPixels(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2);
		// A delta of 2 microdegrees allows for rounding between pixels and degrees.
		assertEquals(37555300, centre.getLatitudeE6(), 2);
		assertEquals(126972300, centre.getLongitudeE6(), 2);
		tap(map.mapView, new GeoPoint(37555300, 126972300));
		assertEquals(View.VISIBLE, map.baloonView.getVisibility());
		assertEquals("서울역", text(map.baloonView, R.id.stationName));

		// a route opens that route at this stop
		((LinearLayout) more.findViewById(R.id.routeType3)).getChildAt(2).performClick();
		// Child 2 of section 3 is the second 472 row, whose stop order is 8.
		Intent i = nextIntent(more);
		assertEquals(BusstopLineActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("472", data(i).get("routeNo"));
		assertEquals("8", data(i).get("stationOrder"));
	}

	/** One route at one stop: first and second bus counting down, refresh, bookmark, stops, timetable, alarm. */
	@Test
	public void oneRouteAtStop() {
		// Without this data the timetable button stays gone, as noArrivalInformation checks for
		// 6015 before loading it.
		downloadAirbusData();
		BusstopMoreActivity more = openStop("서울");
		BusstopLineActivity line = openRoute(more, R.id.routeType0, 1);
		assertEquals("6015", text(line, R.id.routeNo));
		assertEquals("공항", text(line, R.id.routeType));
		assertEquals("서울역", text(line, R.id.stationName));
		assertEquals("첫번째 버스(서울74자1502)\n약 4분 후 도착예정\n1번째 전\n", texts(line.findViewById(R.id.bus1)));
		assertEquals("두번째 버스(서울74자1501)\n약 7분 후 도착예정\n2번째 전\n", texts(line.findViewById(R.id.bus2)));
		// With two buses known the interval row is hidden; with one (noArrivalInformation) it
		// shows.
		assertEquals(View.GONE, line.findViewById(R.id.busInterval).getVisibility());
		idle(1);
		assertEquals("약 3분 후 도착예정", text(line, R.id.arrival1_eta));
		assertEquals("약 6분 후 도착예정", text(line, R.id.arrival2_eta));

		// refresh is locked for 10 s after each
		View reset = line.findViewById(R.id.reset_btn);
		assertFalse(reset.isClickable());
		assertEquals(View.VISIBLE, line.findViewById(R.id.disable).getVisibility());
		idle(9);
		assertTrue(reset.isClickable());
		reset.performClick();
		assertFalse(reset.isClickable());
		waitDone(line.mMainDownThread);
		assertEquals("약 4분 후 도착예정", text(line, R.id.arrival1_eta));

		// bookmark add and remove
		DBHelper db = new DBHelper(line);
		click(line, R.id.add_btn);
		assertTrue(db.IsBookmarkByStationNoAndRouteNo("02101", "6015"));
		assertEquals(View.VISIBLE, line.findViewById(R.id.del_btn).getVisibility());
		click(line, R.id.del_btn);
		assertFalse(db.IsBookmarkByStationNoAndRouteNo("02101", "6015"));
		assertEquals(View.VISIBLE, line.findViewById(R.id.add_btn).getVisibility());

		// the route number opens the route's stops
		click(line, R.id.routeNo);
		Intent i = nextIntent(line);
		assertEquals(LineStationActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("100100615", data(i).get("routeId"));

		// the local timetable: one row per hour
		assertEquals(View.VISIBLE, line.findViewById(R.id.bustime_btn).getVisibility());
		click(line, R.id.bustime_btn);
		BusTimeActivity time = open(line, BusTimeActivity.class);
		assertEquals("6015", text(time, R.id.routeNo));
		assertEquals("서울역", text(time, R.id.stationName));
		ListView lv = (ListView) time.findViewById(R.id.list);
		StringBuilder hours = new StringBuilder();
		for (int n = 0; n < lv.getAdapter().getCount(); n++)
			hours.append(texts(row(lv, n)));
		// Four hours, 05 to 08, each with departures at minutes 07, 27 and 47.
		assertEquals("05\n07 27 47\n06\n07 27 47\n07\n07 27 47\n08\n07 27 47\n", hours.toString());

		// the alarm screen opens with this route and stop
		click(line, R.id.alarm_btn);
		AlarmActivity alarm = open(line, AlarmActivity.class);
		assertEquals("6015", text(alarm, R.id.routeNo));
		assertEquals("서울역", text(alarm, R.id.stationName));
	}

	/** Searching again before the first reply lists the second search's stops, once. */
	@Test
	public void searchAgainBeforeReply() throws Exception {
		BusstopActivity search = searchScreen();
		EditText et = (EditText) search.findViewById(R.id.search_et);
		et.setText("공항");
		click(search, R.id.search_btn);
		// Kept before the second click puts a new thread in mMainThread.
		Thread first = search.mMainThread;
		et.setText("서울");
		click(search, R.id.search_btn);
		// both replies are in before the screen handles either
		first.join();
		search.mMainThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) search.findViewById(R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("서울역\n02101\n", texts(row(lv, 0)));
	}

	/** A route type with no section (2, village bus) is left out; the routes after it still show. */
	@Test
	public void routeTypeWithoutSectionSkipped() {
		BusstopMoreActivity more = openStop("서울");
		// The first routeType 1 belongs to the 6015 row at 회현사거리; as type 2 that row is dropped
		// while later routes keep their sections.
		more.mDownThread.result = more.mDownThread.result.replaceFirst("<routeType>1</routeType>", "<routeType>2</routeType>");
		// Hands the edited reply to the handler as if it had just been downloaded.
		more.downLoadedHandler.obtainMessage(0, more.mDownThread).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6015 약 7분 (1번째 전) 위치:공덕시장|", rows(more, R.id.routeType0));
		assertEquals("472 약 5분 (2번째 전) 위치:시청앞|472 약 31분 (3번째 전) 위치:신논현|", rows(more, R.id.routeType3));
		assertEquals("9401 약 13분 (2번째 전) 위치:여의도환승센터|", rows(more, R.id.routeType6));
	}

	/** Closed, the counting screens stop their ticks; the alarm screen reloads only while shown. */
	@Test
	public void closedScreensStopCounting() {
		BusstopActivity search = searchScreen();
		search("서울", search);
		ListView lv = (ListView) search.findViewById(R.id.list);
		lv.performItemClick(row(lv, 0), 0, 0);
		// Controllers are kept so each screen's lifecycle can be driven to destroy.
		ActivityController<BusstopMoreActivity> more = Robolectric.buildActivity(BusstopMoreActivity.class, nextIntent(search)).setup();
		waitDone(more.get().mMainDownThread);
		((LinearLayout) more.get().findViewById(R.id.routeType0)).getChildAt(1).performClick();
		ActivityController<BusstopLineActivity> line = Robolectric.buildActivity(BusstopLineActivity.class, nextIntent(more.get())).setup();
		waitDone(line.get().mMainDownThread);
		ActivityController<AlarmMessageActivity> alarm = Robolectric.buildActivity(AlarmMessageActivity.class, new Intent()
				.putExtra("routeNo", "6015").putExtra("stationNo", "02101").putExtra("routeId", "100100615")
				.putExtra("stationId", "101000101").putExtra("stationName", "서울역").putExtra("stationOrder", "3")).setup();
		waitDone(alarm.get().mMainDownThread);
		// Pausing must remove the pending auto reset and resuming must post it again.
		alarm.pause();
		assertFalse(alarm.get().mAutoResetHandler.hasMessages(0));
		alarm.resume();
		assertTrue(alarm.get().mAutoResetHandler.hasMessages(0));

		alarm.pause().stop().destroy();
		line.pause().stop().destroy();
		more.pause().stop().destroy();
		// 25 s covers the 10 s lock and many one-second ticks; after destroy no handler may still
		// hold a message.
		idle(25);
		assertFalse(more.get().mRefreshHandler.hasMessages(0));
		assertFalse(line.get().mRefreshHandler.hasMessages(0));
		assertFalse(alarm.get().mRefreshHandler.hasMessages(0) || alarm.get().mAutoResetHandler.hasMessages(0));
	}

	/** One character shows the limit_error dialog and sends nothing. */
	@Test
	public void shortSearchSendsNothing() {
		BusstopActivity search = searchScreen();
		((EditText) search.findViewById(R.id.search_et)).setText("서");
		click(search, R.id.search_btn);
		assertEquals(search.getString(R.string.limit_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A null thread shows that no request was started.
		assertNull(search.mMainThread);
		// The list keeps the recent-stops adapter rather than an empty result.
		assertEquals(search.mAdapter, ((ListView) search.findViewById(R.id.list)).getAdapter());
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchtitle).getVisibility());
	}

	/** No bus: "no arrival information", the timetable note for airport routes, the timetable button's rules. */
	@Test
	public void noArrivalInformation() {
		// 472 at 서울역 order 4 has one bus; 6015 there has no local timetable yet
		BusstopMoreActivity more = openStop("서울");
		BusstopLineActivity line = openRoute(more, R.id.routeType3, 1);
		assertEquals("첫번째 버스(서울70사4721)\n약 5분 후 도착예정\n2번째 전\n", texts(line.findViewById(R.id.bus1)));
		assertEquals("두번째 버스\n도착 정보가 없습니다.\n", texts(line.findViewById(R.id.bus2)));
		assertEquals("배차간격 8분", text(line, R.id.busInterval));
		// This button needs the local timetable data, which is not loaded yet.
		assertEquals(View.GONE, line.findViewById(R.id.bustime_btn).getVisibility());
		idle(1);
		assertEquals("도착 정보가 없습니다.", text(line, R.id.arrival2_eta));
		line = openRoute(more, R.id.routeType0, 1);
		assertEquals(View.GONE, line.findViewById(R.id.bustime_btn).getVisibility());

		// 명동입구 is the first stop: no bus comes; the airport route has a timetable
		downloadAirbusData();
		more = openStop("명동");
		assertEquals("6015 도착 정보가 없습니다. 위치:|", rows(more, R.id.routeType0));
		View row = ((LinearLayout) more.findViewById(R.id.routeType0)).getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.bus_time).getVisibility());
		assertEquals("도착예정시간표 있음", text(row, R.id.bus_time));
		assertEquals("7016 도착 정보가 없습니다. 위치:|", rows(more, R.id.routeType4));
		View row2 = ((LinearLayout) more.findViewById(R.id.routeType4)).getChildAt(1);
		// INVISIBLE, not GONE, for a route without a timetable, so the row keeps its space.
		assertEquals(View.INVISIBLE, row2.findViewById(R.id.bus_time).getVisibility());
		idle(1);
		assertEquals("6015 도착 정보가 없습니다. 위치:|", rows(more, R.id.routeType0));
		// The tick must not hide the note again.
		assertEquals(View.VISIBLE, row.findViewById(R.id.bus_time).getVisibility());
		line = openRoute(more, R.id.routeType0, 1);
		assertEquals("첫번째 버스\n도착 정보가 없습니다.\n", texts(line.findViewById(R.id.bus1)));
		assertEquals(View.VISIBLE, line.findViewById(R.id.bustime_btn).getVisibility());
	}

	/** The stop search screen, opened from the bus search tab. */
	private static BusstopActivity searchScreen() {
		NormalbusSearchActivity start = Robolectric.buildActivity(NormalbusSearchActivity.class).setup().get();
		click(start, R.id.name_btn);
		BusstopActivity search = open(start, BusstopActivity.class);
		shadowOf(search).setCurrentFocus(search.findViewById(R.id.search_et));
		return search;
	}

	private static void search(String name, BusstopActivity search) {
		((EditText) search.findViewById(R.id.search_et)).setText(name);
		click(search, R.id.search_btn);
		waitDone(search.mMainThread);
	}

	/** Searches name and opens the first stop found. */
	private static BusstopMoreActivity openStop(String name) {
		BusstopActivity search = searchScreen();
		search(name, search);
		ListView lv = (ListView) search.findViewById(R.id.list);
		lv.performItemClick(row(lv, 0), 0, 0);
		BusstopMoreActivity more = open(search, BusstopMoreActivity.class);
		waitDone(more.mMainDownThread);
		return more;
	}

	/** Opens route row n of a stop screen's section. */
	private static BusstopLineActivity openRoute(BusstopMoreActivity more, int section, int n) {
		((LinearLayout) more.findViewById(section)).getChildAt(n).performClick();
		BusstopLineActivity line = open(more, BusstopLineActivity.class);
		waitDone(line.mMainDownThread);
		return line;
	}

	/** Each route row of a section: number, arrival, where the bus is. */
	private static String rows(Activity a, int section) {
		LinearLayout l = (LinearLayout) a.findViewById(section);
		StringBuilder sb = new StringBuilder();
		// A hidden section counts as having no rows.
		if (l.getVisibility() != View.VISIBLE)
			return "";
		// Starts at 1 because child 0 is not a route row.
		for (int i = 1; i < l.getChildCount(); i++) {
			View r = l.getChildAt(i);
			sb.append(text(r, R.id.routeNo)).append(' ').append(text(r, R.id.bus1_currentOrder)).append(' ')
					.append(text(r, R.id.bus1_lastStationName)).append('|');
		}
		return sb.toString();
	}

	private static View row(ListView lv, int i) {
		// A null convertView makes the adapter build a fresh row, so it reflects the adapter's
		// current data rather than what is on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> data(Intent i) {
		return (Map<String, String>) i.getSerializableExtra("data");
	}

	/** Waits for a download thread, then lets its answer reach the screen. */
	private static void waitDone(Thread t) {
		// The thread's reply is only queued on the main looper; idling delivers it to the screen.
		waitUntil(() -> !t.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the screens' clocks s seconds on. */
	private static void idle(int s) {
		// Advances the main looper's clock and runs the handler messages that fall due, so the
		// countdowns and locks move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}
}
