/*
 * Shows the bus routes serving one stop, grouped into a section per route type, each with a live
 * countdown to the next bus. onCreate reads the stop from the "data" extra, sets up the bookmark
 * buttons and calls search(), which runs an AdvancedHttpDownThread on a background thread.
 * downLoadedHandler parses the XML reply into ListItem maps and adds one StationView per route to
 * its type's section. After each reply, mRefreshHandler calls refreshList() every second so each
 * row counts down its stored ETA, while mAutoResetHandler repeats the search 20 seconds after the
 * last one and mButtonHandler re-enables the reset button after 10 seconds.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusstopMoreActivity extends Activity {
	ProgressBar mLoading;
	ImageView mDisable;
	int tab;
	
	String mStationId;
	String mStationName;
	String mStationNo;
	String mRouteId;
	
	Thread mMainDownThread = null;
	AdvancedHttpDownThread mDownThread;
	Handler mAutoResetHandler;
	Handler mRefreshHandler;
	Handler mButtonHandler;
	
	/**
	 * Maps a routeType value, used as the index 0–9, to the id of the section that holds that
	 * type's rows. Indexes 0 and 1 share routeType0, and the 0 entries match no view, so
	 * findViewById returns null for them.
	 */
	private Integer []mRouteTypeID = {R.id.routeType0, R.id.routeType0, 0, R.id.routeType3, R.id.routeType4, R.id.routeType5, R.id.routeType6, R.id.routeType7, R.id.routeType8, 0};
	ImageButton resetButton;	 
	
	DBHelper mHelper;
	ImageButton mAddBtn;
	ImageButton mDelBtn;
	/**
	 * Copy of the stop map from the intent; it supplies the id, name and number, is stored with a
	 * bookmark and is forwarded to the map screen.
	 */
	Hashtable	m_hash;
	
	ProgressDialog	mProgressDialog;
	
	/**
	 * Builds the same indeterminate, cancelable progress dialog whatever id is asked for, and
	 * keeps it in mProgressDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait while loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		return mProgressDialog;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busstop_more_activity);
		
		mLoading = (ProgressBar)findViewById(R.id.loading);
		mDisable = (ImageView)findViewById(R.id.disable);
		
		// The tab index is shown by the TabView and forwarded to every screen started from here.
		tab = this.getIntent().getIntExtra("tab", 0);
		TabView v = (TabView)findViewById(R.id.tab);
		v.setTabIndex(tab);
		
		Serializable m_data = this.getIntent().getSerializableExtra("data");
		// The "data" extra must be a HashMap; if it is missing, the Hashtable constructor gets
		// null and throws.
		m_hash = new Hashtable((HashMap)m_data);
		mStationId	= (String)m_hash.get("stationId");
		mStationName= (String)m_hash.get("stationName");
		mStationNo	= (String)m_hash.get("stationNo");
	
		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);
		
		ImageButton busButton = (ImageButton)findViewById(R.id.bus_btn);
		busButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BusstopMoreActivity.this, BusstopMapActivity.class);
					intent.putExtra("tab", tab);
					intent.putExtra("data", m_hash);
					
					startActivity(intent);
				}
			}
		);
		
		mHelper = new DBHelper(this);
		//########################################
		// Bookmark 추가
		//########################################
		mAddBtn	= (ImageButton) findViewById(R.id.add_btn);
		mAddBtn.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The bookmark is keyed by stop number and stores the whole stop map; the two
					// buttons are swapped so only one of add or delete is visible.
					mHelper.AddBookmarkByStationNo((String)m_hash.get("stationNo"), m_hash);
					mAddBtn.setVisibility(View.INVISIBLE);
					mDelBtn.setVisibility(View.VISIBLE);
					new AlertDialog.Builder(BusstopMoreActivity.this)
						.setTitle(getString(R.string.bookmark_title))
						.setMessage(getString(R.string.bookmark_add))
						.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					
				}
			}
		);
		//########################################
		// Bookmark 삭제
		//########################################
		mDelBtn	= (ImageButton) findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					mHelper.DeleteBookmarkByStationNo((String)m_hash.get("stationNo"));
					mAddBtn.setVisibility(View.VISIBLE);
					mDelBtn.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(BusstopMoreActivity.this)
						.setTitle(getString(R.string.bookmark_title))
						.setMessage(getString(R.string.bookmark_del))
						.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					
				}
			}
		);
		// The initial button state comes from the database, so it matches what the last add or
		// delete stored.
		boolean bookmark = mHelper.IsBookmarkByStationNo((String)m_hash.get("stationNo"));
		if (bookmark == true) {
			mAddBtn.setVisibility(View.INVISIBLE);
			mDelBtn.setVisibility(View.VISIBLE);
		}
		else {
			mAddBtn.setVisibility(View.VISIBLE);
			mDelBtn.setVisibility(View.INVISIBLE);
		}

		
		TextView text = (TextView)findViewById(R.id.stationName);
		text.setText(mStationName);
		
		TextView text1 = (TextView)findViewById(R.id.stationNo);
		text1.setText(mStationNo);
		
		// Every section starts hidden and is shown only when a reply contains a route of its type.
		LinearLayout routeType0Layout = (LinearLayout)findViewById(R.id.routeType0);
		routeType0Layout.setVisibility(View.GONE);
		
		LinearLayout routeType3Layout = (LinearLayout)findViewById(R.id.routeType3);
		routeType3Layout.setVisibility(View.GONE);
		
		LinearLayout routeType4Layout = (LinearLayout)findViewById(R.id.routeType4);
		routeType4Layout.setVisibility(View.GONE);
		
		LinearLayout routeType5Layout = (LinearLayout)findViewById(R.id.routeType5);
		routeType5Layout.setVisibility(View.GONE);
		
		LinearLayout routeType6Layout = (LinearLayout)findViewById(R.id.routeType6);
		routeType6Layout.setVisibility(View.GONE);
		
		LinearLayout routeType7Layout = (LinearLayout)findViewById(R.id.routeType7);
		routeType7Layout.setVisibility(View.GONE);
		
		LinearLayout routeType8Layout = (LinearLayout)findViewById(R.id.routeType8);
		routeType8Layout.setVisibility(View.GONE);
				

		// Fires 20 seconds after autoReset(); since search() calls autoReset() again, the search
		// repeats every 20 seconds until onPause removes the message.
		mAutoResetHandler = new Handler() {
			public void handleMessage(Message msg) {
				search();
				mLoading.setVisibility(View.VISIBLE);
			}
		};
		
		// Undoes what search() does to the reset button, 10 seconds after buttonReset() schedules
		// it.
		mButtonHandler = new Handler() {
			public void handleMessage(Message msg) {
				resetButton.setClickable(true);
				mDisable.setVisibility(View.INVISIBLE);
			}
		};

		// Reschedules itself before refreshing, so the one-second tick keeps going; removeMessages
		// keeps at most one tick pending.
		mRefreshHandler = new Handler() {
			public void handleMessage(Message msg) {
				mRefreshHandler.removeMessages(0);
				mRefreshHandler.sendEmptyMessageDelayed(0, 1*1000);
				
				refreshList();
			}
		};
		
		resetButton = (ImageButton)findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					search();
					mLoading.setVisibility(View.VISIBLE);
				}
			}
		);
		
		search();
	}
	
	
	Handler downLoadedHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 이전 다운로드의 응답은 버림
			if (msg.obj != mDownThread) return;
			// Only what 0 rebuilds the list and what -2 shows a toast; any other value just hides
			// the spinner and restarts the tick below.
			if (msg.what == 0) {		// error == 0
				clearList();
				
				String result = BusType.spCharRid0(mDownThread.result);
				
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Refuse DOCTYPE declarations where the parser supports it
					try {
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (Exception ignored) {
					}
					DocumentBuilder builder = dbf.newDocumentBuilder();
					
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
			
					Document doc = builder.parse(istream);
					Element root = doc.getDocumentElement();
					// Each station element becomes one ListItem whose keys are its child element
					// names, e.g. <routeType>3</routeType> gives "routeType" → "3".
					NodeList itemList = root.getElementsByTagName("station");
				
					for (int i=0; i<itemList.getLength(); i++) {
						Node item = itemList.item(i);
						ListItem station = new ListItem();
						
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							NodeList childNodes = item.getChildNodes();
							
							for (int j=0; j < childNodes.getLength(); j++) {
								Node childNode = childNodes.item(j);
								if (childNode.getNodeType() != Node.ELEMENT_NODE) {
									continue;
								}
								
								String childName = childNode.getNodeName();
								
								// Elements with no text child are skipped, so no null value
								// reaches the Hashtable, which would throw on it.
								if (childNode.getFirstChild() == null) {
									continue;
								}
								
								station.put(childName, BusType.spCharRid1(childNode.getFirstChild().getNodeValue()));
							}
						}
						
						String sRouteType = (String) station.get("routeType");
			  			String sRouteId   = (String) station.get("routeId");
			  			
			  			if (sRouteType != null && sRouteType.equals("6") && sRouteId != null) {
			  				String sTemp = sRouteId.substring(0, 1);
			  				sTemp.equals("3");
			  			}
			  			
						// Rows of type 0 are dropped, so the shared routeType0 section is filled
						// only by type 1. A station with no routeType throws here, and the catch
						// ends the whole loop.
						if (station.get("routeType").equals("0")) continue;
						
						
						int type = Integer.parseInt((String)station.get("routeType"));
						// A routeType of 2 or 9 has no layout and is skipped. Anything outside
						// 0–9 throws, and the empty catch below ends the loop.
						LinearLayout typeLayout = (LinearLayout)findViewById(mRouteTypeID[type]);
						if (typeLayout == null) continue;
						typeLayout.setVisibility(View.VISIBLE);
						
						StationView stationView = new StationView(BusstopMoreActivity.this);
						// setData must run before addView; the refresh tick reads the item it
						// stores.
						stationView.setData(i, station, tab);
						typeLayout.addView(stationView);
						
					}
				}
				catch (Exception e) {
				}
				
			}
			else if (msg.what == -2) {	// network error
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(BusstopMoreActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			
			// Runs after every reply, successful or not: the spinner hides and the one-second
			// countdown restarts.
			mLoading.setVisibility(View.INVISIBLE);
			
			mRefreshHandler.removeMessages(0);
			mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
	
	/**
	 * Restarts the 20-second search timer and the 10-second button timer that onPause removed.
	 */
	protected void onResume() {
		super.onResume();

		autoReset();
		buttonReset();
	}

	/**
	 * The refresh tick is not removed here, so it keeps running while paused; onDestroy stops it.
	 */
	protected void onPause() {
		super.onPause();

		if (mMainDownThread != null) {
			mMainDownThread.interrupt();
		}

		mAutoResetHandler.removeMessages(0);
		mButtonHandler.removeMessages(0);
	}

	protected void onDestroy() {
		super.onDestroy();
		// 늦게 도착한 응답과 1초 갱신을 멈춤
		mDownThread = null;
		mRefreshHandler.removeMessages(0);
	}
	
	void search() {
		
		if (mMainDownThread != null) {
			// Any earlier download thread is interrupted first, and mDownThread is replaced.
			// downLoadedHandler drops the earlier thread's messages and reads the newest only.
			mMainDownThread.interrupt();
		}
        // The url_getstationbyuid string is a format pattern filled with the stop number.
        String str = this.getResources().getString(R.string.url_getstationbyuid);
		
		String urlText = String.format(str, mStationNo);

		// imei 받아오기
		TelephonyManager telManager = (TelephonyManager) BusstopMoreActivity.this.getSystemService(Activity.TELEPHONY_SERVICE);
		// The device id is passed to the download thread along with the URL and the reply handler.
		String deviceId = telManager.getDeviceId();
		
		mDownThread = null;
		
		// The new thread object replaces mDownThread before it starts, so only its reply passes
		// the check in downLoadedHandler.
		mDownThread = new AdvancedHttpDownThread(urlText, downLoadedHandler, deviceId);
		mMainDownThread = null;
		mMainDownThread = new Thread(mDownThread);
		mMainDownThread.start();
		
		mLoading.setVisibility(View.VISIBLE);
		
		// The button stays disabled, with the overlay shown, until mButtonHandler fires 10 seconds
		// later.
		resetButton.setClickable(false);
		mDisable.setVisibility(View.VISIBLE);
		
		// A manual reset also reschedules both timers, so the next automatic search comes 20
		// seconds after this one.
		autoReset();
		buttonReset();
	}
	
	/**
	 * Removing first keeps only one pending message; a call at 5 s after one at 0 s moves the
	 * search from 20 s to 25 s.
	 */
	void autoReset() {
		mAutoResetHandler.removeMessages(0);
		mAutoResetHandler.sendEmptyMessageDelayed(0, 20*1000);
	}
		    
	void buttonReset() {
		mButtonHandler.removeMessages(0);
		mButtonHandler.sendEmptyMessageDelayed(0, 10*1000);
	}
	
	/**
	 * Hides every section, then removes all children after the first from each one, keeping child
	 * 0 and dropping the StationViews from the last reply.
	 */
	void clearList() {
		LinearLayout routeType0Layout = (LinearLayout)findViewById(R.id.routeType0);
		routeType0Layout.setVisibility(View.GONE);
		
		LinearLayout routeType3Layout = (LinearLayout)findViewById(R.id.routeType3);
		routeType3Layout.setVisibility(View.GONE);
		
		LinearLayout routeType4Layout = (LinearLayout)findViewById(R.id.routeType4);
		routeType4Layout.setVisibility(View.GONE);
		
		LinearLayout routeType5Layout = (LinearLayout)findViewById(R.id.routeType5);
		routeType5Layout.setVisibility(View.GONE);
		
		LinearLayout routeType6Layout = (LinearLayout)findViewById(R.id.routeType6);
		routeType6Layout.setVisibility(View.GONE);
		
		LinearLayout routeType7Layout = (LinearLayout)findViewById(R.id.routeType7);
		routeType7Layout.setVisibility(View.GONE);
		
		LinearLayout routeType8Layout = (LinearLayout)findViewById(R.id.routeType8);
		routeType8Layout.setVisibility(View.GONE);
		
		
		// Indexes 0 and 1 resolve to the same section, so it is visited twice; the second visit
		// finds one child and removes nothing.
		for (int i=0; i<10; i++) {
			LinearLayout typeLayout = (LinearLayout)findViewById(mRouteTypeID[i]);
			if (typeLayout == null) continue;
		
			int size = typeLayout.getChildCount();
			if (size > 1) {
				typeLayout.removeViews(1, size - 1);
			}
		}
	}
	
	/**
	 * Each call makes every StationView take one second off its ETA and redraw.
	 */
	void refreshList() {
		for (int i=0; i<10; i++) {
			LinearLayout typeLayout = (LinearLayout)findViewById(mRouteTypeID[i]);
			if (typeLayout == null) continue;
		
			int size = typeLayout.getChildCount();
			for (int n=0; n<size; n++) {
				View v = typeLayout.getChildAt(n);
				if (v instanceof StationView) {
					StationView routeView = (StationView)v;
					routeView.refresh();
				}
			}
		}
	}

	/**
	 * Map from XML element name to its string value for one route; being a Hashtable it is
	 * Serializable and can be put in an intent.
	 */
	public class ListItem extends Hashtable {
	}

	/**
	 * One row per route: it inflates its layout into itself, keeps the item from setData, and
	 * redraws it on each refresh.
	 */
	class StationView extends LinearLayout {
		Context mMainContext;
		ListItem mItem;
		int mTab = 0;		
		
		public StationView(Context context) {
			super(context);
			mMainContext = context;
			create();
		}
		
		/**
		 * A bus1_isLast of "-1" or "-2", or a missing plate number or last-station name, means no
		 * arrival data. bus1_isLast itself must be present, or the cast-and-equals throws.
		 */
		boolean hasBusInfo(ListItem item) {
			if (((String)item.get("bus1_isLast")).equals("-1")) {
				return false;
			}
			
			if (((String)item.get("bus1_isLast")).equals("-2")) {
				return false;
			}
			
			if (item.get("bus1_numberPlate") == null) {
				return false;
			}
			
			if (item.get("bus1_lastStationName") == null) {
				return false;
			}
			
			return true;
		}
		
		void refresh() {
			TextView text = (TextView)findViewById(R.id.bus1_currentOrder);
			TextView text2 = (TextView)findViewById(R.id.bus_time);
			text2.setVisibility(View.INVISIBLE);
			
			// Rows without bus data get the no-information text, plus a timetable notice when the
			// database has one for this stop and route.
			if (!hasBusInfo(mItem)) {
				text.setText("도착 정보가 없습니다.");
				
				if (((String)mItem.get("routeType")).equals("0") || ((String)mItem.get("routeType")).equals("1")) {
					if (mHelper.checkBustimeTable((String)mItem.get("stationId"), (String)mItem.get("routeId"))) {
						text2.setVisibility(View.VISIBLE);
						text2.setText("도착예정시간표 있음");
					}
				}
				
				return;
			}
			
			// The ETA is decremented inside the item itself, so each tick counts down from the
			// value the next tick will read; "125" becomes 124, shown as 2 minutes.
			int second = Integer.parseInt((String)mItem.get("bus1_eta"));
			second = second - 1;
			mItem.put("bus1_eta", Integer.toString(second));
			
			int minute = second / 60;
			second = second % 60;
			
			String stationOrder = (String)mItem.get("stationOrder");
			int nStationOrder = Integer.parseInt(stationOrder);
			int nCurrentOrder = Integer.parseInt((String)mItem.get("bus1_currentOrder"));			
			// Stops away is the distance between the two orders, e.g. station 12 and bus at 9
			// gives 3.
			int nOrder = Math.abs(nStationOrder - nCurrentOrder);

			String str = "약 ";
			if (minute > 0) {
				str += minute + "분 ";
			}
			else {
				str += "1분 미만";
			}
			
			str += "(" + nOrder + "번째 전)";
			text.setText(str);
			
			
			// Java division truncates toward zero, so an ETA of -1 gives minute 0 and second -1,
			// and the second test catches it; minute goes negative only at -60.
			if (minute < 0 || second < 0)			
				text.setText("곧 도착하거나 지나갔습니다.");
		}

		void setData(int index, ListItem item, int tab) {
			// routeType also indexes BusType.mColorIds for the route number's color.
			int type = Integer.parseInt((String)item.get("routeType"));
			
			TextView text = (TextView)findViewById(R.id.routeNo);
			text.setText((String)item.get("routeNo"));
			text.setTextColor(getResources().getColor(BusType.mColorIds[type]));
			
			String val = (String)item.get("bus1_lastStationName");
			if (val == null) {
				val = "";
			}
			TextView text1 = (TextView)findViewById(R.id.bus1_lastStationName);
			text1.setText("위치:" + val);
			
			
			String val1 = (String)item.get("firstBusTime");
			String val2 = (String)item.get("lastBusTime");
			
			// Service hours are shown only when both first and last times exist; otherwise the
			// text is blank.
			if (val1 != null && val2 != null) {
				val1 = "운행:" + val1 + "~" + val2;
			} else {
				val1 = "";
			}
			
			TextView text2 = (TextView)findViewById(R.id.bustime);
			text2.setText(val1);
			
			// bus1_eta, stationOrder and bus1_currentOrder are parsed before hasBusInfo runs, so a
			// missing one throws into downLoadedHandler's catch even for rows without bus data.
			int second = Integer.parseInt((String)item.get("bus1_eta"));
			int minute = second / 60;
			second = second % 60;
			
			String stationOrder = (String)item.get("stationOrder");
			int nStationOrder = Integer.parseInt(stationOrder);
			int nCurrentOrder = Integer.parseInt((String)item.get("bus1_currentOrder"));
			
			
			
			int nOrder = Math.abs(nStationOrder - nCurrentOrder);

			String str = "약 ";
			if (minute > 0) {
				str += minute + "분 ";
			}
			else {
				str += "1분 미만";
			}
			
			str += "(" + nOrder + "번째 전)";
			
			TextView text3 = (TextView)findViewById(R.id.bus1_currentOrder);
			text3.setText(str);
			
			TextView text2_2 = (TextView)findViewById(R.id.bus_time);
			text2_2.setVisibility(View.INVISIBLE);
			
			// The ETA text set above is overwritten here when the row has no bus data.
			if (!hasBusInfo(item)) {
				text3.setText("도착 정보가 없습니다.");
				
				// Type 0 rows never reach setData, so in practice only type 1 checks the
				// timetable.
				if (((String)item.get("routeType")).equals("0") || ((String)item.get("routeType")).equals("1")) {
					if (mHelper.checkBustimeTable((String)item.get("stationId"), (String)item.get("routeId"))) {
						text2_2.setVisibility(View.VISIBLE);
						text2_2.setText("도착예정시간표 있음");
					}
				}
			}
			
			// Stored last; refresh() and the click listener read these fields, so a row must get
			// setData before either runs.
			mItem = item;
			mTab = tab;
		}
		
		void create() {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.busstop_more_list_item, this, true);
			
			// Opens the line screen with this row's item and tab, read when the row is clicked.
			class OnLineClickListener implements View.OnClickListener {
				public void onClick(View v) {
					
					
					Intent intent = new Intent(mMainContext, BusstopLineActivity.class);
					intent.putExtra("tab", mTab);
					intent.putExtra("data", mItem);
					
					((Activity)getContext()).startActivity(intent);
				}
			}
			this.setOnClickListener(new OnLineClickListener());
		}
	}
}
