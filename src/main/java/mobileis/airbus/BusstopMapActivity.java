/*
 * Shows one bus station on a map: the station's row arrives as the intent extra "data", becomes
 * the only entry of stationList, is drawn as a marker by StationOverlay, and the map animates to
 * its point. Tapping the marker toggles a balloon view pinned to that point. The location overlay
 * is enabled in onResume and disabled in onPause, so it only tracks while the screen is in front.
 */
package mobileis.airbus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class BusstopMapActivity extends MapActivity {
	MapController mapController;
	MapView mapView;
	Drawable mapMarker;
	CustomMyLocationOverlay myLocation;
	/**
	 * Shared with StationOverlay, whose size(), createItem() and onTap() all index into it; rows
	 * are read by the keys stationName, stationGpsX and stationGpsY.
	 */
	ArrayList<Hashtable<String, String>> stationList;
	BaloonView baloonView;
	int selectIndex;
	int tab;
	ProgressDialog progressDialog;
	Hashtable m_hash;
	String routeId;

	public BusstopMapActivity() {
		stationList = new ArrayList<Hashtable<String, String>>();
	}

	private void makeBackButton(){
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);

		backButton.setOnClickListener(new View.OnClickListener() {  
		    @Override
		    public void onClick(View view) {
		    	finish();
		    }
		});
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.busstop_map_activity);
		// Defaults to tab 0 when the extra is absent.
		tab = getIntent().getIntExtra("tab", 0);
		TabView tabView = (TabView)findViewById(R.id.tab);
		tabView.setTabIndex(tab);

		Serializable data = getIntent().getSerializableExtra("data");		
		// The extra must be a HashMap or the cast throws; the Hashtable copy also throws if any
		// key or value is null.
		m_hash = new Hashtable((HashMap) data);

		makeBackButton();
		
		baloonView = new BaloonView(this);
		baloonView.setVisibility(View.GONE);
		baloonView.setOnClickListener(new OnBaloonClickListener());

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);

		mapController = mapView.getController();
		mapController.setZoom(13);

		mapMarker = this.getResources().getDrawable(R.drawable.airport_bus_point);
		myLocation = new CustomMyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocation);

		myLocation.runOnFirstFix(new Runnable() {
			public void run() {
			}
		});

		// draw information panel
		TextView titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText((String) m_hash.get("stationName"));
		// Must be added before makeOverlays(), because the overlay's populate() reads stationList
		// while it is being built.
		stationList.add(m_hash);
		makeOverlays();

		// Y holds latitude and X holds longitude.
		String latitude = (String) m_hash.get("stationGpsY");
		String longitude = (String) m_hash.get("stationGpsX");

		// Degrees become microdegrees for GeoPoint, e.g. 37.5 becomes 37500000; the int cast then
		// truncates toward zero.
		double dlat = Double.parseDouble(latitude) * 1E6;
		double dlong = Double.parseDouble(longitude) * 1E6;

		int ilat = (int) dlat;
		int ilong = (int) dlong;

		mapController.animateTo(new GeoPoint(ilat, ilong));

	}

	/**
	 * Each call adds a new StationOverlay over the whole of stationList, so calling it again after
	 * the list grows stacks duplicate markers on top of the old ones.
	 */
	private void makeOverlays() {
		StationOverlay stationOverlay = new StationOverlay(mapMarker);
		mapView.getOverlays().add(stationOverlay);
		mapView.invalidate();
	}

	/**
	 * Required by MapActivity.
	 */
	protected boolean isRouteDisplayed() {
		return true;
	}

	/**
	 * The id is ignored, so every dialog id yields the same progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait while loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		myLocation.enableMyLocation();
		myLocation.enableCompass();
	}

	@Override
	public void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
		myLocation.disableCompass();
	}

	class CustomMyLocationOverlay extends MyLocationOverlay {

		public CustomMyLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		/**
		 * Reports taps on the location marker as not handled.
		 */
		protected boolean dispatchTap() {
			return false;
		}
	}

	class OnBaloonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		}
	}

	class StationOverlay extends ItemizedOverlay<OverlayItem> {
		Drawable marker;

		public StationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			this.boundCenterBottom(defaultMarker);
			// This call runs last, so its bounds stand and the marker is centered on its point.
			this.boundCenter(defaultMarker);
			// populate() must run last in the constructor, after stationList is filled, because
			// ItemizedOverlay reads size() and createItem() only at that point; items added to the
			// list later stay hidden until populate() runs again.
			populate();
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,
				boolean shadow) {
			// The shadow flag is always passed as false, so markers get no shadow.
			super.draw(canvas, mapView, false);
		}

		public int size() {
			return stationList.size();
		}

		/**
		 * Repeats the microdegree conversion used in onCreate.
		 */
		protected GeoPoint getStationPoint(int i) {
			Hashtable row = stationList.get(i);

			String latitude = (String) row.get("stationGpsY");
			String longitude = (String) row.get("stationGpsX");

			double dlat = Double.parseDouble(latitude) * 1E6;
			double dlong = Double.parseDouble(longitude) * 1E6;

			int ilat = (int) dlat;
			int ilong = (int) dlong;

			return new GeoPoint(ilat, ilong);
		}

		protected OverlayItem createItem(int i) {
			GeoPoint pt = getStationPoint(i);

			OverlayItem oi = new OverlayItem(pt, "제목", "스닛핏");
			return oi;
		}

		/**
		 * Works as a toggle: a tap on any marker while the balloon is shown hides it, whatever i
		 * is. Returning true consumes the tap.
		 */
		public boolean onTap(int i) {
			if (!baloonView.isShown()) {
				baloonView.setData(stationList.get(i));
				MapView.LayoutParams geoLP = new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, getStationPoint(i),
						MapView.LayoutParams.BOTTOM_CENTER);
				geoLP.mode = MapView.LayoutParams.MODE_MAP;
				baloonView.setVisibility(View.VISIBLE);
				// MODE_MAP with BOTTOM_CENTER pins the balloon's bottom edge to the station's geo
				// point, so it pans with the map.
				mapView.addView(baloonView, geoLP);
				mapController.animateTo(getStationPoint(i));
				selectIndex = i;
			} else {
				// The view is removed rather than only hidden, since the next tap calls addView
				// again and a view that already has a parent cannot be added.
				mapView.removeView(baloonView);
				baloonView.setVisibility(View.GONE);
			}
			return true;
		}
	}

}
