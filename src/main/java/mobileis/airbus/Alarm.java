package mobileis.airbus;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

/**
 * One bus alarm: the time, the days it repeats on and the route and stop whose arrivals it shows.
 */
class Alarm {
	/**
	 * This is -1 until the alarm is stored; Alarms.addAlarm writes the new row id here.
	 */
	int id = -1;
	boolean enabled;
	int hour;
	int minutes;
	DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	boolean vibrate;
	String label;
	Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	boolean silent;

	String routeNo, stationNo, routeId, stationId, stationName, stationOrder;

	Alarm() {
	}

	/**
	 * Reads a row of the alarms table, columns in AlarmProvider.COLUMNS order.
	 */
	Alarm(Cursor c) {
		id = c.getInt(0);
		// Booleans are stored as 0/1 integers, and any value other than 1 reads as false.
		enabled = c.getInt(1) == 1;
		hour = c.getInt(2);
		minutes = c.getInt(3);
		daysOfWeek = new DaysOfWeek(c.getInt(4));
		vibrate = c.getInt(5) == 1;
		label = c.getString(6);
		String uri = c.getString(7);
		// A null alert column stays null here; it does not fall back to the default alarm
		// ringtone.
		alert = uri == null ? null : Uri.parse(uri);
		silent = c.getInt(8) == 1;
		routeNo = c.getString(9);
		stationNo = c.getString(10);
		routeId = c.getString(11);
		stationId = c.getString(12);
		stationName = c.getString(13);
		stationOrder = c.getString(14);
	}

	/**
	 * Days as bits: 0 = Monday ... 5 = Saturday, 6 = Sunday. No day set means the alarm goes off
	 * once.
	 */
	static final class DaysOfWeek {
		int mDays;

		DaysOfWeek(int days) {
			mDays = days;
		}

		void set(int day, boolean set) {
			if (set)
				mDays |= (1 << day);
			else
				mDays &= ~(1 << day);
		}

		boolean isRepeatSet() {
			return mDays != 0;
		}

		/**
		 * Days from the day of c to the next set day, 0 when c's own day is set, -1 with no day
		 * set.
		 */
		int getNextAlarm(Calendar c) {
			if (mDays == 0)
				return -1;
			// Calendar counts Sunday = 1 ... Saturday = 7
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int i = 0;
			for (; i < 7; i++) {
				if ((mDays & (1 << ((today + i) % 7))) != 0)
					break;
			}
			// This is 0..6 when a bit in 0-6 is set. If only bits above 6 are set, nothing matches
			// and it returns 7.
			return i;
		}
	}
}
