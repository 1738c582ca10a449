package mobileis.airbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

/**
 * An alarm went off: opens the bookmarks with its route and stop, so BookmarkActivity shows the
 * arrivals, and schedules a repeating alarm for its next day.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Alarm alarm = Alarms.getAlarm(context.getContentResolver(), intent.getIntExtra(Alarms.ALARM_ID, -1));
		// A deleted alarm has no row, so a broadcast still pending for it does nothing.
		if (alarm == null)
			return;

		if (alarm.vibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}

		// not SINGLE_TOP: BookmarkActivity reads the extras only in onCreate
		Intent bookmark = new Intent(context, BookmarkActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context.
		bookmark.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		bookmark.putExtra("routeNo", alarm.routeNo);
		bookmark.putExtra("stationNo", alarm.stationNo);
		bookmark.putExtra("routeId", alarm.routeId);
		bookmark.putExtra("stationId", alarm.stationId);
		bookmark.putExtra("stationName", alarm.stationName);
		bookmark.putExtra("stationOrder", alarm.stationOrder);
		context.startActivity(bookmark);

		// A once alarm is not scheduled again. Its row stays stored and its enabled value is left
		// unchanged.
		if (alarm.daysOfWeek.isRepeatSet())
			Alarms.enableAlarm(context, alarm);
	}
}
