/*
 * Robolectric tests that drive the airport-bus screens through their buttons and lists after
 * downloadAirbusData has loaded the routes and stops. They cover: the route list to route details
 * to timetable path with bookmarking; name search filtered by direction; the near-me search from a
 * simulated GPS fix; long presses on the search map; the airport stops map with its Red and Green
 * markers and balloon; and the download prompt when no data is present. Private helpers at the end
 * read list rows and markers, feed location fixes and touches to the map, and check the map centre
 * and the on-screen points.
 */
package mobileis.airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AirbusTest extends Host {

	/** Hub → route list (sorted, fare comma back) → route details → timetable; bookmark on and off. */
	@Test
	public void routeListDetailsAndTimetable() {
		downloadAirbusData();
		AirbusSearchActivity hub = launch(AirbusSearchActivity.class, new Intent());
		click(hub, R.id.list_btn);
		AirbusListActivity list = open(hub, AirbusListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.list);
		// Rows come ordered by route number, each ending in its fare with a thousands comma, e.g.
		// 15,000.
		assertEquals(Arrays.asList("6015 일반 명동-서울역-인천공항 15,000", "6020 고급 강남-김포공항-인천공항 16,000"), rows(lv));

		// Position 1 is the second row, so the 6020 route opens.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		LineMoreActivity more = open(list, LineMoreActivity.class);
		assertEquals("6020", text(more.getWindow().getDecorView(), R.id.routeNo));
		assertEquals("30", text(more.getWindow().getDecorView(), R.id.busInterval));
		assertEquals("05:10", text(more.getWindow().getDecorView(), R.id.firstBusTime));
		assertEquals(View.VISIBLE, more.findViewById(R.id.dispatch_btn).getVisibility());

		// bookmark on, then off
		click(more, R.id.add_btn);
		assertTrue(new DBHelper(more).IsBookmarkByRouteNo("6020"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.del_btn).getVisibility());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.add_btn).getVisibility());
		// Adding raises an alert dialog; it is dismissed before the delete button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(more, R.id.del_btn);
		assertFalse(new DBHelper(more).IsBookmarkByRouteNo("6020"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.add_btn).getVisibility());

		click(more, R.id.dispatch_btn);
		DispatchTimeActivity time = open(more, DispatchTimeActivity.class);
		assertEquals("6020", text(time.getWindow().getDecorView(), R.id.routeNo));
		ListView tl = (ListView) time.findViewById(R.id.list);
		// Hours 05 through 22 inclusive make 18 rows, which puts 10 at index 5 and 22 at index 17.
		assertEquals(18, tl.getCount());
		assertEquals("05 15 45 00 30", rows(tl).get(0));
		// hours sort as numbers: 09 before 10, 22 last
		assertEquals("10", ((Map) tl.getItemAtPosition(5)).get("hour"));
		assertEquals("22", ((Map) tl.getItemAtPosition(17)).get("hour"));
	}

	/** Towards the airport, by name: the stop's panel and routes, a route's arrivals, the stop's real-time screen. */
	@Test
	public void nameSearchOpensStopRoutes() {
		downloadAirbusData();
		AirBusNamesearchActivity names = nameSearch(R.id.airport_btn, "공항");
		ListView lv = (ListView) names.findViewById(R.id.list);
		assertEquals(Arrays.asList("김포공항 16109", "인천공항 40110"), rows(lv));

		lv.performItemClick(lv.getChildAt(1), 1, 1);
		AirBusNearMapsearchActivity map = open(names, AirBusNearMapsearchActivity.class);
		// Runs the work the map screen has posted, so the stop panel is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = map.getWindow().getDecorView();
		assertEquals("인천공항", text(root, R.id.stationName));
		assertEquals("40110", text(root, R.id.stationId));
		assertEquals("공항방향 - 서울방향", text(root, R.id.toWhere));
		assertEquals(View.VISIBLE, map.findViewById(R.id.info).getVisibility());
		// Coordinates here are in microdegrees: 37447900 is 37.4479°.
		assertCentre(map.mapView, 37447900, 126452500);
		click(map, R.id.up_btn);
		ListView routes = (ListView) map.findViewById(R.id.list);
		assertEquals(Arrays.asList("6015 일반 명동-서울역-인천공항", "6020 고급 강남-김포공항-인천공항"), rows(routes));

		routes.performItemClick(routes.getChildAt(1), 1, 1);
		BusstopLineActivity line = open(map, BusstopLineActivity.class);
		assertEquals("6", line.mSeq);
		assertEquals("인천공항", text(line.getWindow().getDecorView(), R.id.stationName));
		assertEquals("6020", text(line.getWindow().getDecorView(), R.id.routeNo));

		click(map, R.id.real_btn);
		BusstopMoreActivity stop = open(map, BusstopMoreActivity.class);
		assertEquals("인천공항", text(stop.getWindow().getDecorView(), R.id.stationName));
		assertEquals("40110", stop.mStationNo);
	}

	/** Near me towards Seoul: the nearest stop served that way (not the airport-only stop at the fix). */
	@Test
	public void nearMeFindsNearestStopInDirection() {
		downloadAirbusData();
		AirBusHowActivity how = how(R.id.seoul_btn);
		click(how, R.id.close_btn);
		AirBusNearMapsearchActivity near = open(how, AirBusNearMapsearchActivity.class);
		// fix takes degrees. The stop at this point serves only the airport direction, so a search
		// towards Seoul has to pass it over and pick the next nearest stop.
		fix(near, 37.4990, 127.0318); // at 역삼세무서, airport-only
		View root = near.getWindow().getDecorView();
		// The stop panel fills only after the fix is handled, so the test waits until the name is
		// not empty.
		waitUntil(() -> text(root, R.id.stationName).length() > 0);
		assertEquals("강남역", text(root, R.id.stationName));
		assertEquals("22111", text(root, R.id.stationId));
		// both the fix and the stop are on screen, the map centred between them
		MapView mv = near.mapView;
		// The midpoint works out to 37498550 and 127029700 microdegrees; assertCentre allows 2
		// microdegrees either way.
		assertCentre(mv, (37499000 + 37498100) / 2, (127031800 + 127027600) / 2);
		assertOnScreen(mv, new GeoPoint(37499000, 127031800));
		assertOnScreen(mv, new GeoPoint(37498100, 127027600));
		click(near, R.id.up_btn);
		// 6020 calls at 강남역 on both legs
		assertEquals(Arrays.asList("6020 고급 강남-김포공항-인천공항", "6020 고급 강남-김포공항-인천공항"),
				rows((ListView) near.findViewById(R.id.list)));
	}

	/** Map search: a long press lists the nearest stop's routes; a second one lists only the new stop's; nearest in km. */
	@Test
	public void mapLongPressListsNearestStopRoutes() {
		downloadAirbusData();
		AirBusHowActivity how = how(R.id.airport_btn);
		click(how, R.id.map_btn);
		AirBusMapsearchActivity map = open(how, AirBusMapsearchActivity.class);
		View root = map.getWindow().getDecorView();
		ListView lv = (ListView) map.findViewById(R.id.list);

		// Each long press first pans the map to the point, so the point is on screen when it is
		// touched.
		longPressAt(map.mapView, new GeoPoint(37447900, 126452500)); // 인천공항
		waitUntil(() -> "인천공항".equals(text(root, R.id.stationName)));
		click(map, R.id.up_btn);
		assertEquals(Arrays.asList("6015 일반 명동-서울역-인천공항", "6020 고급 강남-김포공항-인천공항"), rows(lv));

		longPressAt(map.mapView, new GeoPoint(37498200, 127027500)); // by 강남역
		waitUntil(() -> "강남역".equals(text(root, R.id.stationName)));
		assertEquals("공항방향 - 서울방향", text(root, R.id.toWhere));
		// Two rows, one for each leg of 6020 through this stop.
		assertEquals(2, lv.getCount());
		assertEquals(Arrays.asList("6020 고급 강남-김포공항-인천공항", "6020 고급 강남-김포공항-인천공항"), rows(lv));

		// 4.1 km east of 명동입구, 6.4 km north of 신논현: distances weigh a degree of latitude more
		longPressAt(map.mapView, new GeoPoint(37562000, 127030000));
		// The expected answer depends on distances measured in km rather than raw degree
		// differences.
		waitUntil(() -> "명동입구".equals(text(root, R.id.stationName)));
	}

	/** BusstopActivity's number_btn: the airport stops map, Red then Green markers, a balloon opening the stop. */
	@Test
	public void airportStopsMapBalloonOpensStop() {
		downloadAirbusData();
		BusstopActivity busstop = launch(BusstopActivity.class, new Intent());
		shadowOf(busstop).setCurrentFocus(busstop.findViewById(R.id.search_et));
		click(busstop, R.id.number_btn);
		AirBusstopNearMapActivity map = open(busstop, AirBusstopNearMapActivity.class);
		// The initial markers in stationList order, before any colour button is pressed.
		assertEquals(Arrays.asList("서울역", "명동입구", "회현사거리", "공덕시장", "여의도환승센터", "김포공항", "인천공항",
				"강남역", "신논현", "역삼세무서", "교보타워"), markers(map));

		// After Green, the set changes: 숭례문 appears, and several Red stops drop out.
		click(map, R.id.Green);
		assertEquals(Arrays.asList("서울역", "숭례문", "공덕시장", "김포공항", "인천공항", "강남역", "신논현"), markers(map));

		GeoPoint sungnyemun = new GeoPoint(37559000, 126974500);
		map.mapView.getController().animateTo(sungnyemun);
		// The map is panned to the point first, so its pixel position is on the map when tapped.
		tap(map.mapView, sungnyemun);
		assertEquals(View.VISIBLE, map.baloonView.getVisibility());
		// The balloon must be attached to the map view itself, not only made visible.
		assertEquals(map.mapView, map.baloonView.getParent());
		assertEquals("숭례문", text(map.baloonView, R.id.stationName));

		map.baloonView.performClick();
		BusstopMoreActivity stop = open(map, BusstopMoreActivity.class);
		assertEquals("숭례문", text(stop.getWindow().getDecorView(), R.id.stationName));
		assertEquals("02102", stop.mStationNo);
	}

	/** number_btn before any download asks for the tables first. */
	@Test
	public void numberButtonWithoutDataOpensDownload() {
		BusstopActivity busstop = launch(BusstopActivity.class, new Intent());
		shadowOf(busstop).setCurrentFocus(busstop.findViewById(R.id.search_et));
		click(busstop, R.id.number_btn);
		// Without downloaded data, number_btn starts DatabaseActivity instead of the stops map.
		assertEquals(DatabaseActivity.class.getName(), nextIntent(busstop).getComponent().getClassName());
	}

	/** Name search lists only stops with buses in the chosen direction. */
	@Test
	public void nameSearchFiltersByDirection() {
		downloadAirbusData();
		AirBusNamesearchActivity names = nameSearch(R.id.seoul_btn, "역");
		// not 역삼세무서 (airport only)
		assertEquals(Arrays.asList("서울역 02101", "강남역 22111"), rows((ListView) names.findViewById(R.id.list)));

		names = nameSearch(R.id.airport_btn, "숭례문"); // Seoul only
		// 숭례문 is served only towards Seoul, so the airport search finds no rows.
		assertEquals(0, ((ListView) names.findViewById(R.id.list)).getCount());
	}

	/** Hub → search_btn → direction: the search-method screen for it. */
	private static AirBusHowActivity how(int dirBtn) {
		AirbusSearchActivity hub = launch(AirbusSearchActivity.class, new Intent());
		click(hub, R.id.search_btn);
		AirbusDirectionActivity dir = open(hub, AirbusDirectionActivity.class);
		click(dir, dirBtn);
		return open(dir, AirBusHowActivity.class);
	}

	/** The direction's name search, with text typed in. */
	private static AirBusNamesearchActivity nameSearch(int dirBtn, String text) {
		AirBusHowActivity how = how(dirBtn);
		click(how, R.id.name_btn);
		AirBusNamesearchActivity names = open(how, AirBusNamesearchActivity.class);
		EditText et = (EditText) names.findViewById(R.id.search_et);
		// The field gets focus before the text is set; rows() idles the looper before reading, so
		// the filtered list is what gets compared.
		shadowOf(names).setCurrentFocus(et);
		et.setText(text);
		return names;
	}

	/** The rows a list shows, each row's texts joined by spaces. */
	private static List<String> rows(ListView list) {
		// Runs posted work up to 50 ms ahead so the list lays out its rows. Only laid-out children
		// are read, not every adapter item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)).trim().replace('\n', ' '));
		return rows;
	}

	/** The stops the marker overlay shows. */
	private static List<String> markers(AirBusstopNearMapActivity map) {
		// Fails unless the marker overlay is actually attached to the map.
		assertTrue(map.mapView.getOverlays().contains(map.stationOverlay));
		List<String> names = new ArrayList<String>();
		// The count comes from the overlay and the names from stationList at the same index, so
		// this reads right only while the two stay in the same order.
		for (int i = 0; i < map.stationOverlay.size(); i++)
			names.add(map.stationList.get(i).get("stationName"));
		return names;
	}

	private static void fix(Activity a, double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the LocationManager's listeners; idling the main
		// looper lets their callbacks run before the test goes on.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pans to pt, then long-presses it. */
	private static void longPressAt(MapView mv, GeoPoint pt) {
		mv.getController().animateTo(pt);
		// The pixel is computed after animateTo, so it matches the panned map.
		Point p = mv.getProjection().toPixels(pt, null);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// Holds the press 100 ms past the long-press timeout so it counts as a long press before
		// the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the original down time t, so both events belong to one gesture.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	private static void assertCentre(MapView mv, int lat, int lon) {
		// Converts the centre pixel of the map back to a GeoPoint to compare it with the expected
		// centre.
		GeoPoint c = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
		assertEquals(lat, c.getLatitudeE6(), 2);
		assertEquals(lon, c.getLongitudeE6(), 2);
	}

	private static void assertOnScreen(MapView mv, GeoPoint pt) {
		Point p = mv.getProjection().toPixels(pt, null);
		// Points exactly on an edge of the map count as on screen.
		assertTrue(p.x >= 0 && p.x <= mv.getWidth() && p.y >= 0 && p.y <= mv.getHeight());
	}
}
