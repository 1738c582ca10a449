/*
 * Lists saved bookmarks from the bus table and opens the matching detail screen when a row is
 * tapped. Each row holds a type code in column 1 and a brace-wrapped, comma-separated key=value
 * text in column 2. CombiningCursorAdapter parses that text for each row to pick an icon and
 * titles. The edit and done buttons flip the shared mEditable flag, which both the adapter and the
 * click handler read. In edit mode taps are ignored and each row shows a delete button whose
 * MyListener removes the row, cancels its alarm for type 3 and swaps in a fresh cursor. If the
 * launching intent carries a routeNo, an alarm message screen opens on top right after setup.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;

public class BookmarkActivity extends Activity {

	TabView tabView;
	ListView listView;
	ImageButton mEditBtn, mDoneBtn;
	String mRouteNo, mStationNo;
	String mRouteId, mStationId, mStationName, mStationOrder;
	/**
	 * True while the list is in edit mode; the item click handler then ignores taps, and bindView
	 * shows the delete buttons.
	 */
	boolean mEditable = false;
	DBHelper mHelper;
	/**
	 * The cursor the adapter is bound to; MyListener replaces it after each delete, so the click
	 * handler reads the current query through this field.
	 */
	Cursor mCursor = null;
	CombiningCursorAdapter Adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_activity);
		tabView = (TabView) findViewById(R.id.tab);
		// Index 1 marks the bookmark tab as selected; onResume sets it again on return.
		tabView.setTabIndex(1);

		Intent intent = getIntent();
		mRouteNo = intent.getStringExtra("routeNo");
		mStationNo = intent.getStringExtra("stationNo");

		mRouteId = intent.getStringExtra("routeId");
		mStationId = intent.getStringExtra("stationId");
		mStationName = intent.getStringExtra("stationName");
		mStationOrder = intent.getStringExtra("stationOrder");

		mHelper = new DBHelper(this);

		// Set up the cursor adapter.
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Rows come back ordered by type code, so bookmarks of one kind are grouped together;
		// column 0 is the row id, 1 the type and 2 the encoded fields.
		mCursor = db.rawQuery("SELECT * FROM bus order by type asc", null);
		// Managed so the activity handles it through its lifecycle; the delete path stops managing
		// it before closing it.
		startManagingCursor(mCursor);
		Adapter = new CombiningCursorAdapter(this, mCursor);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(Adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				if (mEditable == false) {
					// The list position equals the cursor position because the adapter is bound
					// directly to this cursor.
					mCursor.moveToPosition(position);
					String type = mCursor.getString(1);
					// Braces and newlines are stripped before splitting, e.g. "{routeNo=100,
					// stationName=Gate}" yields "routeNo=100" and " stationName=Gate". The limit
					// of 2 keeps any later '=' in the value, and replaceFirst drops the space left
					// after each comma. A piece with no '=' throws ArrayIndexOutOfBoundsException
					// at index 1.
					String[] keyValuePairs = BusType.spCharRid(mCursor.getString(2)).split(",");
					Hashtable htTargetTable = new Hashtable(); 
					for (String s : keyValuePairs) { 
					  String[] arrKeyValuePair = s.split("=", 2);
					  arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
						htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);					  
					}					
					// The row id travels in the map alongside the parsed fields.
					htTargetTable.put("_id", mCursor.getString(0));					
					// Each type code opens a different screen with the same map and tab 1; a code
					// outside 0 to 3 opens nothing.
					if (type.equals("0")) {
						Intent intent = new Intent(BookmarkActivity.this,
								LineMoreActivity.class);
						intent.putExtra("tab", 1);
						intent.putExtra("data", htTargetTable);
						startActivity(intent);
					}
					if (type.equals("1")) {
						Intent intent = new Intent(BookmarkActivity.this,
								BusstopMoreActivity.class);
						intent.putExtra("tab", 1);
						intent.putExtra("data", htTargetTable);
						startActivity(intent);
					}
					if (type.equals("2")) {
						Intent intent = new Intent(BookmarkActivity.this,
								BusstopLineActivity.class);
						intent.putExtra("tab", 1);
						intent.putExtra("data", htTargetTable);
						startActivity(intent);
					}
					if (type.equals("3")) {
						Intent intent = new Intent(BookmarkActivity.this,
								AlarmActivity.class);
						intent.putExtra("tab", 1);
						String _id = mCursor.getString(0);
						htTargetTable.put("_id", _id);
						intent.putExtra("data", htTargetTable);
						startActivity(intent);
					}					
				}
			}
		});

		mEditBtn = (ImageButton) findViewById(R.id.edit_btn);
		mEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons flip the flag and redraw the rows, so bindView reapplies delete
				// button visibility; only one of the two buttons is visible at a time.
				mEditable = !mEditable;
				Adapter.notifyDataSetChanged();
				mEditBtn.setVisibility(View.INVISIBLE);
				mDoneBtn.setVisibility(View.VISIBLE);
			}
		});

		mDoneBtn = (ImageButton) findViewById(R.id.done_btn);
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditable = !mEditable;
				Adapter.notifyDataSetChanged();
				mEditBtn.setVisibility(View.VISIBLE);
				mDoneBtn.setVisibility(View.INVISIBLE);
			}
		});
		// The list starts out of edit mode, so only the edit button is visible.
		mDoneBtn.setVisibility(View.INVISIBLE);

		// Open the alarm message page
		if (mRouteNo != null) {
			Intent intent1 = new Intent(this, AlarmMessageActivity.class);
			intent1.putExtra("routeNo", mRouteNo);
			intent1.putExtra("stationNo", mStationNo);
			intent1.putExtra("routeId", mRouteId);
			intent1.putExtra("stationId", mStationId);
			intent1.putExtra("stationName", mStationName);
			intent1.putExtra("stationOrder", mStationOrder);
			startActivity(intent1);
			overridePendingTransition(R.anim.view_down2, R.anim.hold);
		}
	}
	
	void showEmptyMessage() {
		// Shows the notice view only when the helper reports no bookmark data; called on resume
		// and after each delete.
		if (mHelper.isEmptyBookmarkData()) {
			findViewById(R.id.notice).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.notice).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tabView.setTabIndex(1);
		showEmptyMessage();
		// Returning to the screen always leaves edit mode, and the buttons are reset to match.
		mEditable = false;
		mEditBtn.setVisibility(View.VISIBLE);
		mDoneBtn.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Binds cursor rows to bookmark_list_item3 views, parsing column 2 again on every bind in the
	 * same format the click handler uses.
	 */
	class CombiningCursorAdapter extends CursorAdapter {
	    public CombiningCursorAdapter(Context cntx, Cursor cursor) {
	        super(cntx, cursor);
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {    	
			String[] keyValuePairs = BusType.spCharRid(cursor.getString(2)).split(",");
			Hashtable htTargetTable = new Hashtable(); 
			for (String s : keyValuePairs) { 
			  String[] arrKeyValuePair = s.split("=", 2);
			  arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
				htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);			  
			}	    	
	    	
	    	String type = cursor.getString(1);
			// Rows are recycled, so all four type icons are hidden first and only the one matching
			// this row's type is shown again.
			ImageView typeImg = (ImageView) view.findViewById(R.id.line);
			typeImg.setVisibility(View.INVISIBLE);			
			typeImg = (ImageView) view.findViewById(R.id.busstop);
			typeImg.setVisibility(View.INVISIBLE);
			typeImg = (ImageView) view.findViewById(R.id.timer);
			typeImg.setVisibility(View.INVISIBLE);		
			typeImg = (ImageView) view.findViewById(R.id.busstopline);
			typeImg.setVisibility(View.INVISIBLE);
			if (type.equals("0")) {
				ImageView typeImg2 = (ImageView) view.findViewById(R.id.line);
				typeImg2.setVisibility(View.VISIBLE);
				TextView text = (TextView) view.findViewById(R.id.title);
				text.setText(((String)htTargetTable.get("routeNo")) + "번");
				text = (TextView) view.findViewById(R.id.subtitle);
				String[] routeTypes = getResources().getStringArray(R.array.route_type);
				// routeType is an index into the route_type string array, e.g. "3" selects its
				// fourth entry; a non-numeric value throws NumberFormatException.
				int busType = Integer.parseInt((String)htTargetTable.get("routeType"));
				text.setText(routeTypes[busType]);
			}
			if (type.equals("1")) {
				ImageView typeImg2 = (ImageView) view.findViewById(R.id.busstop);
				typeImg2.setVisibility(View.VISIBLE);
				TextView text = (TextView) view.findViewById(R.id.title);
				text.setText((String)htTargetTable.get("stationName"));
				text = (TextView) view.findViewById(R.id.subtitle);
				text.setText((String)htTargetTable.get("stationNo"));
			}
			if (type.equals("2")) {
				ImageView typeImg2 = (ImageView) view
						.findViewById(R.id.busstopline);
				typeImg2.setVisibility(View.VISIBLE);	
				TextView text = (TextView) view.findViewById(R.id.title);
				text.setText(((String)htTargetTable.get("routeNo")) + "번 - " + ((String)htTargetTable.get("stationName")));
				text = (TextView) view.findViewById(R.id.subtitle);
				text.setText((String)htTargetTable.get("stationNo"));		
			}
			if (type.equals("3")) {
				ImageView typeImg2 = (ImageView) view.findViewById(R.id.timer);
				typeImg2.setVisibility(View.VISIBLE);	
				TextView text = (TextView) view.findViewById(R.id.subtitle);
				text.setText(((String)htTargetTable.get("routeNo")) + "번 - " + ((String)htTargetTable.get("stationName")));
				String ampm = (String) htTargetTable.get("ap");
				// An ap of "1" means PM, anything else AM. For example, hr=7, mm=30, ap=0 with mon
				// and wed flagged gives "AM 7:30(" followed by weeks[1] and weeks[3], each with a
				// trailing space, then ")".
				if (ampm.equals("1")) ampm = "PM %s:%s";
				else ampm = "AM %s:%s";
				String time = String.format(ampm, (String) htTargetTable.get("hr"), (String) htTargetTable.get("mm"));
				String[] weeks = getResources().getStringArray(R.array.week_type);
				String weekVal = "";
				int offcnt = 0;
				// For each weekday flagged "1" its name is appended; offcnt counts the
				// unflagged days. All seven set shows weeks[7], none set shows weeks[8], so
				// week_type needs at least nine entries.
				for (int i = 0; i < 7; i++) {
					String value = (String) htTargetTable.get(BusType.mWeekKeys[i]);
					if (value.equals("1"))
						weekVal += weeks[i] + " ";
					else
						offcnt++;
				}
				if (offcnt == 0) {
					weekVal = weeks[7];
				} else if (offcnt == 7) {
					weekVal = weeks[8];
				}
				time += "(" + weekVal + ")";
				((TextView) view.findViewById(R.id.title)).setText(time);				
			}
			// Delete button visibility follows the shared edit flag, which is why the toggle
			// buttons call notifyDataSetChanged.
			if (mEditable) {
				View v = view.findViewById(R.id.delete_btn);
				v.setVisibility(View.VISIBLE);
			} else {
				View v = view.findViewById(R.id.delete_btn);
				v.setVisibility(View.INVISIBLE);
			}	
			String id = cursor.getString(0);
			// A new listener on each bind captures this row's id and type; otherwise a recycled
			// view would keep the previous row's values.
			MyListener listener = new MyListener();
			listener.id = id;
			listener.type = type;
			((ImageButton) view.findViewById(R.id.delete_btn)).setOnClickListener(listener);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.bookmark_list_item3,
					parent, false);
	        return v;
	    }
	}

	/**
	 * Deletes one bookmark row by id when its delete button is pressed, then reloads the list.
	 */
	class MyListener implements View.OnClickListener {
		public String id;
		public String type;

		@Override
		public void onClick(View v) {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			if (type.equals("3")) {
				// Cancel the alarm registered for this bookmark before deleting it
				String mySQL  = "select * from bus where _id=?";
				String[] args = {id};
				// The row is read again by id to get its stored mId, the number passed to
				// Alarms.deleteAlarm.
				Cursor cursor = db.rawQuery(mySQL, args);
				cursor.moveToNext();
				String[] keyValuePairs = BusType.spCharRid(cursor.getString(2)).split(",");
				cursor.close();
				Hashtable htTargetTable = new Hashtable(); 
				for (String s : keyValuePairs) { 
					String[] arrKeyValuePair = s.split("=", 2);
					arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
					htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);			  
				}
				int mId = Integer.parseInt ((String)htTargetTable.get("mId"));				
				Alarms.deleteAlarm(BookmarkActivity.this, mId);
			}
			db = mHelper.getWritableDatabase();
			db.execSQL("DELETE FROM bus WHERE _id=?;", new Object[] {id});
			db =  mHelper.getReadableDatabase();
			// The old cursor is released before the new query so the activity no longer manages a
			// closed cursor; changeCursor then binds the adapter to the refreshed rows.
			stopManagingCursor(mCursor);
			mCursor.close();
			mCursor = db.rawQuery("SELECT * FROM bus order by type asc", null);
			startManagingCursor(mCursor);
			Adapter.changeCursor(mCursor);
			Adapter.getCursor().requery();
			Adapter.notifyDataSetChanged();
			// Updates the empty notice, which appears once the last bookmark is gone.
			showEmptyMessage();			
		}
	}
}
