package mobileis.airbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Covers bookmarks and bus alarms, driven through the screens and through Alarms and AlarmProvider
 * directly.
 */
public class BookmarkTest extends Host {

	/** 6015 at 서울역 (its 3rd stop), the screen the alarm button is on, after its arrivals came. */
	static BusstopLineActivity routeAtStop() {
		HashMap<String, String> data = new HashMap<>();
		data.put("stationId", "101000101");
		data.put("stationName", "서울역");
		data.put("stationNo", "02101");
		data.put("routeId", "100100615");
		data.put("routeNo", "6015");
		data.put("routeType", "1");
		data.put("stationOrder", "3");
		BusstopLineActivity line = launch(BusstopLineActivity.class, new Intent().putExtra("tab", 3).putExtra("data", data));
		// The arrivals load asynchronously; a filled busInterval marks them as arrived.
		waitUntil(() -> text(line, R.id.busInterval).length() > 0);
		return line;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** "AM 09:05" for now, as AlarmActivity writes it. */
	static String now() {
		Calendar c = Calendar.getInstance(Locale.KOREA);
		// Calendar.HOUR runs 0-11, so noon reads PM 00 and midnight reads AM 00.
		return String.format("%s %02d:%02d", c.get(Calendar.AM_PM) == 1 ? "PM" : "AM", c.get(Calendar.HOUR), c.get(Calendar.MINUTE));
	}

	/** The bookmark list, laid out. */
	static ListView list(BookmarkActivity bm) {
		idle();
		return (ListView) bm.findViewById(R.id.list);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits out the last 2 s of a minute, so the screen and the test read the same minute. */
	static void sameMinute() throws InterruptedException {
		while (Calendar.getInstance().get(Calendar.SECOND) >= 58)
			Thread.sleep(100);
	}

	/** Every saved kind of row shows its icon and texts, opens its screen, and edit + delete removes it. */
	@Test
	public void bookmarkList() throws Exception {
		BusstopLineActivity line = routeAtStop();
		click(line, R.id.bookmark_btn);
		BookmarkActivity bm = open(line, BookmarkActivity.class);
		// With nothing saved yet, the empty notice shows.
		assertEquals(View.VISIBLE, bm.findViewById(R.id.notice).getVisibility());

		// a route, a stop, a route at a stop and an alarm, each saved from its own screen
		HashMap<String, String> route = new HashMap<>();
		route.put("routeId", "100100615");
		route.put("routeNo", "6015");
		route.put("routeType", "1");
		route.put("startStationName", "명동입구");
		route.put("endStationName", "인천공항");
		route.put("busInterval", "20");
		click(launch(LineMoreActivity.class, new Intent().putExtra("data", route)), R.id.add_btn);
		HashMap<String, String> stop = new HashMap<>();
		stop.put("stationId", "101000101");
		stop.put("stationName", "서울역");
		stop.put("stationNo", "02101");
		click(launch(BusstopMoreActivity.class, new Intent().putExtra("data", stop)), R.id.add_btn);
		click(line, R.id.add_btn);
		click(line, R.id.alarm_btn);
		// This must come just before AlarmActivity reads the clock and before now() below, so both
		// see one minute.
		sameMinute();
		AlarmActivity alarm = open(line, AlarmActivity.class);
		String time = now();
		click(alarm, R.id.confirm_btn);

		click(line, R.id.bookmark_btn);
		bm = open(line, BookmarkActivity.class);
		ListView list = list(bm);
		assertEquals(View.GONE, bm.findViewById(R.id.notice).getVisibility());
		assertEquals(4, list.getChildCount());
		int[] icons = { R.id.line, R.id.busstop, R.id.busstopline, R.id.timer };
		// Each row's texts are joined with newlines. The alarm row shows the time followed by the
		// all-days label.
		String[] shown = { "6015번\n공항\n", "서울역\n02101\n", "6015번 - 서울역\n02101\n", time + "(매일)\n6015번 - 서울역\n" };
		Class<?>[] screens = { LineMoreActivity.class, BusstopMoreActivity.class, BusstopLineActivity.class, AlarmActivity.class };
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			for (int icon : icons)
				assertEquals(icon == icons[i], row.findViewById(icon).getVisibility() == View.VISIBLE);
			assertEquals(shown[i], texts(row));
			assertEquals(View.INVISIBLE, row.findViewById(R.id.delete_btn).getVisibility());
			// Each row opens its screen with the row's data, whose "_id" is the list item id as a
			// String.
			list.performItemClick(row, i, list.getItemIdAtPosition(i));
			Intent next = nextIntent(bm);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			HashMap<?, ?> data = (HashMap<?, ?>) next.getSerializableExtra("data");
			assertEquals(i == 1 ? "서울역" : "6015", data.get(i == 1 ? "stationName" : "routeNo"));
			assertEquals(String.valueOf(list.getItemIdAtPosition(i)), data.get("_id"));
		}
		// The alarm confirmed above is scheduled.
		assertNotNull(alarms().peekNextScheduledAlarm());

		// edit shows the delete buttons; deleting the alarm row also cancels its alarm
		click(bm, R.id.edit_btn);
		idle();
		for (int i = 0; i < 4; i++)
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.delete_btn).getVisibility());
		// The alarm row goes first, so its cancellation is checked while the other rows remain.
		list.getChildAt(3).findViewById(R.id.delete_btn).performClick();
		idle();
		assertEquals(3, list.getChildCount());
		assertNull(alarms().peekNextScheduledAlarm());
		// Deleting from the last row back keeps every remaining index pointing at a row.
		for (int i = 2; i >= 0; i--) {
			list.getChildAt(i).findViewById(R.id.delete_btn).performClick();
			idle();
		}
		assertEquals(0, list.getChildCount());
		assertEquals(View.VISIBLE, bm.findViewById(R.id.notice).getVisibility());
		assertTrue(new DBHelper(bm).isEmptyBookmarkData());
	}

	/** The alarm screen shows the route and stop; the chosen time and days come back and are scheduled; reopening edits it. */
	@Test
	public void settingAnAlarm() throws Exception {
		BusstopLineActivity line = routeAtStop();
		click(line, R.id.alarm_btn);
		sameMinute();
		AlarmActivity alarm = open(line, AlarmActivity.class);
		assertEquals("6015", text(alarm, R.id.routeNo));
		assertEquals("서울역", text(alarm, R.id.stationName));
		assertEquals("02101", text(alarm, R.id.stationNo));
		assertEquals(now(), text(alarm, R.id.time));
		assertEquals("매일", text(alarm, R.id.week));

		pickTime(alarm, 19, 45);
		assertEquals("PM 07:45", text(alarm, R.id.time));

		// keep only Sunday and Wednesday
		click(alarm, R.id.weekbg);
		Intent request = nextIntent(alarm);
		WeekActivity week = launch(WeekActivity.class, request);
		int[] days = { R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday };
		for (int i = 0; i < 7; i++) {
			assertTrue(((CheckBox) week.findViewById(days[i])).isChecked());
			// All days start checked. Clicking unchecks every day except Sunday (0) and Wednesday
			// (3).
			if (i != 0 && i != 3)
				click(week, days[i]);
		}
		click(week, R.id.back_btn);
		// Delivers the week screen's result back to the alarm screen by hand.
		giveResult(alarm, request, week);
		// The chosen days are listed Sunday first, each followed by a space.
		assertEquals("일 수 ", text(alarm, R.id.week));

		click(alarm, R.id.confirm_btn);
		// Confirming opens a dialog; its positive button is what completes the save and closes the
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(alarm.isFinishing());
		// next() works out the expected time on its own, stepping one day at a time.
		assertEquals(next(19, 45, Calendar.SUNDAY, Calendar.WEDNESDAY), alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1, count("alarms"));
		assertEquals(1, count("bookmarks"));

		// the alarm row reopens the same alarm: a new time replaces the old one
		click(line, R.id.bookmark_btn);
		BookmarkActivity bm = open(line, BookmarkActivity.class);
		ListView list = list(bm);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		alarm = open(bm, AlarmActivity.class);
		assertEquals("PM 07:45", text(alarm, R.id.time));
		assertEquals("일 수 ", text(alarm, R.id.week));
		pickTime(alarm, 6, 10);
		click(alarm, R.id.confirm_btn);
		// One scheduled alarm: the new time replaced the old one instead of adding a second.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(next(6, 10, Calendar.SUNDAY, Calendar.WEDNESDAY), alarms().peekNextScheduledAlarm().getTriggerAtMs());
		// Editing reused the stored alarm and its bookmark row; no new rows were added.
		assertEquals(1, count("alarms"));
		assertEquals(1, count("bookmarks"));
	}

	/** Sets hour:min in Time2Activity, opened from the alarm screen's time row. */
	static void pickTime(AlarmActivity alarm, int hour, int min) {
		click(alarm, R.id.timebg);
		Intent request = nextIntent(alarm);
		Time2Activity time = launch(Time2Activity.class, request);
		NumberPicker hours = (NumberPicker) time.findViewById(R.id.hour);
		assertEquals(0, hours.getMinValue());
		assertEquals(23, hours.getMaxValue());
		hours.setValue(hour);
		((NumberPicker) time.findViewById(R.id.mins)).setValue(min);
		click(time, R.id.save_btn);
		giveResult(alarm, request, time);
	}

	/** The first moment after now at hour:min on one of the days (any day if none). */
	static long next(int hour, int min, int... days) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Steps forward one day until the time is after now and, when days are given, falls on one
		// of them. The days use Calendar numbering, Sunday = 1.
		while (c.getTimeInMillis() <= now || days.length > 0 && !contains(days, c.get(Calendar.DAY_OF_WEEK)))
			c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	static boolean contains(int[] days, int day) {
		for (int d : days)
			if (d == day)
				return true;
		return false;
	}

	/** Stored alarms, or alarm rows in the bookmarks. */
	static int count(String what) {
		Context context = RuntimeEnvironment.getApplication();
		Cursor c = what.equals("alarms") ? context.getContentResolver().query(AlarmProvider.CONTENT_URI, null, null, null, null)
				: new DBHelper(context).getReadableDatabase().rawQuery("select * from bus where type='3'", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The alarm's time comes: the bookmarks open with its route and stop, then that route's next buses at that stop. */
	@Test
	public void alarmGoesOff() throws Exception {
		BusstopLineActivity line = routeAtStop();
		click(line, R.id.alarm_btn);
		click(open(line, AlarmActivity.class), R.id.confirm_btn);

		ScheduledAlarm due = alarms().getNextScheduledAlarm();
		// Fires the broadcast that AlarmReceiver would get when the alarm goes off.
		due.operation.send();
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// the alarm says vibrate
		assertEquals(1000, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// every day: scheduled again for tomorrow
		assertEquals(next(due.triggerAtTime), alarms().peekNextScheduledAlarm().getTriggerAtMs());

		BookmarkActivity bm = launch(BookmarkActivity.class, started);
		AlarmMessageActivity msg = open(bm, AlarmMessageActivity.class);
		waitUntil(() -> text(msg, R.id.arrival2_numberPlate).contains("("));
		assertEquals("도착 알림\n6015\n서울역\n02101\n첫번째 버스(서울74자1502)\n약 4분 후 도착예정\n1번째 전\n"
				+ "두번째 버스(서울74자1501)\n약 7분 후 도착예정\n2번째 전\n확인\n", texts(msg.findViewById(android.R.id.content)));
		// counting down: 240 s, two ticks later under 4 minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("약 3분 후 도착예정", text(msg, R.id.arrival1_eta));
		click(msg, R.id.ok_btn);
		assertTrue(msg.isFinishing());
	}

	static long next(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Same hour and minute on any day: the next occurrence after now.
		return next(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** Days are numbered 0 = Monday ... 6 = Sunday; no day = once; a deleted alarm neither opens nor goes off. */
	@Test
	public void alarmRules() throws Exception {
		int[] days = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
				Calendar.SATURDAY, Calendar.SUNDAY };
		sameMinute();
		Calendar now = Calendar.getInstance();
		// this minute has passed; an hour on may be tomorrow
		int[][] times = { { now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) }, { (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0 } };
		for (int[] t : times) {
			// DaysOfWeek(0) means a once alarm, which is due at the next occurrence on any day.
			assertEquals(next(t[0], t[1]), Alarms.calculateAlarm(t[0], t[1], new Alarm.DaysOfWeek(0)).getTimeInMillis());
			for (int i = 0; i < 7; i++)
				assertEquals(next(t[0], t[1], days[i]), Alarms.calculateAlarm(t[0], t[1], new Alarm.DaysOfWeek(1 << i)).getTimeInMillis());
		}

		// a once alarm goes off and is not scheduled again
		Context context = RuntimeEnvironment.getApplication();
		Alarm once = new Alarm();
		once.routeNo = "6015";
		Alarms.addAlarm(context, once);
		ScheduledAlarm due = alarms().getNextScheduledAlarm();
		due.operation.send();
		idle();
		assertEquals("6015", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("routeNo"));
		// With no days set, nothing is scheduled after the alarm goes off.
		assertNull(alarms().peekNextScheduledAlarm());

		// deleted: getAlarm gives null, the alarm screen closes, the old broadcast opens nothing
		Alarms.deleteAlarm(context, once.id);
		assertNull(Alarms.getAlarm(context.getContentResolver(), once.id));
		HashMap<String, String> data = new HashMap<>();
		data.put("routeType", "1");
		data.put("mId", String.valueOf(once.id));
		// An alarm screen given the id of a missing alarm finishes straight away.
		assertTrue(launch(AlarmActivity.class, new Intent().putExtra("data", data)).isFinishing());
		// The old intent, sent by hand after the cancel, finds no row and starts nothing.
		due.operation.send();
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
