/*
 * Shows a map around the device's position and marks nearby bus stations downloaded as XML.
 * onCreate adds the own-location overlay and opens a progress dialog. On the first location fix, a
 * background thread runs AdvancedHttpDownThread with a URL built from that position. actionHandler
 * then parses each station into a table in stationList and adds a StationOverlay built from that
 * list. Tapping a marker toggles a balloon over that station, and tapping the balloon opens
 * BusstopMoreActivity with that station's table; selectIndex links the two steps.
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
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusstopNearMapActivity extends MapActivity {
	/**
	 * Holds the download thread so onPause can interrupt it; it stays null until the first
	 * location fix arrives.
	 */
	Thread mainThread = null;
	MapView mapView;
	MapController mapController;
	Drawable mapMarker;
	CustomMyLocationOverlay myLocation;
	int tab;
	ProgressDialog progressDialog;
	BaloonView baloonView;
	/**
	 * Index into stationList of the station whose balloon was last opened; the balloon click
	 * listener reads it.
	 */
	int selectIndex;
	/**
	 * One table per station element, mapping each child tag name to the text of its first child.
	 */
	ArrayList<Hashtable<String, String>> stationList = new ArrayList<Hashtable<String, String>>();
	AdvancedHttpDownThread actionThread;
	
	/**
	 * Message 0 means actionThread.result holds the downloaded XML, and -2 means a network error;
	 * the progress dialog is dismissed whatever the message.
	 */
	Handler actionHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// 다운로드 성공
				String result = actionThread.result;
				try{
    				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    				DocumentBuilder builder = factory.newDocumentBuilder();
    				// The parser reads bytes, so the downloaded text is re-encoded as UTF-8 to
    				// match what the parser is given.
    				InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8")); 
    				Document doc = builder.parse(istream);
    				
    				Element root = doc.getDocumentElement();
    				NodeList itemList = root.getElementsByTagName("station");
    				for(int i = 0; i < itemList.getLength(); i++){
    					Node item = itemList.item(i);
    					Hashtable<String, String> data = new Hashtable<String, String>();
    						// A non-element item still adds an empty table to stationList, and
    						// getStationPoint would then fail on its missing coordinates.
    						if(item.getNodeType()== Node.ELEMENT_NODE){
	    						NodeList children = item.getChildNodes();
	    						for(int j = 0; j < children.getLength(); j++){
	    							Node element = children.item(j);
	    							if(element.getNodeType() == Node.ELEMENT_NODE){
	    								String name = element.getNodeName();
	    								// A child tag with no content is skipped, so that key is
	    								// absent from the station's table rather than mapped to an
	    								// empty value.
	    								if(element.getFirstChild()!=null){
		    								String content = element.getFirstChild().getNodeValue();	
		    								data.put(name,content);
	    								}
	    							}
	    						}
    						}
        					stationList.add(data);
    				}

    				// Markers are added only after parsing, because StationOverlay calls populate()
    				// in its constructor and reads stationList at that point.
    				makeOverlays();
				}catch(Exception e){
				}
			}else if(msg.what == -2){
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(BusstopNearMapActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	};
		
	private void makeBackButton(){
    	ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
    	backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busstop_near_map_activity);
        // Defaults to 0 when the extra is missing; the value is passed on to BusstopMoreActivity
        // with the selected station.
        tab = getIntent().getIntExtra("tab", 0);
    	TabView tabView = (TabView)findViewById(R.id.tab);
    	tabView.setTabIndex(tab);
		
        makeBackButton();
        baloonView = new BaloonView(this);
        // The balloon is created once, kept hidden and attached to the map only while a marker is
        // selected.
        baloonView.setVisibility(View.GONE);
        baloonView.setOnClickListener(new OnBaloonClickListener());
		
        mapView = (MapView)findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15);
        mapMarker = getResources().getDrawable(R.drawable.airport_bus_point);

        myLocation = new CustomMyLocationOverlay(this, mapView);
        // 기존 오버레이에 자기 위치에 대한 오버레이를 추가
        List<Overlay> overlays = mapView.getOverlays();
        overlays.add(myLocation);
        // 성당에 대한 오버레이는 다운로드 받은 후 즉, XML 파싱을 끝낸 다음
        // 생성시키기 위해 아래에서 한다.
        loadStationList();
        // Runs once a fix is known. Example: latitude 37500000 in E6 units becomes 37.5; longitude
        // is sent as tmX and latitude as tmY.
        myLocation.runOnFirstFix(new Runnable() {
			public void run() {
				mapController.animateTo(myLocation.getMyLocation());
				GeoPoint point = myLocation.getMyLocation();
				double y = point.getLatitudeE6() * 1E-6;
				double x = point.getLongitudeE6() * 1E-6;
				
				// 현재 위치 주변 정류장 목록을 다운로드
				String stationUrl = getResources().getString(R.string.url_getstationbypos);
				// Locale.US keeps a dot as the decimal separator. The search radius is fixed at 500.
				String urlText = stationUrl + String.format(Locale.US, "tmX=%f&tmY=%f&radius=500"
						, x, y);
				TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        	// The device id goes with the request, as the third argument of
	        	// AdvancedHttpDownThread.
	        	String deviceId = telManager.getDeviceId();
	        	
	        	actionThread = new AdvancedHttpDownThread(urlText, actionHandler, deviceId);
				mainThread = new Thread(actionThread);
				mainThread.start();

			}
        });
    }
    
    void setAnimation(){
    	
    }
	    
    private void loadStationList() {
		// The first showDialog(0) calls onCreateDialog, which sets progressDialog; actionHandler
		// later dismisses it.
		showDialog(0);
	}

	private void makeOverlays() {
        StationOverlay stationOverlay = new StationOverlay(mapMarker);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(stationOverlay);
		mapView.invalidate();
	}
	
    protected boolean isRouteDisplayed() {
		return true;
	}
    
    /**
     * Builds the same cancellable progress dialog whatever the id.
     */
    protected Dialog onCreateDialog(int id) {
    	progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage("Please wait while loading...");
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(true);
	    return progressDialog;
    }
    
    public void onResume() {
		super.onResume();
		myLocation.enableMyLocation();
		myLocation.enableCompass();
	}
    
    /**
     * Location and compass updates stop here and restart in onResume; a running download is
     * interrupted.
     */
    public void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
		myLocation.disableCompass();
		if(mainThread != null) mainThread.interrupt();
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
	
	class StationOverlay extends ItemizedOverlay<OverlayItem>{
		Drawable marker;

		public StationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			boundCenterBottom(defaultMarker);
			// This second bounds call replaces boundCenterBottom, so the marker image is centered
			// on the station point; populate() then builds the items through size() and
			// createItem().
			boundCenter(defaultMarker);
			populate();
		}
		
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The shadow flag is ignored, so only the non-shadow pass is drawn.
			super.draw(canvas, mapView, false);
		}

		/**
		 * size() reads stationList directly, so the list must stay unchanged after populate(), or
		 * the item count and items go out of step.
		 */
		public int size() {
			return stationList.size();
		}
		
		/**
		 * Converts degrees to microdegrees, e.g. "37.5012" gives 37501200 after the cast truncates
		 * toward zero; a missing coordinate makes parseDouble throw.
		 */
		protected GeoPoint getStationPoint(int index){
			Hashtable<String, String> hashtable = stationList.get(index);
			String latitude = hashtable.get("stationGpsY");
			String longitude = hashtable.get("stationGpsX");
			double dlat = Double.parseDouble(latitude)*1E6;
			double dlong = Double.parseDouble(longitude)*1E6;
			int ilat = (int)dlat;
			int ilong = (int)dlong;
			return new GeoPoint(ilat, ilong);
		}
		
		protected OverlayItem createItem(int i) {
			GeoPoint pt = getStationPoint(i);
			// Title and snippet are fixed for every item; the balloon shows the station's own
			// table instead.
			OverlayItem oi = new OverlayItem(pt, "제목", "스닛핏");
			return oi;
		}
		
		@Override
		public boolean onTap(int index) {
			// Tapping while the balloon is shown only closes it, even on another marker; otherwise
			// the balloon is anchored bottom-center at the station in map mode, so it moves with
			// the map.
			if(!baloonView.isShown()){
				baloonView.setData(stationList.get(index));
				MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
						MapView.LayoutParams.WRAP_CONTENT, getStationPoint(index), MapView.LayoutParams.BOTTOM_CENTER);
				mapParams.mode = MapView.LayoutParams.MODE_MAP;
				baloonView.setVisibility(View.VISIBLE);
				mapView.addView(baloonView, mapParams);
				mapController.animateTo(getStationPoint(index));
				selectIndex = index;
			}else{
				mapView.removeView(baloonView);
				baloonView.setVisibility(View.GONE);
			}
			// Returning true marks the tap as handled.
			return true;
		}
	}

	class OnBaloonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BusstopNearMapActivity.this, BusstopMoreActivity.class);
			// Uses the station from the last opened balloon; the Hashtable goes into the intent as
			// a Serializable extra.
			Hashtable<String, String> data = stationList.get(selectIndex);
			intent.putExtra("tab", tab);
			intent.putExtra("data", data);
			startActivity(intent);
		}
	}
}
