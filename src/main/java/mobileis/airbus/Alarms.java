package mobileis.airbus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

/**
 * Stores the alarms through AlarmProvider and schedules them with AlarmManager; AlarmReceiver
 * gets the broadcast when one goes off.
 */
class Alarms {
	static final String ALARM_ID = "alarm_id";

	/**
	 * Stores a new alarm, writes its id into alarm.id and schedules it. Returns the time it goes
	 * off.
	 */
	static long addAlarm(Context context, Alarm alarm) {
		android.net.Uri uri = context.getContentResolver().insert(AlarmProvider.CONTENT_URI, createContentValues(alarm));
		// The row id doubles as the PendingIntent request code, so each alarm gets its own
		// scheduled intent.
		alarm.id = (int) ContentUris.parseId(uri);
		return enableAlarm(context, alarm);
	}

	/**
	 * Stores every field over the alarm with alarm.id and schedules it again.
	 */
	static long setAlarm(Context context, Alarm alarm) {
		// Every column is updated, including enabled. The alarm is scheduled again whatever
		// enabled holds.
		context.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarm.id), createContentValues(alarm), null, null);
		return enableAlarm(context, alarm);
	}

	static void deleteAlarm(Context context, int alarmId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling matches on receiver class and request code alarmId. Extras play no part in
		// the match.
		am.cancel(pendingIntent(context, alarmId));
		context.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId), null, null);
	}

	/**
	 * The stored alarm, or null when there is none with that id.
	 */
	static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor cursor = contentResolver.query(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId), AlarmProvider.COLUMNS, null, null, null);
		Alarm alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				alarm = new Alarm(cursor);
			cursor.close();
		}
		return alarm;
	}

	static ContentValues createContentValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.mDays);
		values.put("vibrate", alarm.vibrate ? 1 : 0);
		values.put("message", alarm.label);
		values.put("alert", alarm.alert == null ? null : alarm.alert.toString());
		values.put("silent", alarm.silent ? 1 : 0);
		values.put("routeNo", alarm.routeNo);
		values.put("stationNo", alarm.stationNo);
		values.put("routeId", alarm.routeId);
		values.put("stationId", alarm.stationId);
		values.put("stationName", alarm.stationName);
		values.put("stationOrder", alarm.stationOrder);
		return values;
	}

	/**
	 * Schedules the alarm at its next time and returns that time.
	 */
	static long enableAlarm(Context context, Alarm alarm) {
		long time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.set replaces an alarm already set for an equal PendingIntent, so
		// rescheduling one alarm never leaves two.
		am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, alarm.id));
		return time;
	}

	static PendingIntent pendingIntent(Context context, int alarmId) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(ALARM_ID, alarmId);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
		// code.
		return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The next moment after now at hour:minutes on one of the days; with no day set, the next
	 * hour:minutes.
	 */
	static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);

		// already passed today
		if (hour < nowHour || hour == nowHour && minute <= nowMinute)
			c.add(Calendar.DAY_OF_YEAR, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// The weekday search starts from the date chosen above. Example: Wednesday after the time,
		// with only Wednesday set, c becomes Thursday (3) and getNextAlarm gives 6, which is next
		// Wednesday.
		int addDays = daysOfWeek.getNextAlarm(c);
		if (addDays > 0)
			c.add(Calendar.DAY_OF_WEEK, addDays);
		return c;
	}
}
