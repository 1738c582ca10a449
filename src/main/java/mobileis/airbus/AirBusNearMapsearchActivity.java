/*
 * Shows one bus stop on a map, together with a list of the routes that serve it. The stop's fields
 * come from the "data" extra, or, if there is none, from BusstopSearchThread once the first
 * location fix arrives. Its result reaches actionHandler as message 0. Both paths run showResult
 * and then loadAirbusList: showResult appends the stop to stationList, moves the map, adds a
 * StationOverlay and fills the info panel. loadAirbusList reads the stop's routes from SQLite,
 * sorts them and refreshes the list. List taps and balloon taps open other activities, passing
 * "tab" and "data" extras.
 */
package mobileis.airbus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AirBusNearMapsearchActivity extends MapActivity {
	/**
	 * Marker drawable that is handed to each StationOverlay created in makeOverlays.
	 */
	Drawable mapMarker;
	MapView mapView;
	MapController mapController;
	/**
	 * Stays null unless the location search was started; showResult uses that to choose between
	 * centering on the stop alone and framing both the stop and the user.
	 */
	Thread mainThread = null;

	/**
	 * Stops drawn on the map; StationOverlay reads its size and entries from here, and
	 * OnBaloonClickListener indexes it with selectIndex.
	 */
	ArrayList<Hashtable<String, String>> stationList = new ArrayList<Hashtable<String,String>>();
	CustomMyLocationOverlay myLocation;	
	ProgressDialog progressDialog;
	
	BaloonView baloonView;
	
	BusstopSearchThread actionThread;
	
	/**
	 * Read by OnBaloonClickListener as a position in stationList; with its default of 0 it picks
	 * the first stop added.
	 */
	int selectIndex;
	
	Animation upAni;
	Animation upAni2;
	Animation downAni;

	RelativeLayout mInfoLayout;
	RelativeLayout mInfoLayout2;
	
	ArrayList<ListItem> mItemList;
	MyListAdapter mListAdapter;
	ListView mListView;
	OnListViewClickListener mListListener;
	
	DBHelper mHelper;
	
	/**
	 * Search direction from the "dir" extra (default 0), handed unchanged to BusstopSearchThread.
	 */
	int mDir;
	/**
	 * Tab index from the "tab" extra (default 0); it selects the TabView tab and is forwarded to
	 * every activity started here.
	 */
	int tab;
	private void makeBackButton() {
		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.airbus_nearmapsearch_activity);

		tab = this.getIntent().getIntExtra("tab", 0);
		TabView v = (TabView)this.findViewById(R.id.tab);
		v.setTabIndex(tab);
		
		mDir = this.getIntent().getIntExtra("dir", 0);
		Serializable m_data = getIntent().getSerializableExtra("data");
		// The incoming HashMap is copied into a Hashtable so it fits m_hash; whether m_hash ends
		// up null decides which of the two paths below runs.
		if(m_data != null) m_hash = new Hashtable((HashMap)m_data);
		
		makeBackButton();

		mHelper = new DBHelper(this);
				
		// upAni slides mInfoLayout in from showResult, while upAni2 and downAni animate
		// mInfoLayout2 for the up and down buttons.
		upAni = AnimationUtils.loadAnimation(this, R.anim.up_in);
		upAni2 = AnimationUtils.loadAnimation(this, R.anim.up_in2);
		downAni = AnimationUtils.loadAnimation(this, R.anim.down_out);
		
		baloonView = new BaloonView(this);
		baloonView.setVisibility(View.GONE);
		
		mInfoLayout = (RelativeLayout)findViewById(R.id.info);
		mInfoLayout.setVisibility(View.INVISIBLE);
		
		mInfoLayout2 = (RelativeLayout)findViewById(R.id.info2);
		mInfoLayout2.setVisibility(View.INVISIBLE);
		
		// Swaps the short info panel for mInfoLayout2; nothing here switches it back, unlike the
		// down button.
		ImageButton upButton = (ImageButton)findViewById(R.id.up_btn);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInfoLayout.setVisibility(View.INVISIBLE);
				mInfoLayout2.startAnimation(upAni2);
				mInfoLayout2.setVisibility(View.VISIBLE);
			}
		});
		
		// Also shows mInfoLayout2, but downAni's listener restores mInfoLayout when the animation
		// ends, so this button ends with the short panel showing.
		ImageButton downButton = (ImageButton)findViewById(R.id.down_btn);
		downButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInfoLayout.setVisibility(View.INVISIBLE);
				mInfoLayout2.startAnimation(downAni);  
				mInfoLayout2.setVisibility(View.VISIBLE);
			}
		});
		
		ImageButton realButton = (ImageButton)findViewById(R.id.real_btn);
		realButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AirBusNearMapsearchActivity.this, BusstopMoreActivity.class);
				intent.putExtra("tab", tab);
				intent.putExtra("data", m_hash);
				startActivity(intent);
			}
		});
		
		
		// At the end of downAni the panels swap back: mInfoLayout becomes visible and mInfoLayout2
		// is hidden.
		downAni.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mInfoLayout.setVisibility(View.VISIBLE);
				mInfoLayout2.setVisibility(View.INVISIBLE);
			}
			
		});
		
		baloonView.setOnClickListener(new OnBaloonClickListener());
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();	
		// Initial zoom only; on the search path showResult later replaces it through zoomToSpan.
		mapController.setZoom(13);					
		
		mapMarker = getResources().getDrawable(R.drawable.airport_bus_point_over);
		
		mListView = (ListView)findViewById(R.id.list);
		mListListener = new OnListViewClickListener();
		mListView.setOnItemClickListener(mListListener);
		
		mItemList = new ArrayList<ListItem>();
		mListAdapter = new MyListAdapter(this, R.layout.map_line_list_item, mItemList);
		mListView.setAdapter(mListAdapter);		
		
		// Added before any StationOverlay, so the stop markers added later are drawn above the
		// user's position.
		myLocation = new CustomMyLocationOverlay(this, mapView);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(myLocation);

		
		// With no stop given, a progress dialog is shown and the search waits for the first fix,
		// because it needs the user's coordinates in microdegrees.
		if(m_hash == null) {	
			loadStationList();
			myLocation.runOnFirstFix(new Runnable() {
				public void run() {
					GeoPoint point = myLocation.getMyLocation();
					actionThread = new BusstopSearchThread(AirBusNearMapsearchActivity.this, actionHandler, point.getLatitudeE6(), point.getLongitudeE6(), mDir);
					mainThread = new Thread(actionThread);
					mainThread.start();
				}
			});
		} else {
			// Posting through a Handler defers showResult until onCreate has returned, so the map
			// and layouts are fully set up before they are animated.
			actionHandler2.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Drives the path where the stop came in the intent; unlike actionHandler it opens no dialog
	 * and catches no exceptions.
	 */
	Handler actionHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showResult();		
			loadAirbusList();

		}
	};

	
	
	void setAnimation() {
	}
	
	// 버스정류장 정보를 로딩하는 메서드
	private void loadStationList() {
		// showDialog triggers onCreateDialog, which stores the dialog in progressDialog;
		// actionHandler dismisses it.
		showDialog(0);
	}
	
	// 버스정류장 오버레이 생성하는 메서드
	private void makeOverlays() {
		StationOverlay stationOverlay = new StationOverlay(mapMarker);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(stationOverlay);
		mapView.invalidate();
	}
	
	protected boolean isRouteDisplayed() {
		return true;
	}
	
	// 다이얼로그 생성 메서드
	protected Dialog onCreateDialog(int id) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage("Please wait while loading...");
	    progressDialog.setIndeterminate(true); // 무한대로 도는 그런모양
	    progressDialog.setCancelable(true); // back키로 취소 가능
	    return progressDialog;
	}
	
	// 액티비티가 처음 생성 되었을때만 호출되는게 아니고, 다른 액티비티에
	// 포커스를 줬다가 다시 포커스를 받았을 때도 자동으로 호출
	public void onResume() {
		super.onResume();
		// Location updates and the compass are switched on here and off again in onPause, so they
		// run only while this activity is in front.
		myLocation.enableMyLocation();
		myLocation.enableCompass();

	}

	// 다른 액티비티가 포커스를 받았을때 호출
	public void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
		myLocation.disableCompass();
		// Interrupts the search thread but leaves mainThread non-null, so a later showResult still
		// takes the framing branch.
		if(mainThread != null) mainThread.interrupt();
	}
	
	/**
	 * Receives BusstopSearchThread's messages on the UI thread: 0 means the stop is ready in
	 * actionThread.resultItem, and -2 means a network error.
	 */
	Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {   // 데이터가 넘어오는 용도로서, msg.what으로 구분함
				m_hash = actionThread.resultItem;
				// Any exception from parsing or the database is dropped here, so the dismiss below
				// still runs.
				try {
					showResult();
					loadAirbusList();

				} catch(Exception e) {
				}
			}
			else if (msg.what == -2) {
				final String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(AirBusNearMapsearchActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			// Every message closes the dialog, both the success case and the -2 network error, so
			// the spinner opened by loadStationList never stays up.
			progressDialog.dismiss();
		}	
	};
	
	/**
	 * Current stop's fields, keyed by stationGpsX, stationGpsY, stationName, stationNo, stationId,
	 * numToAirport and numToOther.
	 */
	Hashtable m_hash = null;

	// 버스정류장 정보 갖고 있는 해쉬맵을 유용한 자료구조인 ArrayList 에 넣기
	void showResult() {
		// Every call adds one more station, so StationOverlay sizes itself from stationList and
		// selectIndex refers to positions in this list.
		stationList.add(m_hash);
		
		// lat, lon 좌표를 잘라서 사용
		double x = Double.parseDouble((String)m_hash.get("stationGpsX")) * 1E6;
		double y = Double.parseDouble((String)m_hash.get("stationGpsY")) * 1E6;
		// GpsY is the latitude and GpsX the longitude; degrees times 1E6 are truncated to int
		// microdegrees, so "37.5" becomes 37500000.
		int stationLatitude = (int )y;
		int stationLongitude = (int )x;
		
		if(mainThread == null) {	// 버스정류장 검색이 아닌 경우
			mapController.animateTo(new GeoPoint(stationLatitude, stationLongitude));
		} else {					// 버스정류장 검색인 경우
			GeoPoint point = myLocation.getMyLocation();
			int myLatitude = point.getLatitudeE6();
			int myLongitude = point.getLongitudeE6();
			
			// The map centers on the midpoint of the stop and the user and spans their distance; a
			// stop at 37500000 and a user at 37400000 give center 37450000 and span 100000.
			int latSpanE6 = Math.abs(stationLatitude - myLatitude);
			int lonSpanE6 = Math.abs(stationLongitude - myLongitude);
			mapController.animateTo(new GeoPoint((stationLatitude+myLatitude)/2, (stationLongitude+myLongitude)/2));
			mapController.zoomToSpan(latSpanE6, lonSpanE6);
		}
		
		// Each call puts a new overlay on top of the older ones, and that overlay reads the whole
		// stationList.
		makeOverlays();
		
		mInfoLayout.startAnimation(upAni);
		mInfoLayout.setVisibility(View.VISIBLE);
		
		TextView text = (TextView)findViewById(R.id.stationName);
		text.setText((String) m_hash.get("stationName"));// stationName
		
		TextView text1 = (TextView)findViewById(R.id.stationId);
		text1.setText((String) m_hash.get("stationNo"));// stationNo
		
		TextView text2 = (TextView)findViewById(R.id.toWhere);
		
		String numToAirport = (String)m_hash.get("numToAirport");
		String numToOther = (String)m_hash.get("numToOther");
		
		// parseInt throws NumberFormatException when a count is not a plain integer.
		int toAirport = Integer.parseInt(numToAirport);
		int toOther = Integer.parseInt(numToOther);
		
		String to;
		to = "";
		// Shows airport direction when numToAirport > 0 and Seoul direction when numToOther > 0,
		// joined by " - " when both hold; when neither holds the text is empty.
		if(toAirport > 0) to = "공항방향";
		if(toOther > 0) {
			if(to.length() > 0) to +=" - ";
			to += "서울방향";
		}
		text2.setText(to);
	}	
	
	
	
	
	
	/**
	 * Appends one ListItem per route whose relation row matches this stop's stationId, bound
	 * through the ? parameter; mItemList is not cleared first, so each call adds to what is
	 * already listed.
	 */
	private void loadAirbusList() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		String str = "SELECT * FROM airbus_route a join airbus_relation b ON a.routeId=b.routeId WHERE b.stationId=?";
		Cursor cursor = db.rawQuery(str, new String[] { String.valueOf(m_hash.get("stationId")) });
		while(cursor.moveToNext()) {
			ListItem data = new ListItem();
			for(int i = 0; i < cursor.getColumnCount(); i++) {
				// Skips column 0. Because SELECT * over the join returns routeId from both tables,
				// the later column overwrites the earlier one under the same key.
				if(i == 0) continue;
				String key = cursor.getColumnName(i);
				String value = cursor.getString(i);
				if(key == null || value == null) continue;
				data.put(key, value);
			}
			// Stop name and number are added to each route so BusstopLineActivity receives them
			// with the route.
			data.put("stationName", (String)m_hash.get("stationName"));
			data.put("stationNo", (String)m_hash.get("stationNo"));
			
			mItemList.add(data);
		}
		cursor.close();
		mHelper.close();
		
		RouteNoCompare compare = new RouteNoCompare();
		// routeNo values are compared as strings, so the order is lexicographic: "100" sorts
		// before "20".
		Collections.sort(mItemList, compare);
		
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Raw Hashtable from column name to string value, one per route row.
	 */
	class ListItem extends Hashtable {}
	
	class RouteNoCompare implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			ListItem l1 = (ListItem)arg0;
			ListItem l2 = (ListItem)arg1;
			return ((String)l1.get("routeNo")).compareTo((String)l2.get("routeNo"));
		}
	}
	class OnListViewClickListener implements AdapterView.OnItemClickListener { 
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// position indexes mItemList directly, since the adapter wraps that same list; "seq"
			// is copied to "stationOrder" before the item is sent.
			ListItem item = mItemList.get(position);
			item.put("stationOrder", item.get("seq"));
			Intent intent = new Intent(AirBusNearMapsearchActivity.this, BusstopLineActivity.class);  
			intent.putExtra("tab", tab);
			intent.putExtra("data", item);
			
			startActivity(intent);
			
		}
	}
	
	class MyListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context mainContext;
		ArrayList<ListItem> sourceList;
		int layout; // 레이아웃 xml 리소스 id
	
		/**
		 * Keeps the caller's list itself, so additions to mItemList appear after
		 * notifyDataSetChanged.
		 */
		public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList) {
			mainContext = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// 리스트에 보여줄 뷰가 만들어진 적이 없다면? 레이아웃 xml로부터 inflation
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.routeNo = (TextView)convertView.findViewById(R.id.routeNo);
				holder.grade = (TextView)convertView.findViewById(R.id.grade);
				holder.desc = (TextView)convertView.findViewById(R.id.desc);
				convertView.setTag(holder);
				
				ListItem item = sourceList.get(position);
				holder.routeNo.setText((String)item.get("routeNo"));
				holder.desc.setText((String)item.get("routeDesc"));
				 
				if(((String)item.get("routeGrade")).equals("1")) {
					holder.grade.setText("일반");
				} else {
					holder.grade.setText("고급");
				}
			}
			else { // 만들어진 적이 있다면? 객체에 들어 있는 값만 바꾸면 됨
				ViewHolder holder = (ViewHolder)convertView.getTag();
				ListItem item = sourceList.get(position);
				holder.routeNo.setText((String)item.get("routeNo"));
				holder.desc.setText((String)item.get("routeDesc"));
				
				if(((String)item.get("routeGrade")).equals("1")) {
					holder.grade.setText("일반");
				} else {
					holder.grade.setText("고급");
				}
			}
			return convertView;
		}
		public class ViewHolder {
			public TextView routeNo;
			public TextView grade;
			public TextView desc;
		}
	}
	
	/**
	 * Opens BusstopMoreActivity for the stationList entry at selectIndex, passing the stop's
	 * Hashtable as "data".
	 */
	class OnBaloonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(AirBusNearMapsearchActivity.this, BusstopMoreActivity.class);  
			Hashtable<String, String> data = stationList.get(selectIndex);
			intent.putExtra("tab", tab);
			intent.putExtra("data", data);
			
			startActivity(intent);   
		}
	}
		
		
		/**
		 * Draws one marker per stationList entry, converting each stop's coordinates on demand.
		 */
		class StationOverlay extends ItemizedOverlay<OverlayItem> {
			Drawable marker;

			public StationOverlay(Drawable defaultMarker) {
				super(defaultMarker);
				// Both calls set the drawable's bounds and the second replaces the first, so the
				// marker is centered on its point.
				boundCenterBottom(defaultMarker);
				boundCenter(defaultMarker);
				// populate must run before the map draws the overlay, and it reads size and
				// createItem, which both come from stationList.
				populate();
			}
			
			/**
			 * Passes false for shadow on every call, so no shadow layer is drawn.
			 */
			public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
				super.draw(canvas, mapView, false);
			}

			@Override
			public int size() {
				return stationList.size();
			}

			/**
			 * Same conversion as showResult: GpsY is the latitude and GpsX the longitude, each
			 * times 1E6 and truncated to int.
			 */
			protected GeoPoint getStationPoint(int index) {
				Hashtable<String, String> item = stationList.get(index);
				
				String latitude = item.get("stationGpsY");
				String longitude = item.get("stationGpsX");
				
				double dlat = Double.parseDouble(latitude) * 1E6;
				double dlong = Double.parseDouble(longitude) * 1E6;
				
				int ilat = (int) dlat;
				int ilong = (int) dlong;
				
				return new GeoPoint(ilat, ilong);
			}

			protected OverlayItem createItem(int i) {
				GeoPoint pt = getStationPoint(i); // i번째 정류장 좌표를 얻어옴
				
				// Title and snippet are fixed strings; onTap does not read them.
				OverlayItem oi = new OverlayItem(pt, "제목", "스닛핏");
				return oi;
			}
			

			// i번째 마커가 눌렸을 때 호출되는 메서드
			public boolean onTap(int i) {
				return true;
			}		
		}

		/**
		 * Returning false from dispatchTap means taps on the user's own position are not handled
		 * by this overlay.
		 */
		class CustomMyLocationOverlay extends MyLocationOverlay {
			public CustomMyLocationOverlay(Context context, MapView mapView) {
				super(context, mapView);
			}
			protected boolean dispatchTap() {
				return false;
			}	
		}
}
