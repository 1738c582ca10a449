package mobileis.airbus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Map screen of stops; the radio group switches between stops served towards the airport (mTo 0)
 * and stops served in the other direction (mTo 1).
 */
public class AirBusstopNearMapActivity extends MapActivity 
	implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * One table per stop row, keyed by column name; StationOverlay indexes, selectIndex and the
	 * balloon all refer to positions in this list, so it is rebuilt before each new overlay.
	 */
	ArrayList<Hashtable<String, String>> stationList = new ArrayList<Hashtable<String, String>>();	
	
	CustomMyLocationOverlay myLocation;
	Drawable mapMarker;
	Drawable mapMarker2;
	MapView mapView;
	MapController mapController;
	DBHelper mHelper;
	StationOverlay stationOverlay = null;
	ProgressDialog progressDialog;
	int selectIndex;
	BaloonView baloonView;
	int tab;
	
	// 0 : 공항 방향, 1 : 그 외 방향
	int mTo = 0;
	
	private void makeBackButton()
	{
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airbusstop_near_map_activity);
		
		// 탭 초기화
		tab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(tab);
		
		// 데이터 베이스 Init
		mHelper = new DBHelper(this);
		
		// 뒤로 가기 버튼
		makeBackButton();
		
		// 말풍선 뷰
    	baloonView = new BaloonView(this);
    	baloonView.setVisibility(View.GONE);
    	baloonView.setOnClickListener(new OnBaloonClickListener());
		
    	// 맵 뷰
		mapView = (MapView) findViewById(R.id.map);		
		mapView.setBuiltInZoomControls(false);
		
		mapController = mapView.getController();
		mapController.setZoom(14);
		
		// 마커 디자인 가져오기
		mapMarker = getResources().getDrawable(R.drawable.airport_bus_point_3);
		mapMarker2 = getResources().getDrawable(R.drawable.airport_bus_point);
		
		// 자기위치
		myLocation = new CustomMyLocationOverlay(this, mapView);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(myLocation);
		
		// The first fix only recentres the map once; later location updates leave the view where
		// the user moved it.
		myLocation.runOnFirstFix(new Runnable() {
			public void run() {
				mapController.animateTo(myLocation.getMyLocation());
			}
		});
    	
    	// Radio 버튼 등록
    	RadioGroup radioGroup = (RadioGroup) findViewById(R.id.Group);
    	radioGroup.setOnCheckedChangeListener(this);
    	
		// 정류장 정보 가져오기
		loadStationList(0);
	}
	
	void setAnimation()
	{
	}
	
	/**
	 * Rebuilds stationList for direction "to" (0 airport, 1 other) and then replaces the overlay so
	 * item indexes match the new list.
	 */
	private void loadStationList(int to)
	{	
		stationList.clear();
		
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT * FROM airbus_station", null);
		
								
		while(cursor.moveToNext())
		{
			Hashtable<String, String> data = new Hashtable<String, String>();
			
			for(int i=0; i<cursor.getColumnCount(); i++)
			{
				// Column 0 is skipped, so it never appears in a stop's table.
				if(i == 0)
					continue;
				
				String key = cursor.getColumnName(i);				
				String value = cursor.getString(i);
				
				// NULL columns are left out, so a missing key and a NULL value read the same
				// later.
				if(key == null || value == null)
					continue;
				
				data.put(key, value);					
			}
			// to 방향으로 운행하는 정류장만 추가
			if(to == 0)
			{
				// A stop with no count or a count of "0" towards the airport is not shown in
				// direction 0.
				if((data.get("numToAirport") == null) || data.get("numToAirport").equals("0"))
				continue;
			}
			else
			{
				if((data.get("numToOther") == null) || data.get("numToOther").equals("0"))
				continue;
			}
			
			
			
			stationList.add(data);
		}
		
		cursor.close();
		mHelper.close();
		
		// The overlay takes its size from stationList, so it must be made after the list is
		// complete.
		makeOverlays();
	}

	private void makeOverlays() {
		// remove the previous instance
		mapView.getOverlays().remove(stationOverlay);
		
		// make a new one
		stationOverlay = new StationOverlay(mapMarker);						
		mapView.getOverlays().add(stationOverlay);
				
		mapView.invalidate(); 
		
		// 중요 : MapView의 invalidate()를 호출해야 업데이트된 것이 반영됨
		//		invalidate()를 호출하면 다시 그린다는 의미
	}
	
	protected boolean isRouteDisplayed() {
		return true;
	}
	
	
   	protected Dialog onCreateDialog(int id) {
   		progressDialog = new ProgressDialog(this); 
   		progressDialog.setMessage("Please wait while loading..."); 
   		progressDialog.setIndeterminate(true); 
   		progressDialog.setCancelable(true); 
   		   		
   		return progressDialog;
   	}
   	
   	@Override
   	public void onResume()
   	{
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
   	
	class OnBaloonClickListener implements View.OnClickListener
   	{
   		public void onClick(View v) {
   			Intent intent = new Intent(AirBusstopNearMapActivity.this, BusstopMoreActivity.class);
   			// selectIndex points into the list current when the balloon opened; a direction change
   			// closes the balloon before rebuilding.
   			Hashtable<String, String> data = stationList.get(selectIndex);
   			   
   			intent.putExtra("tab", tab);
			intent.putExtra("data", data);
			
   			startActivity(intent);   			
   		}
   	}
   	
   	public void onCheckedChanged(RadioGroup group, int checkedId) {
   		if(group.getId() == R.id.Group){
   			switch (checkedId) {
	   			case R.id.Red:
	   				mTo = 0;
	   				// baloonView 초기화
	   				mapView.removeView(baloonView);
	   				baloonView.setVisibility(View.GONE);
	   				loadStationList(mTo);
	   				break;	   				
	   			case R.id.Green:
	   				mTo = 1;
	   				// baloonView 초기화
	   				mapView.removeView(baloonView);
	   				baloonView.setVisibility(View.GONE);
	   				loadStationList(mTo);
	   			default : break;
   			}//end inner switch
   		}
   	}//end onchecked
   
	class CustomMyLocationOverlay extends MyLocationOverlay
	{
		public CustomMyLocationOverlay(Context ctx, MapView mapView)
		{
			super(ctx, mapView);
		}
		
		/**
		 * Returning false lets a tap on the user's own position pass through to the stop overlay.
		 */
		protected boolean dispatchTap() {
        	return false;
        }
	}   	
  	
	/**
	 * Items are read straight from stationList; populate() in the constructor fixes the item count,
	 * so a new overlay is needed whenever the list changes.
	 */
	class StationOverlay extends ItemizedOverlay<OverlayItem>  {
		Drawable marker;
		
		// 객체 생성시 초기 정렬
		public StationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			
			boundCenterBottom(defaultMarker);
			boundCenter(defaultMarker);
			// populate() calls size() and createItem() for every stop, so stationList must already
			// be filled.
			populate();
		}
			
		// 정류장 갯수 얻기
		public int size() {
			return stationList.size();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Shadow is always passed as false, so markers are drawn without shadows.
			super.draw(canvas, mapView, false);
		}
		
		// i 번째 정류장 위치 얻기
		protected GeoPoint getStationPoint(int i) {
			Hashtable<String, String> item = stationList.get(i);	
			String latitude = item.get("stationGpsY");			
			String longitude = item.get("stationGpsX");
			
			double dlat = Double.parseDouble(latitude)*1E6;		
			double dlong = Double.parseDouble(longitude)*1E6;
			
			int ilat = (int)dlat;
			int ilong = (int)dlong;
			
			return new GeoPoint(ilat, ilong );
		}
		
		// i 번째 정류장 마크 등록
		protected OverlayItem createItem(int i) {
			GeoPoint pt = getStationPoint(i);
			OverlayItem oi = new OverlayItem(pt, "제목", "스닛핏");
			
			// Marker choice follows mTo at creation time, so both direction buttons rebuild the
			// overlay to change marker art.
			if(mTo == 0)
				oi.setMarker(mapMarker);
			else
			{
				boundCenterBottom(mapMarker2);
				boundCenter(mapMarker2);
				oi.setMarker(mapMarker2);
			}				
		
			return oi;
		}
		
		// 클릭 시 지도 위에 말풍선 등록 및 해제
		public boolean onTap(int i) {
			if( !baloonView.isShown() )
			{
				baloonView.setData(stationList.get(i));
				
				MapView.LayoutParams params = 
					new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT, 
							MapView.LayoutParams.WRAP_CONTENT, 
							getStationPoint(i), 
							MapView.LayoutParams.BOTTOM_CENTER);
				
				// MODE_MAP pins the balloon to the stop's GeoPoint so it moves with the map when
				// panned.
				params.mode = MapView.LayoutParams.MODE_MAP;	
				
				baloonView.setVisibility(View.VISIBLE);
				mapView.addView(baloonView, params);	
				mapController.animateTo(getStationPoint(i));
				// Remembered so the balloon click opens details for this same stop.
				selectIndex = i;		
			}
			else
			{
				mapView.removeView(baloonView);
				baloonView.setVisibility(View.GONE);
			}
			
			return true;
		}
	}
}
