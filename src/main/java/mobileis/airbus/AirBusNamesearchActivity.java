/*
 * Lets the user search bus stops by name and open a chosen stop on the map screen. Each edit of
 * the search field runs a LIKE query on the airbus_station table, keeps only rows with a positive
 * run count for the direction given at launch, and refills mBusstopList. The adapter and the click
 * listener both read that same list, so every refill is followed by a notify call. The soft
 * keyboard is toggled 500 ms after each resume and hidden on pause, list touch and scroll.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AirBusNamesearchActivity extends Activity {

	DBHelper mHelper;
	ArrayList<ListItem> mBusstopList;
	ListView mListView;
	BusstopListAdapter mListAdapter;

	EditText mNameEdit;
	
	/**
	 * Tab index from the "tab" extra, shown in the TabView and forwarded to the map screen.
	 */
	int mTab;
	/**
	 * Direction from the "dir" extra: 0 filters on numToAirport, any other value on numToOther.
	 */
	int mDir;
	
	// 화면 표시 후 지연하여 키보드를 토글하기 위한 타이머
	Timer timer; 
	@Override
	protected void onResume() {
		super.onResume();
        // A new Timer is made on each resume because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Runs on the timer thread after 500 ms and toggles the keyboard rather than
                // forcing it, so the result depends on the keyboard's state at that moment.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Drops the pending toggle if the screen is left within 500 ms of resuming.
		timer.cancel();
		
        InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airbus_namesearch_activity);

		Intent it = getIntent();
		mTab = it.getIntExtra("tab", 0);
		TabView v = (TabView)findViewById(R.id.tab); 
		v.setTabIndex(mTab);
		mDir = it.getIntExtra("dir", 0);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mHelper = new DBHelper(this);

		mBusstopList = new ArrayList<ListItem>();

		mListView = (ListView) findViewById(R.id.list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// Position indexes the list that the adapter displays, so the row and the item
				// match.
				ListItem item = mBusstopList.get(position);
				Intent intent = new Intent(AirBusNamesearchActivity.this,	AirBusNearMapsearchActivity.class);
				intent.putExtra("tab", mTab);
				// ListItem is a Hashtable, which is Serializable, so the whole row can travel as
				// an extra.
				intent.putExtra("data", item);
				startActivity(intent);
			}
		});

		// The adapter keeps a reference to mBusstopList, not a copy, so clearing and refilling
		// that list changes what is shown.
		mListAdapter = new BusstopListAdapter(this, R.layout.namesearch_list_item, mBusstopList);
		mListView.setAdapter(mListAdapter);
		
		// 화면 리스트 스크롤시 키보드를 감추기 위한 처리
		OnListViewScrollListener scrollListener = new OnListViewScrollListener();
		mListView.setOnScrollListener(scrollListener);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
				// Returning false leaves the event to the ListView, so scrolling and item clicks
				// still work.
				return false;
			}
		});
		
        TextWatcher textWatcherInput = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
            	Log.i("onTextChanged", s.toString());
            	SQLiteDatabase db = mHelper.getWritableDatabase();
				String query = "SELECT * FROM airbus_station WHERE stationName LIKE ? ";
				// The typed text is bound as a parameter and wrapped in % on both sides, so it
				// matches anywhere in stationName.
				Cursor cursor = db.rawQuery(query, new String[] { "%" + s.toString() + "%" });
				// Each keystroke replaces the previous results instead of appending to them.
				mBusstopList.clear();
				while (cursor.moveToNext()) {
					ListItem data = new ListItem();
					// Copies columns by name from index 1 on; null keys or values are skipped
					// because a Hashtable cannot hold null.
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// 첫 번째 column은 제외
						if (i == 0)
							continue;

						String key = cursor.getColumnName(i);
						String value = cursor.getString(i);
						if (key != null && value != null)
							data.put(key, value);
					}
					// 운행정보가 있는 경우만 출력
					boolean check = false;
					String numToAirport = (String) data.get("numToAirport");
					String numToOther = (String) data.get("numToOther");
					// 공항행
					if (mDir == 0) {
						// For example, with mDir 0 a row whose numToAirport is "3" is kept and one
						// with "0" is dropped.
						int num = Integer.parseInt(numToAirport);
						if (num > 0)
							check = true;
					// 시내로
					} else {
						int num = Integer.parseInt(numToOther);
						if (num > 0)
							check = true;
					}
					if (check)	mBusstopList.add(data);
				}
				cursor.close();
				mHelper.close();
				
				// Called only after the list is fully rebuilt, so the view never shows a
				// half-filled list.
				mListAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            	Log.i("beforeTextChanged", s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            	Log.i("afterTextChanged", s.toString());
            }
        };
        
		mNameEdit = (EditText) findViewById(R.id.search_et);
		mNameEdit.addTextChangedListener(textWatcherInput);
	}

	// 리스트 스크롤시 키보드를 감추기 위한 처리
	class OnListViewScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires on every change of scroll state, including the start of a drag.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	class BusstopListAdapter extends BaseAdapter {

		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;
		/**
		 * The list is shared with the activity, which owns and refills it.
		 */
		public BusstopListAdapter(Context context, int aLayout,
				ArrayList<ListItem> aSourceList) {

			mainContext = context;
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			sourceList = aSourceList;
			layout = aLayout;
		}

		public int getCount() {
			return sourceList.size();
		}

		public Object getItem(int position) {
			return sourceList.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position; rows have no stable id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and looks up the text views only when no recycled view exists; the holder
			// is stored as the tag so reused views skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);

				ViewHolder holder = new ViewHolder();
				//Refernece to GUI
				holder.stationName = (TextView) convertView.findViewById(R.id.stationName);
				holder.stationNo = (TextView) convertView.findViewById(R.id.stationNo);
				
				convertView.setTag(holder);
				
				ListItem bus = sourceList.get(position);
				holder.stationName.setText((String) bus.get("stationName"));
				holder.stationNo.setText((String) bus.get("stationNo"));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				ListItem bus = sourceList.get(position);
				holder.stationName.setText((String) bus.get("stationName"));
				holder.stationNo.setText((String) bus.get("stationNo"));
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView stationName;
			public TextView stationNo;
		}
	}

	/**
	 * One table row, keyed by column name with string values.
	 */
	class ListItem extends Hashtable {
	}

}
