/*
 * Shows the timetable for one route at one station. The route and station ids arrive in the "data"
 * extra, and the matching airbus_stationtime rows are loaded into ListItem maps. The rows are then
 * sorted by hour and shown through MyListAdapter, while the "tab" extra only selects the
 * highlighted tab.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class BusTimeActivity extends Activity {
	ListView mListView;
	Hashtable m_hash;
	ArrayList<ListItem> mItemList;
	MyListAdapter mListAdapter;
	DBHelper mHelper;
	int mTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bustime_activity);
		mTab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(this.mTab);
		Serializable m_data = getIntent()
				.getSerializableExtra("data");		
		// The extra must be a HashMap; any other serializable type fails this cast with
		// ClassCastException.
		m_hash = new Hashtable((HashMap<String, String>) m_data);
		mListView = (ListView) findViewById(R.id.list);
		mItemList = new ArrayList<ListItem>();
		mListAdapter = new MyListAdapter(this, R.layout.bustime_list_item, mItemList);
		mListView.setAdapter(mListAdapter);
		mHelper = new DBHelper(this);
		// setup listener
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  finish();
			}
		});
		loadTime();
	}

	void loadTime() {	
		// Each row becomes a map from column name to string value. Column 0 is skipped, and null
		// values are left out, so a missing key means a null column.
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String query = "SELECT * FROM airbus_stationtime WHERE routeId=? AND stationId=?";
		String[] args = {(String)m_hash.get("routeId"), (String)m_hash.get("stationId")};
	    Cursor cursor = db.rawQuery(query, args);
	    while (cursor.moveToNext()) {
	    	ListItem data = new ListItem();
	    	for (int i = 0; i < cursor.getColumnCount(); i++) {
	    		if (i == 0)	continue;
	    		String key = cursor.getColumnName(i);
	    		String strVal = cursor.getString(i);	    		
	    		if (key != null & strVal != null)
		    		data.put(key, strVal);
	    	}	    	
	    	mItemList.add(data);
	    }
	    cursor.close();	    
	    // The helper is closed after reading because nothing else in this screen queries it.
	    mHelper.close();
	    HourCompare compare = new HourCompare();
	    // Hours compare as strings, so "08" sorts before "10" but "8" sorts after "10". A row
	    // whose hour column was null has no "hour" key, and comparing it throws
	    // NullPointerException.
	    Collections.sort(mItemList, compare);
		mListAdapter.notifyDataSetChanged();
		TextView text = (TextView) findViewById(R.id.routeNo);
		text.setText((String)m_hash.get("routeNo"));
		text = (TextView) findViewById(R.id.stationName);
		text.setText((String)m_hash.get("stationName"));
	}

	class HourCompare implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			ListItem l1 = (ListItem) arg0;
			ListItem l2 = (ListItem) arg1;
			return ((String)l1.get("hour")).compareTo((String)l2.get("hour"));
		}
	}

	/**
	 * Holds mItemList by reference, so sorting that list and calling notifyDataSetChanged is
	 * enough to refresh the view.
	 */
	class MyListAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;

		public MyListAdapter(Context context, int aLayout,
			ArrayList<ListItem> aSourceList) {
			mainContext = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sourceList = aSourceList;
			layout = aLayout;
		}

		@Override
		public int getCount() {
			return sourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return sourceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view caches its two text views in a ViewHolder tag; recycled views reuse
			// those references instead of searching again.
			if (convertView == null) {
				ListItem bus = sourceList.get(position);
				convertView = inflater.inflate(layout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.hour = (TextView) convertView.findViewById(R.id.hour);
				holder.minute = (TextView) convertView.findViewById(R.id.minute);
				convertView.setTag(holder);
				holder.hour.setText((String)bus.get("hour"));
				holder.minute.setText((String)bus.get("minute"));
			} else {				
				ListItem bus = sourceList.get(position);
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.hour.setText((String)bus.get("hour"));
				holder.minute.setText((String)bus.get("minute"));
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView hour;
			public TextView minute;
		}
	}
	/**
	 * One timetable row, mapping column name to string value.
	 */
	class ListItem extends Hashtable {		
		
	}
}
