/*
 * Shows the details of one bus route passed as the "data" map and links to that route's station
 * list, station map and dispatch timetable. Each of those activities gets the same tab and route
 * map. routeType is parsed to an index that picks the type name, text colour and sign image.
 * Bookmark add and delete buttons call DBHelper with routeNo as the key. Exactly one of the two is
 * visible: the one shown at startup is chosen by IsBookmarkByRouteNo, and each click swaps them.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

public class LineMoreActivity extends Activity {
	ScrollView view;
	String routeNo, routeId;
	Hashtable m_hash;	
	String mRouteTypeName;
	ImageButton mAddBtn, mDelBtn;
	DBHelper mHelper;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_more_activity);
        
        Intent intent = getIntent();
        // Final so the button listeners below can capture it.
        final int tab = intent.getIntExtra("tab", 0);
        TabView v = (TabView)findViewById(R.id.tab);
    	v.setTabIndex(tab);
		
    	Serializable m_data = getIntent().getSerializableExtra("data");
    	// The extra must be a HashMap or the cast throws.
    	m_hash = new Hashtable ((HashMap) m_data);
    	
    	routeId = (String)m_hash.get("routeId");
    	
    	String[] routeTypes = getResources().getStringArray(R.array.route_type);
    	// A non-numeric routeType throws NumberFormatException. A value outside the arrays throws
    	// when indexing. Example: "1" picks the second entry of routeTypes, mColorIds and
    	// mSignDrawable.
    	int type = Integer.parseInt((String)m_hash.get("routeType"));
    	
    	TextView text = (TextView)findViewById(R.id.routeNo);
    	text.setText((String)m_hash.get("routeNo"));
    	text.setTextColor(getResources().getColor(BusType.mColorIds[type]));
    	text = (TextView)findViewById(R.id.routeType);
    	text.setText(routeTypes[type]);
    	ImageView bustypeImage = (ImageView)findViewById(R.id.bustype_sign);
    	bustypeImage.setImageResource(BusType.mSignDrawable[type]);
    	mRouteTypeName = routeTypes[type];
    	text = (TextView)findViewById(R.id.startStationName);
    	text.setText((String)m_hash.get("startStationName"));
    	text =  (TextView)findViewById(R.id.endStationName);
    	text.setText((String)m_hash.get("endStationName"));
    	text = (TextView)findViewById(R.id.busInterval);
    	text.setText((String)m_hash.get("busInterval"));
    	text = (TextView)findViewById(R.id.firstBusTime);
    	text.setText((String)m_hash.get("firstBusTime"));
    	text = (TextView)findViewById(R.id.lastBusTime);
    	text.setText((String)m_hash.get("lastBusTime"));
    	text = (TextView)findViewById(R.id.routeLength);
    	text.setText((String)m_hash.get("routeLength"));
    	
    	// 정류장 버튼
    	ImageButton stationBtn = (ImageButton)findViewById(R.id.station_btn);
    	stationBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LineMoreActivity.this, LineStationActivity.class);
		    	intent.putExtra("tab", tab);
		    	// The station list, map and dispatch buttons all forward the whole route map
		    	// unchanged.
		    	intent.putExtra("data", m_hash);
		    	startActivity(intent);
			}
		});
    	
    	// 정류장 지도 버튼
    	ImageButton stationMapBtn = (ImageButton)findViewById(R.id.station_map_btn);
    	stationMapBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LineMoreActivity.this, LineMapActivity.class);
		    	intent.putExtra("tab", tab);
		    	intent.putExtra("data", m_hash);
		    	startActivity(intent);
			}
		});
    	
    	// 배차시간표 버튼
    	ImageButton dispatchBtn = (ImageButton)findViewById(R.id.dispatch_btn);
    	dispatchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LineMoreActivity.this, DispatchTimeActivity.class);
		    	intent.putExtra("tab", tab);
		    	intent.putExtra("data", m_hash);
		    	startActivity(intent);

			}
		});
    	
        // 뒤로가기 버튼
    	ImageButton backButton = (ImageButton) findViewById( R.id.back_btn);
    	backButton.setOnClickListener( new View.OnClickListener() {
 			public void onClick(View v) {
 				finish();
 			}
    	});
    	
    	// Created before the bookmark listeners and the startup check below, which both use it.
    	mHelper = new DBHelper(this);
    	
    	// 즐겨찾기 더하기 버튼
    	mAddBtn = (ImageButton)findViewById(R.id.add_btn);
    	mAddBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the whole route map under routeNo, then shows the delete button in place
				// of the add button.
				mHelper.AddBookmarkByRouteNo((String)m_hash.get("routeNo"), m_hash);
				mAddBtn.setVisibility(View.INVISIBLE);
				mDelBtn.setVisibility(View.VISIBLE);

				(new AlertDialog.Builder(LineMoreActivity.this))
				.setTitle(getString(R.string.bookmark_title))
				.setMessage(getString(R.string.bookmark_add))
				.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener(){
					// The OK button only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});
    	
    	// 즐겨찾기 삭제 버튼
    	mDelBtn = (ImageButton)findViewById(R.id.del_btn);
    	mDelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes by routeNo only, then shows the add button again.
				mHelper.DeleteBookmarkByRouteNo((String)m_hash.get("routeNo"));
				mAddBtn.setVisibility(View.VISIBLE);
				mDelBtn.setVisibility(View.INVISIBLE);

				(new AlertDialog.Builder(LineMoreActivity.this))
				.setTitle(getString(R.string.bookmark_title))
				.setMessage(getString(R.string.bookmark_del))
				.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});
    	
    	// Sets the first button state from the stored bookmark, so a route that is already saved
    	// opens with the delete button showing.
    	if (mHelper.IsBookmarkByRouteNo((String)m_hash.get("routeNo"))) {
    		mAddBtn.setVisibility(View.INVISIBLE);
    		mDelBtn.setVisibility(View.VISIBLE);
    	}
    	else {
    		mAddBtn.setVisibility(View.VISIBLE);
    		mDelBtn.setVisibility(View.INVISIBLE);
    	}
    	
    	// 노선 유형이 0, 1이 아니면 배차시간 버튼 숨기기
    	if (!((String)m_hash.get("routeType")).equals("0") && !((String)m_hash.get("routeType")).equals("1")) {
    		dispatchBtn.setVisibility(View.GONE);
    	}
    }
}
