/*
 * Shows a map on which a long press starts a BusstopSearchThread for the pressed coordinates. The
 * thread reports back through actionHandler, which puts the one returned stop into stationList,
 * rebuilds the marker overlay, centres the map and fills the info panel. The panel's route list
 * comes from a local SQLite join keyed by the stop's stationId, sorted by route number and shown
 * through MyListAdapter over the shared mItemList. actionThread.resultItem is state shared by the
 * handler, the list loader and the detail button, so a search must have completed before they read
 * it. Tapping a route or a detail control opens BusstopLineActivity or BusstopMoreActivity with
 * the chosen Hashtable as the data extra.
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class AirBusMapsearchActivity extends MapActivity {

	/**
	 * Created by onCreateDialog when showDialog(0) is first called, and dismissed by actionHandler
	 * after each search reply.
	 */
	ProgressDialog progressDialog;

	/**
	 * Backs StationOverlay's size and items; it is empty until the first successful search, after
	 * which the handler leaves exactly one stop in it.
	 */
	ArrayList<Hashtable<String, String>> stationList = new ArrayList<Hashtable<String, String>>();

	CustomMyLocationOverlay myLocation;

	MapController mapController;

	MapView mapView;

	/**
	 * Runs the current BusstopSearchThread; onPause interrupts it so a search started before
	 * leaving the screen is asked to stop.
	 */
	Thread mainThread = null;

	boolean mSearch = false;

	boolean first = true;

	int selectIndex;

	Drawable mapMarker;

	BaloonView baloonView;

	StationOverlay stationOverlay;

	DBHelper mHelper;

	Animation upAni;

	Animation upAni2;

	Animation downAni;

	Animation downAni2;

	RelativeLayout mInfoLayout;

	RelativeLayout mInfoLayout2;

	LinearLayout mInfoLayout3;

	/**
	 * Replaced on each long press; its resultItem is the stop read by the handler, the detail
	 * button and loadAirbusList.
	 */
	BusstopSearchThread actionThread;

	/**
	 * Runs on the main thread, so views can be touched here; what 0 means a stop was found, -2 a
	 * network failure, and any other code only closes the progress dialog.
	 */
	Handler actionHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0 /* SUCCESS */) {
				try {
					stationList.clear();
					stationList.add(actionThread.resultItem);
					// GPS X is longitude and GPS Y latitude, stored as decimal-degree strings;
					// GeoPoint wants integer microdegrees, so each is scaled by 1,000,000 and
					// truncated, e.g. "37.5" becomes 37500000.
					double x = Double
							.parseDouble((String) actionThread.resultItem
									.get("stationGpsX")) * 1000000;
					double y = Double
							.parseDouble((String) actionThread.resultItem
									.get("stationGpsY")) * 1000000;
					
					int stationLatitude = (int) y;
					int stationLongitude = (int) x;

					// makeOverlays rebuilds the marker overlay from stationList, so the list must
					// already hold only the new stop before this call.
					makeOverlays();
					mapController.animateTo(new GeoPoint(stationLatitude,
							stationLongitude));
					mInfoLayout.startAnimation(upAni);
					mInfoLayout.setVisibility(View.VISIBLE);

					TextView text = (TextView) findViewById(R.id.stationName);
					text
							.setText((String) actionThread.resultItem
									.get("stationName"));

					TextView text1 = (TextView) findViewById(R.id.stationId);
					text1.setText((String) actionThread.resultItem
							.get("stationNo"));

					TextView text2 = (TextView) findViewById(R.id.toWhere);

					String numToAirport = (String) actionThread.resultItem
							.get("numToAirport");
					String numToOther = (String) actionThread.resultItem
							.get("numToOther");

					// A count that is not a number throws here; the catch below then skips the
					// rest of the panel update, leaving the list and icons as they were.
					int toAirport = Integer.parseInt(numToAirport);
					int toOther = Integer.parseInt(numToOther);

					// The airport label is used when numToAirport is above zero and the Seoul
					// label when numToOther is, joined by " - " if both are; e.g. "2" and "1" give
					// "공항방향 - 서울방향", while "0" and "0" give an empty label.
					String to = "";
					if (toAirport > 0) {
						to = "공항방향";
					}

					if (toOther > 0) {
						if (to.length() > 0) {
							to += " - ";
						}
						to += "서울방향";
					}
					text2.setText(to);
					
					// Only the new stop's routes are listed.
					mItemList.clear();
					loadAirbusList();

					// Swaps the header icon from the position image to the bus-stop image once a
					// stop is shown.
					mPosition.setVisibility(View.INVISIBLE);
					mBusstop.setVisibility(View.VISIBLE);

				} catch (Exception e) {
				}

			} else if (msg.what == -2) {
				String networkErr = getResources().getString(
						R.string.network_error);
				Toast.makeText(AirBusMapsearchActivity.this, networkErr, Toast.LENGTH_SHORT)
						.show();
			}
			// Sits outside the branches so the dialog closes whatever code the thread sends.
			progressDialog.dismiss();
		}
	};

	private void makeBackButton() {
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airbus_nearmapsearch_activity);

		// Both extras default to 0; tab picks the highlighted tab and is forwarded to each screen
		// opened from here, while mDir is passed to each search.
		tab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(tab);

		mDir = getIntent().getIntExtra("dir", 0);

		makeBackButton();

		baloonView = new BaloonView(this);
		baloonView.setVisibility(View.GONE);
		baloonView.setOnClickListener(new OnBaloonClickListener());

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();
		mapController.setZoom(13);

		mapMarker = getResources().getDrawable(R.drawable.airport_bus_point_over);

		// MyLocationOverlay object and controlling the map
		myLocation = new CustomMyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocation);
		// Built over the still-empty stationList, so it has no items, and it is not on the map
		// until makeOverlays adds a fresh one.
		stationOverlay = new StationOverlay(mapMarker);

		myLocation.runOnFirstFix(new Runnable() {
			public void run() {
				// Zoom in to current location
				mapController.animateTo(myLocation.getMyLocation());
			}
		});

		ClickReceiver clickReceiver = new ClickReceiver(this);
		// Added after the location overlay; it watches touches for the long press that starts a
		// search.
		mapView.getOverlays().add(clickReceiver);

		mHelper = new DBHelper(this);

		upAni = AnimationUtils.loadAnimation(this, R.anim.up_in);
		upAni2 = AnimationUtils.loadAnimation(this, R.anim.up_in2);
		downAni = AnimationUtils.loadAnimation(this, R.anim.down_out);
		downAni2 = AnimationUtils.loadAnimation(this, R.anim.down_out2);


		baloonView = new BaloonView(this);
		baloonView.setVisibility(View.GONE);

		mInfoLayout = (RelativeLayout) findViewById(R.id.info);
		mInfoLayout.setVisibility(View.INVISIBLE);

		mInfoLayout2 = (RelativeLayout) findViewById(R.id.info2);
		mInfoLayout2.setVisibility(View.INVISIBLE);
		mInfoLayout3 = (LinearLayout) findViewById(R.id.info3);
		mInfoLayout3.setVisibility(View.VISIBLE);

		ImageButton upButton = (ImageButton) findViewById(R.id.up_btn);
		upButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mInfoLayout.setVisibility(View.INVISIBLE);

				mInfoLayout2.startAnimation(upAni2);
				mInfoLayout2.setVisibility(View.VISIBLE);

			}

		});

		// Plays the collapse animation on the expanded panel; the listener on downAni below swaps
		// the panels back only when it ends.
		ImageButton downButton = (ImageButton) findViewById(R.id.down_btn);
		downButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				mInfoLayout.setVisibility(View.INVISIBLE);

				mInfoLayout2.startAnimation(downAni);
				mInfoLayout2.setVisibility(View.VISIBLE);

			}

		});

		// real_bus
		ImageButton realButton = (ImageButton) findViewById(R.id.real_btn);
		// Opens the detail screen for the stop from the most recent search.
		realButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				Intent intent = new Intent(AirBusMapsearchActivity.this,
						BusstopMoreActivity.class);
				intent.putExtra("tab", tab);
				intent.putExtra("data", actionThread.resultItem);	
				
				AirBusMapsearchActivity.this.startActivity(intent);
			}
			
		});
		

		downAni.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

				mInfoLayout.setVisibility(View.VISIBLE);
				mInfoLayout2.setVisibility(View.INVISIBLE);

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});

		// The adapter holds the same mItemList instance, so the handler's clear and
		// loadAirbusList's adds appear after notifyDataSetChanged.
		mListView = (ListView) findViewById(R.id.list);
		mListListener = new OnListViewClickListener();
		mListView.setOnItemClickListener(mListListener);

		mItemList = new ArrayList<ListItem>();
		mListAdapter = new MyListAdapter(this, R.layout.map_line_list_item,
				mItemList);

		mListView.setAdapter(mListAdapter);

		mBusstop = (ImageView) findViewById(R.id.bus_stop);
		mPosition = (ImageView) findViewById(R.id.position);
		mPosition.setVisibility(View.VISIBLE);
		mBusstop.setVisibility(View.INVISIBLE);

		// Animates the hint panel at start; a long press hides it.
		mInfoLayout3.startAnimation(downAni2);

	}

	void setAnimation() {

	}

	private void loadStationList() {
		showDialog(0);
	}

	/**
	 * ItemizedOverlay reads its items only in populate(), which StationOverlay calls in its
	 * constructor, so a fresh instance is swapped in rather than the old one refreshed.
	 */
	private void makeOverlays() {

		mapView.getOverlays().remove(stationOverlay);
		stationOverlay = new StationOverlay(mapMarker);
		mapView.getOverlays().add(stationOverlay);
		mapView.invalidate();
	}

	/**
	 * MapActivity requires this answer; true declares that route information is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return true;
	}

	class StationOverlay extends ItemizedOverlay<OverlayItem> {
		Drawable marker;

		public StationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			// Both calls set the bounds of the same drawable, so the later boundCenter wins and
			// markers are centred on the stop.
			boundCenterBottom(defaultMarker);
			boundCenter(defaultMarker);
			populate();

		}

		/**
		 * Passing false for every pass means no marker shadow is painted.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
		}

		/**
		 * The size is read live from stationList, but items were fixed when populate() ran;
		 * changing the list without rebuilding the overlay leaves the two out of step.
		 */
		public int size() {
			return stationList.size();
		}

		/**
		 * Uses the same Y-as-latitude, X-as-longitude microdegree conversion as the handler.
		 */
		protected GeoPoint getStationPoint(int index) {
			Hashtable<String, String> item = stationList.get(index);

			String latitude = item.get("stationGpsY");
			String longitude = item.get("stationGpsX");

			double dlat = Double.parseDouble(latitude) * 1000000;
			double dlong = Double.parseDouble(longitude) * 1000000;

			int ilat = (int) dlat;
			int ilong = (int) dlong;

			return new GeoPoint(ilat, ilong);
		}

		protected OverlayItem createItem(int i) {
			GeoPoint pt = getStationPoint(i);
			// The title and snippet are fixed text; onTap below ignores the item, so they are not
			// displayed.
			OverlayItem oi = new OverlayItem(pt, "제목", "스닛핏");
			return oi;
		}

		/**
		 * Returning true marks a tap on a marker as handled without any action.
		 */
		public boolean onTap(int index) {

			return true;
		}

	}

	/**
	 * Every dialog id gets the same indeterminate progress dialog; cancelling it with the back key
	 * does not stop the running search.
	 */
	protected Dialog onCreateDialog(int id) {

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait while loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	/**
	 * Location and compass updates run only while the activity is in the foreground; onPause turns
	 * them off.
	 */
	public void onResume() {
		super.onResume();
		myLocation.enableMyLocation();
		myLocation.enableCompass();
	}

	public void onPause() {
		super.onPause();
		// Clean up
		myLocation.disableMyLocation();
		myLocation.disableCompass();

		if (mainThread != null)
			mainThread.interrupt();
	}

	/**
	 * Watches map touches for a long press and starts the stop search at the pressed point; other
	 * gestures are only forwarded to an optional listener, which is null unless set.
	 */
	public class ClickReceiver extends Overlay implements GestureDetector.OnGestureListener {
		private static final String TAG = "ClickReceiver";

		private Context context;
		private GestureDetector gestureDetector;
		private GestureDetector.OnGestureListener onGestureListener = null;

		public ClickReceiver(Context _context) {
			context = _context;
			gestureDetector = new GestureDetector(this);
		}

		GeoPoint loc;

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			boolean rc;
			if (gestureDetector.onTouchEvent(event)) {

				Projection proj = mapView.getProjection();
				loc = proj.fromPixels((int) event.getX(), (int) event.getY());

				rc = true;
			} else {

				Projection proj = mapView.getProjection();
				loc = proj.fromPixels((int) event.getX(), (int) event.getY());
				rc = false;
			}

			return (rc);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Without a delegate this returns false, so the down event is not consumed and the map
			// still receives the gesture.
			return (onGestureListener == null ? false : onGestureListener
					.onDown(e));
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return (onGestureListener == null ? false : onGestureListener
					.onFling(e1, e2, velocityX, velocityY));
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (onGestureListener != null) {
				onGestureListener.onLongPress(e);
			}

			// The search uses the microdegree coordinates of loc and the direction from the
			// launching intent.
			actionThread = new BusstopSearchThread(AirBusMapsearchActivity.this,
					actionHandler, loc.getLatitudeE6(), loc.getLongitudeE6(),
					mDir);
			mainThread = new Thread(actionThread);
			mainThread.start();

			mInfoLayout3.setVisibility(View.INVISIBLE);
			

			mSearch = true;

			// The dialog is shown after the thread starts, but the handler's reply is queued on
			// the main thread and runs only after this method returns, when the dialog already
			// exists.
			showDialog(0);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (onGestureListener != null) {
				onGestureListener.onScroll(e1, e2, distanceX, distanceY);
			}
			return (false);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (onGestureListener != null) {
				onGestureListener.onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (onGestureListener != null) {
				onGestureListener.onSingleTapUp(e);
			}
			return (false);
		}

		public boolean isLongpressEnabled() {
			return (gestureDetector.isLongpressEnabled());
		}

		public void setIsLongpressEnabled(boolean isLongpressEnabled) {
			gestureDetector.setIsLongpressEnabled(isLongpressEnabled);
		}

		public GestureDetector.OnGestureListener getOnGestureListener() {
			return (onGestureListener);
		}

		public void setOnGestureListener(
				GestureDetector.OnGestureListener onGestureListener_) {
			onGestureListener = onGestureListener_;
		}

	}

	class CustomMyLocationOverlay extends MyLocationOverlay {
		public CustomMyLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		/**
		 * Returning false leaves taps on the own-location marker unhandled.
		 */
		protected boolean dispatchTap() {
			return false;
		}
	}

	class OnBaloonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent = new Intent(AirBusMapsearchActivity.this,
					BusstopMoreActivity.class);
			
			// selectIndex is never assigned here, so this always opens entry 0, the single stop
			// the handler keeps in stationList.
			Hashtable<String, String> data = stationList.get(selectIndex);

			intent.putExtra("tab", tab);
			intent.putExtra("data", data);

			startActivity(intent);

		}

	}

	/**
	 * A raw Hashtable holding one route row's columns plus the stop's name and number.
	 */
	class ListItem extends Hashtable {

	}

	ImageView mBusstop;

	ImageView mPosition;

	ListView mListView;

	int mDir = 0;

	int tab = 0;

	ArrayList<ListItem> mItemList;

	OnListViewClickListener mListListener;

	MyListAdapter mListAdapter;

	class OnListViewClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			ListItem item = mItemList.get(position);
			// Copies the route's seq value under the key stationOrder in the item itself, before
			// the item is passed on.
			item.put("stationOrder", item.get("seq"));

			Intent intent = new Intent(AirBusMapsearchActivity.this,
					BusstopLineActivity.class);
			intent.putExtra("tab", tab);
			intent.putExtra("data", item);
			startActivity(intent);

		}
	}

	class MyListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		Context mainContext;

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

		public int getCount() {
			return sourceList.size();
		}

		public Object getItem(int position) {
			return sourceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row is inflated only when there is no view to recycle; its ViewHolder is kept in the
		 * tag, so reused rows skip findViewById and are just refilled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
				ViewHolder holder = new ViewHolder();

				holder.routeNo = (TextView) convertView
						.findViewById(R.id.routeNo);
				holder.grade = (TextView) convertView
						.findViewById(R.id.grade);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);

				convertView.setTag(holder);

				ListItem item = sourceList.get(position);

				holder.routeNo.setText((String) item.get("routeNo"));
				holder.desc.setText((String) item.get("routeDesc"));
				
				// routeGrade "1" is shown as 일반 and any other value as 고급.
				if (((String) item.get("routeGrade")).equals("1")) {
					holder.grade.setText("일반");
				} else {
					holder.grade.setText("고급");
				}
				
			} else {

				ViewHolder holder = (ViewHolder) convertView.getTag();

				ListItem item = sourceList.get(position);

				holder.routeNo.setText((String) item.get("routeNo"));
				holder.desc.setText((String) item.get("routeDesc"));
				
				if (((String) item.get("routeGrade")).equals("1")) {
					holder.grade.setText("일반");
				} else {
					holder.grade.setText("고급");
				}

			}

			return convertView;
		}

		public class ViewHolder {
			public TextView routeNo;

			public TextView desc;

			public TextView grade;
		}

	}

	/**
	 * Compares route numbers as strings, so order is by character, not by value: "10" sorts before
	 * "9".
	 */
	class RouteNoCompare implements Comparator {

		public int compare(Object arg0, Object arg1) {

			ListItem l1 = (ListItem) arg0;
			ListItem l2 = (ListItem) arg1;

			return ((String) l1.get("routeNo"))
					.compareTo((String) l2.get("routeNo"));
		}
	}

	/**
	 * Builds mItemList from the local database, not the network, using the stationId of the stop
	 * from the last search.
	 */
	private void loadAirbusList() {
		SQLiteDatabase db = mHelper.getReadableDatabase();


		String str = "SELECT * FROM airbus_route a join airbus_relation b ON a.routeId=b.routeId WHERE b.stationId=?";

		Cursor cursor = db.rawQuery(str, new String[] { String
				.valueOf(actionThread.resultItem.get("stationId")) });

		while (cursor.moveToNext()) {

			ListItem data = new ListItem();

			// Column 0 is skipped and each other column becomes a key; if the two joined tables
			// share a column name, the later column's value replaces the earlier one under that
			// key.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (i != 0) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);

					// Hashtable refuses null keys and values, so SQL NULLs are left out instead of
					// throwing.
					if (key == null || value == null) {
						continue;
					}

					data.put(key, value);
				}
			}

			// Each route row also carries the stop's name and number, so the screen opened from
			// the list gets them with the route.
			data.put("stationName", actionThread.resultItem
					.get("stationName"));
			data.put("stationNo", actionThread.resultItem.get("stationNo"));

			mItemList.add(data);
		}
		cursor.close();
		// The helper is closed after each load; the next call reopens it through
		// getReadableDatabase.
		mHelper.close();

		RouteNoCompare compare = new RouteNoCompare();
		Collections.sort(mItemList, compare);

		// Tells the list view the shared list changed, so it redraws the sorted rows.
		mListAdapter.notifyDataSetChanged();
	}
}
