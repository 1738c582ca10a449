/*
 * Keeps alarm rows in the "alarms" table of alarms.db and serves them as a ContentProvider. query,
 * update and delete pass their uri through where and whereArgs, so a uri ending in an id acts on
 * that one row, while the base uri uses the caller's selection. insert ignores its uri and returns
 * the base uri with the new row id appended. The helper creates the table the first time the
 * database is opened.
 */
package mobileis.airbus;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the alarms in the app's own database. content://mobileis.airbus.alarm/alarm is the
 * table, .../alarm/<id> one alarm.
 */
public class AlarmProvider extends ContentProvider {
	static final Uri CONTENT_URI = Uri.parse("content://mobileis.airbus.alarm/alarm");
	/**
	 * Alarm(Cursor) reads columns by position, so this order must match its indices; query always
	 * returns these columns, whatever projection the caller asks for.
	 */
	static final String[] COLUMNS = { "_id", "enabled", "hour", "minutes", "daysofweek", "vibrate",
			"message", "alert", "silent", "routeNo", "stationNo", "routeId", "stationId",
			"stationName", "stationOrder" };

	SQLiteOpenHelper mOpenHelper;

	static class AlarmDBHelper extends SQLiteOpenHelper {
		AlarmDBHelper(Context context) {
			// Database version 1; onUpgrade does nothing, so raising this number alone leaves the
			// existing table unchanged.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER, hour INTEGER, minutes INTEGER, daysofweek INTEGER, vibrate INTEGER, message TEXT, alert TEXT, silent INTEGER, routeNo TEXT, stationNo TEXT, routeId TEXT, stationId TEXT, stationName TEXT, stationOrder TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new AlarmDBHelper(getContext());
		return true;
	}

	/**
	 * A uri with an id narrows the selection to that row.
	 */
	String where(Uri uri, String selection) {
		return uri.getPathSegments().size() < 2 ? selection : "_id=?";
	}

	String[] whereArgs(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() < 2 ? selectionArgs : new String[] { uri.getLastPathSegment() };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query("alarms", COLUMNS, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert("alarms", null, values);
		// SQLiteDatabase.insert returns -1 on failure, and the returned uri then ends in -1.
		return ContentUris.withAppendedId(CONTENT_URI, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update("alarms", values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete("alarms", where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any uri.
		return null;
	}
}
