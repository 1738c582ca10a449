package mobileis.airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests the route search, stops, map and bookmark screens against the served routes.
 */
public class RouteTest extends Host {

	/** Route search: sorted results with type and colour, the empty-search dialog, recent routes. */
	@Test
	public void searchFindsRoutesAndKeepsRecent() {
		// a route searched on an earlier day
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Hashtable<String, String> old = new Hashtable<String, String>();
		old.put("routeId", "100109401");
		old.put("routeNo", "9401");
		old.put("routeType", "6");
		db.AddBookmarkOnLine(old);
		// A fixed old addDate sorts 9401 after any route opened during the test.
		db.getWritableDatabase().execSQL("update line set addDate='01/01 00:00'");

		NormalbusSearchActivity start = launch(NormalbusSearchActivity.class, new Intent());
		click(start, R.id.line_btn);
		LineActivity line = open(start, LineActivity.class);
		EditText box = (EditText) line.findViewById(R.id.search_et);
		shadowOf(line).setCurrentFocus(box);
		ListView list = (ListView) line.findViewById(R.id.list);
		// An empty box lists the recent routes; route type "6" shows as 광역.
		assertEquals(Arrays.asList("9401\n광역\n01/01 00:00\n"), rows(list));

		// nothing typed: the dialog, no request
		click(line, R.id.search_btn);
		assertEquals(line.getString(R.string.limit_error2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A null thread shows that no request started.
		assertNull(line.mDownThread);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// "2" is in 6020 and 472: sorted by number, each with its type and colour
		box.setText("2");
		click(line, R.id.search_btn);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// 472 sorts before 6020; both contain "2".
		assertEquals(Arrays.asList("472\n간선\n", "6020\n공항\n"), rows(list));
		assertEquals(line.getResources().getColor(R.color.blue), routeNoColor(list, 0));
		assertEquals(line.getResources().getColor(R.color.pink), routeNoColor(list, 1));
		// The recent-routes title is hidden while results show.
		assertEquals(View.GONE, line.findViewById(R.id.searchtitle).getVisibility());

		// opening 472 saves it and shows the route
		list.performItemClick(null, 0, 0);
		LineMoreActivity more = open(line, LineMoreActivity.class);
		assertEquals("472", text(more, R.id.routeNo));
		assertEquals("광화문", text(more, R.id.startStationName));

		// cancel empties the box: recent routes, newest first
		click(line, R.id.cancel_btn);
		assertEquals("", box.getText().toString());
		assertEquals(View.VISIBLE, line.findViewById(R.id.searchtitle).getVisibility());
		List<String> recent = rows(list);
		assertEquals(2, recent.size());
		// Only the prefix is checked, because 472's row also carries the time it was opened.
		assertTrue(recent.get(0).startsWith("472\n간선\n"));
		assertEquals("9401\n광역\n01/01 00:00\n", recent.get(1));

		// a recent route opens again from what was stored
		list.performItemClick(null, 0, 0);
		more = open(line, LineMoreActivity.class);
		assertEquals("472", text(more, R.id.routeNo));
		assertEquals("강남역", text(more, R.id.endStationName));

		// long press 9401, confirm: it is gone from the list and the store
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(line.getString(R.string.delete_memo), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the list refresh the delete posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("472\n"));
		assertFalse(db.IsBookmarkOnLine(old));
	}

	/** A route's stops in order, bus and turn-back icons, refresh, and a stop opening its screen. */
	@Test
	public void stopsShowBusesAndTurn() {
		LineMoreActivity more = route("2", "472");
		click(more, R.id.station_btn);
		LineStationActivity st = open(more, LineStationActivity.class);
		ListView list = (ListView) st.findViewById(R.id.list);
		waitUntil(() -> st.mLoading.getVisibility() != View.VISIBLE);
		assertEquals("472", text(st, R.id.title));
		assertEquals(Arrays.asList("광화문\n01104\n", "시청앞\n02103\n", "숭례문\n02102\n", "서울역\n02101\n",
				"신논현\n22112\n", "강남역\n22111\n", "신논현\n22112\n", "서울역\n02101\n", "회현사거리\n02106\n"), rows(list));
		// buses at 시청앞 (2) and 신논현 (5), the turn at 강남역 (6); row 7 shares 신논현's stationId
		String[] signs = { null, "bus", null, null, "bus", "turn", "?", null, null };
		// "?" leaves row 7 unchecked.
		for (int i = 0; i < signs.length; i++)
			if (!"?".equals(signs[i]))
				assertEquals("row " + i, signs[i], sign(list, i));

		// refresh: locked for 10 s, then reloads the same nine stops
		assertFalse(st.findViewById(R.id.reset_btn).isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(st.findViewById(R.id.reset_btn).isClickable());
		// The old thread is kept to show that a refresh starts a new one.
		Object before = st.mDownThread;
		click(st, R.id.reset_btn);
		assertEquals(View.VISIBLE, st.mLoading.getVisibility());
		list.performItemClick(null, 3, 3); // still loading: ignored
		assertNull(shadowOf(st).getNextStartedActivity());
		waitUntil(() -> st.mLoading.getVisibility() != View.VISIBLE);
		assertNotSame(before, st.mDownThread);
		assertEquals(9, rows(list).size());
		assertEquals("bus", sign(list, 1));

		// a stop opens its screen
		list.performItemClick(null, 3, 3);
		BusstopMoreActivity stop = open(st, BusstopMoreActivity.class);
		assertEquals("서울역", text(stop, R.id.stationName));
		assertEquals("02101", text(stop, R.id.stationNo));
	}

	/** The route map: a marker per stop, fitted; a tapped marker's balloon opens the stop for the route. */
	@Test
	public void mapShowsStopsAndOpensOne() {
		LineMoreActivity more = route("9", "9401");
		click(more, R.id.station_map_btn);
		LineMapActivity map = open(more, LineMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The projection needs the overlay in place and the map laid out (width above 0).
		waitUntil(() -> mapView.getOverlays().size() == 1 && mapView.getWidth() > 0);
		assertEquals("9401", text(map, R.id.title));
		assertEquals(9, map.stationList.size());
		String[] names = { "역삼세무서", "강남역", "신논현", "여의도환승센터", "공덕시장", "서울역", "공덕시장", "여의도환승센터", "교보타워" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], map.stationList.get(i).get("stationName"));

		// centred on the stops' box (lat 37.4981..37.5553, lon 126.9245..127.0318), each marker in view
		GeoPoint c = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		// Centre is the box midpoint: (37.4981+37.5553)/2 = 37.5267, i.e. 37526700 in E6. The
		// tolerance is 1000, i.e. 0.001°.
		assertEquals(37526700, c.getLatitudeE6(), 1000);
		// (126.9245+127.0318)/2 = 126.97815, i.e. 126978150.
		assertEquals(126978150, c.getLongitudeE6(), 1000);
		for (int i = 0; i < 9; i++) {
			Point p = mapView.getProjection().toPixels(marker(map, i), null);
			assertTrue("marker " + i, p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
		}

		// tap 서울역: its balloon, pinned on the map
		tap(mapView, marker(map, 5));
		assertEquals(View.VISIBLE, map.baloonView.getVisibility());
		// The balloon is a child of the map view; closing it leaves the map with no children.
		assertEquals(mapView, map.baloonView.getParent());
		assertEquals("서울역", text(map.baloonView, R.id.stationName));

		// the balloon opens the stop for this route
		map.baloonView.performClick();
		BusstopLineActivity stop = open(map, BusstopLineActivity.class);
		assertEquals("서울역", text(stop, R.id.stationName));
		assertEquals("9401", text(stop, R.id.routeNo));
		assertEquals("02101", text(stop, R.id.stationNo));

		// a tap on another marker closes the balloon
		tap(mapView, marker(map, 0));
		assertEquals(View.GONE, map.baloonView.getVisibility());
		assertEquals(0, mapView.getChildCount());
	}

	/** A city route: bookmark add and remove, kept in the store; no dispatch button. */
	@Test
	public void cityRouteBookmark() {
		LineMoreActivity more = route("2", "472");
		assertEquals("간선", text(more, R.id.routeType));
		// A city route has no dispatch button and no timetable label anywhere.
		assertEquals(View.GONE, more.findViewById(R.id.dispatch_btn).getVisibility());
		assertFalse(texts(more.getWindow().getDecorView()).contains("시간표"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.add_btn).getVisibility());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.del_btn).getVisibility());

		click(more, R.id.add_btn);
		assertEquals(more.getString(R.string.bookmark_add), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.add_btn).getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.del_btn).getVisibility());
		assertTrue(new DBHelper(more).IsBookmarkByRouteNo("472"));

		// opened again, the screen reads the bookmark from the store
		LineMoreActivity again = launch(LineMoreActivity.class, more.getIntent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.del_btn).getVisibility());
		click(again, R.id.del_btn);
		assertEquals(more.getString(R.string.bookmark_del), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.VISIBLE, again.findViewById(R.id.add_btn).getVisibility());
		assertFalse(new DBHelper(more).IsBookmarkByRouteNo("472"));
	}

	/** Rules the search rests on: no match shows an empty list, a route opened twice is one recent row,
	 * an airport route keeps its dispatch button. */
	@Test
	public void searchRules() {
		LineActivity line = search("8");
		ListView list = (ListView) line.findViewById(R.id.list);
		// "8" matches no served route.
		assertEquals(0, rows(list).size());
		assertEquals(View.GONE, line.findViewById(R.id.searchtitle).getVisibility());

		// Each pass makes a new search screen; only the last one's started intent is opened.
		for (int i = 0; i < 2; i++) {
			line = search("60");
			list = (ListView) line.findViewById(R.id.list);
			assertEquals(Arrays.asList("6015\n공항\n", "6020\n공항\n"), rows(list));
			list.performItemClick(null, 0, 0);
		}
		LineMoreActivity more = open(line, LineMoreActivity.class);
		((EditText) line.findViewById(R.id.search_et)).setText("");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("6015\n공항\n"));

		assertEquals("6015", text(more, R.id.routeNo));
		// An airport route keeps its dispatch button.
		assertEquals(View.VISIBLE, more.findViewById(R.id.dispatch_btn).getVisibility());
		click(more, R.id.dispatch_btn);
		assertEquals(DispatchTimeActivity.class.getName(), nextIntent(more).getComponent().getClassName());
	}

	/** LineActivity after searching for query. */
	private static LineActivity search(String query) {
		LineActivity line = launch(LineActivity.class, new Intent().putExtra("tab", 3));
		EditText box = (EditText) line.findViewById(R.id.search_et);
		shadowOf(line).setCurrentFocus(box);
		box.setText(query);
		click(line, R.id.search_btn);
		// Waits for the search thread, then lets its rows be posted.
		waitUntil(() -> !line.mMainDownThread.isAlive());
		settle();
		return line;
	}

	/** The route screen for routeNo, found by searching query. */
	private static LineMoreActivity route(String query, String routeNo) {
		LineActivity line = search(query);
		ListView list = (ListView) line.findViewById(R.id.list);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(routeNo + "\n"))
				list.performItemClick(null, i, i);
		return open(line, LineMoreActivity.class);
	}

	/** Each row's shown texts, as the list's adapter draws them. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static int routeNoColor(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.routeNo)).getCurrentTextColor();
	}

	/** The stop row's sign: "bus", "turn" or null when hidden. */
	private static String sign(ListView list, int i) {
		ImageView v = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.bustype_sign);
		if (v.getVisibility() != View.VISIBLE)
			return null;
		int res = shadowOf(v.getDrawable()).getCreatedFromResId();
		// An unknown image comes back as its resource id, so a failing assert shows it.
		return res == R.drawable.airport_bus_icon_bus ? "bus" : res == R.drawable.airport_bus_4_line_icon_reset ? "turn" : "" + res;
	}

	private static GeoPoint marker(LineMapActivity map, int i) {
		Hashtable<String, String> s = map.stationList.get(i);
		// GeoPoint takes latitude (stationGpsY) then longitude in E6; e.g. 37.5553 becomes
		// 37555300, with the cast truncating.
		return new GeoPoint((int) (Double.parseDouble(s.get("stationGpsY")) * 1E6),
				(int) (Double.parseDouble(s.get("stationGpsX")) * 1E6));
	}
}
