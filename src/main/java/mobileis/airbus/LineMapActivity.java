/*
 * Shows the stations of one bus route as markers on a map. The route comes from the "data" extra,
 * and its routeId builds the request that an AdvancedHttpDownThread runs off the UI thread. The
 * thread reports back through actionHandler, which parses the XML reply into stationList, fits the
 * map to the stations and adds a StationOverlay. stationList is shared by the handler, the overlay
 * and the balloon listener. Tapping a marker toggles a balloon at that station, and clicking the
 * balloon opens BusstopLineActivity for the station stored in selectIndex.
 */
package mobileis.airbus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LineMapActivity extends MapActivity {
	int tab;
	String routeId;
	Drawable mapMarker;
	/**
	 * Copy of the caller's route map; "routeNo" is used for the title and "routeId" for the
	 * request URL.
	 */
	Hashtable m_hash;
	MapView mapView;
   	MapController mapController;
   	BaloonView baloonView;
	/**
	 * One table per station element, mapping each child tag name to its text; stationGpsY is read
	 * as latitude and stationGpsX as longitude.
	 */
	ArrayList<Hashtable<String, String>> stationList = new ArrayList<Hashtable<String, String>>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_map_activity);

        Intent intent = getIntent();
        tab = intent.getIntExtra("tab", 0);
        TabView v = (TabView)findViewById(R.id.tab);
    	v.setTabIndex(tab);

    	Serializable m_data = getIntent().getSerializableExtra("data");
    	// The extra must be a HashMap or the cast throws; Hashtable also rejects null keys and
    	// values when copying.
    	m_hash = new Hashtable ((HashMap)m_data);

    	TextView text = (TextView)findViewById(R.id.title);
    	text.setText((String)m_hash.get("routeNo"));

    	routeId = (String)m_hash.get("routeId");
        
        // 뒤로가기 버튼
    	makeBackButton();
    	
        // A single balloon is made here and reused; onTap adds it to the map view and removes it
        // again.
        baloonView = new BaloonView(this);
        baloonView.setVisibility(View.GONE);
        baloonView.setOnClickListener(new OnBaloonClickListener());
        
        mapView = (MapView)findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        // Temporary zoom until the reply arrives and zoomToSpan replaces it.
        mapController.setZoom(13);
        mapMarker = getResources().getDrawable(R.drawable.airport_bus_point);
        // Must run last, because the handler uses mapController and mapMarker once the reply
        // arrives.
        loadStationList();
    }
    void setAnimation() {
	}
    protected boolean isRouteDisplayed() {
        return true;
    }
	protected void onPause() {
		super.onPause();
		// mainThread is set only by loadStationList, which onCreate always calls, so it is non-null
		// here. Pausing interrupts the download.
		mainThread.interrupt();		
	}
	
	
	AdvancedHttpDownThread actionThread;
	ProgressDialog progressDialog;
	Thread mainThread;
	
	private void loadStationList() {
		// showDialog runs onCreateDialog the first time, so progressDialog is set before the
		// thread can post a message that dismisses it.
		showDialog(0);
		String urlFormat = getResources().getString(R.string.url_getstationbyroute);
		String urlText=String.format(urlFormat, routeId);
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();
		// The thread keeps its reply in its result field, which the handler reads when it gets
		// message 0.
		actionThread=new AdvancedHttpDownThread(urlText, actionHandler, deviceId);
		mainThread = new Thread(actionThread);
    	mainThread.start();
	}
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread. Message 0 means success and -2 a network error; any message closes the
	 * dialog.
	 */
	Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String result = actionThread.result;
				
				try {
					DocumentBuilderFactory factory;
					DocumentBuilder builder;

					factory = DocumentBuilderFactory.newInstance();
					builder = factory.newDocumentBuilder();
	    			
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					
					Document doc = builder.parse(istream);
					
					Element root=doc.getDocumentElement(); // 루트
					
					// Only "station" elements are read, at any depth under the root.
					NodeList Items = root.getElementsByTagName("station");
					
					for (int i=0;i<Items.getLength();i++) {
						Node item=Items.item(i);
						Hashtable data = new Hashtable();
						if (item.getNodeType()==Node.ELEMENT_NODE) { // 자식 노드 추출
							NodeList _child = item.getChildNodes(); // 자식 태그 추출
							
							for (int j=0;j<_child.getLength();j++) {
								Node _ele=_child.item(j);
								if (_ele.getNodeType()==Node.ELEMENT_NODE) { // 자식 엘리먼트 태그 추출
									String _name = _ele.getNodeName();    // 노드이름 추출
									
									if (_ele.getFirstChild()!=null) {
										String _content = _ele.getFirstChild().getNodeValue(); // 첫번째 자식 노드의 값
										data.put(_name, _content);
									}
								}
							}
						}
						// stationList is only appended to, so a second reply adds the stations
						// again.
						stationList.add(data);
					}
					// Sentinels let the first station set both the minimum and the maximum.
					int minLatitude=Integer.MAX_VALUE;
					int maxLatitude=Integer.MIN_VALUE;
					int minLongitude=Integer.MAX_VALUE;
					int maxLongitude=Integer.MIN_VALUE;
					for (int i=0; i<stationList.size(); i++) {
						Hashtable data = stationList.get(i);
						String latitude = (String)data.get("stationGpsY");
						String longitude = (String)data.get("stationGpsX");
						
						// Degrees become integer microdegrees, truncated toward zero: "37.5" gives
						// 37500000.
						Double dlatitude = Double.parseDouble(latitude)*1E6;
						Double dlongitude = Double.parseDouble(longitude)*1E6;
						GeoPoint pt=new GeoPoint(dlatitude.intValue(), dlongitude.intValue());
						int lat=pt.getLatitudeE6();
						int lon=pt.getLongitudeE6();
						maxLatitude=Math.max(lat, maxLatitude);
						minLatitude=Math.min(lat, minLatitude);
						
						maxLongitude=Math.max(lon, maxLongitude);
						minLongitude=Math.min(lon, minLongitude);
					}
					
					// Centre and span come from the bounding box of all stations. With an empty
					// list the min/max sentinels are still in place and the span overflows.
					mapController.animateTo(new GeoPoint( (maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2 ));
					mapController.zoomToSpan( Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude) );
					// The overlay is created only after stationList is filled, because populate()
					// reads size() and createItem() at build time.
					makeOverlays();
				}
				catch(Exception e){
				}
			}
			else if (msg.what == -2) {
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(LineMapActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	};

	/**
	 * Each call appends another overlay; invalidate redraws the map with it.
	 */
	private void makeOverlays() {
		StationOverlay stationOverlay=new StationOverlay(mapMarker);
		List <Overlay> overlays = mapView.getOverlays();
		overlays.add(stationOverlay);
		mapView.invalidate();
	}

	private void makeBackButton() {
		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
    	backButton.setOnClickListener( new View.OnClickListener() {
 			public void onClick(View v) {
 				finish();
 			}
    	});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every dialog id gets a progress dialog. A cancel closes only the
		// dialog and leaves the download running.
		progressDialog = new ProgressDialog(this);
		
		progressDialog.setMessage("Please wait while loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
		}
	
	/**
	 * Marker overlay whose items are read straight from stationList by index.
	 */
	class StationOverlay extends ItemizedOverlay<OverlayItem> {
		Drawable marker;
		/**
		 * boundCenter runs after boundCenterBottom and sets the bounds again, so the marker is
		 * centred on its point.
		 */
		public StationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			boundCenterBottom(defaultMarker);
			boundCenter(defaultMarker);
			populate();
		}
		
		/**
		 * Passes false for every pass, so no marker shadow is drawn.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow){
			super.draw(canvas, mapView, false);
		}
		
		/**
		 * The item count is whatever stationList holds when populate() asks.
		 */
		public int size() {
			return stationList.size();
		}
		/**
		 * Uses the same microdegree conversion as the handler, so markers and the fitted bounds
		 * agree.
		 */
		protected GeoPoint getStationPoint(int index) {
			Hashtable data=stationList.get(index);
			String latitude = (String)data.get("stationGpsY");
			String longitude = (String)data.get("stationGpsX");
			
			Double dlatitude = Double.parseDouble(latitude)*1E6;
			Double dlongitude = Double.parseDouble(longitude)*1E6;
			
			int nLatitude = dlatitude.intValue();
			int nLongitude = dlongitude.intValue();
			
			return new GeoPoint(nLatitude, nLongitude);
		}
		protected OverlayItem createItem(int i) {
			GeoPoint pt = getStationPoint(i);
			// Title and snippet are fixed; the balloon gets its text from stationList instead.
			OverlayItem oi = new OverlayItem(pt,"제목","스닛핏"); 
			return oi;
		}

		/**
		 * Toggles the balloon. If it is hidden, it is shown at the tapped station and the index is
		 * remembered. If it is shown, any marker tap hides it. Returning true consumes the tap.
		 */
		public boolean onTap(int index) {
			if (baloonView.isShown() == false) {
				baloonView.setData(stationList.get(index));
				MapView.LayoutParams params = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT,
						getStationPoint(index),
						MapView.LayoutParams.BOTTOM_CENTER);
				// MODE_MAP pins the balloon to the geographic point, so it moves with the map when
				// it is panned.
				params.mode = MapView.LayoutParams.MODE_MAP;
				baloonView.setVisibility(View.VISIBLE);
				mapView.addView( baloonView, params);
				
				mapController.animateTo(getStationPoint(index));
				selectIndex = index;
			}
			else {
				mapView.removeView(baloonView);
				baloonView.setVisibility(View.GONE);
			}
			return true;
		}
	}
	
	/**
	 * Index into stationList of the last station that opened the balloon; it is 0 until a tap sets
	 * it.
	 */
	int selectIndex;
	/**
	 * Opens the station's line view with the same tab and the tapped station's table as "data".
	 */
	class OnBaloonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(LineMapActivity.this, BusstopLineActivity.class);
			Hashtable<String, String> data = stationList.get(selectIndex);

			intent.putExtra("tab", tab);
			intent.putExtra("data", data);
			startActivity(intent);
		}
	}
}
