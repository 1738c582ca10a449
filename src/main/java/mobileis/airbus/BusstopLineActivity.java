/*
 * Shows the live arrival state of one bus route at one stop. The stop and route arrive as a
 * HashMap extra, and search() starts a background download of arrival XML for them.
 * downLoadedHandler parses the reply into the shared station map and fills the views. After each
 * reply a one-second timer counts both arrival times down locally through refreshList, a 20-second
 * timer repeats the download, and a 10-second timer re-enables the manual refresh button. Bookmark
 * buttons add or remove the stop-route pair through DBHelper, and other buttons pass the
 * downloaded station map to the route, alarm and timetable screens.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * All three timers post message code 0 to their own handler, and each scheduling call removes any
 * pending code 0 first, so at most one message of each kind is queued.
 */
public class BusstopLineActivity extends Activity{
	/**
	 * Fires 20 seconds after the last search or resume and runs a new search, which schedules the
	 * next one, so downloads repeat while the screen is in front.
	 */
	Handler mAutoResetHandler;
	/**
	 * Fires 10 seconds after a search to make the reset button clickable again and hide the
	 * mDisable overlay.
	 */
	Handler mButtonHandler;
	/**
	 * Self-rescheduling one-second tick that drives refreshList; it is started after every
	 * download reply.
	 */
	Handler mRefreshHandler;
	ImageButton resetButton;
	ProgressDialog mProgressDialog;
	ProgressBar mLoading;
	ImageView mDisable;
	DBHelper mHelper;
	ImageButton mAddBtn, mDelBtn;
	
	/**
	 * Extras map from the launching screen; stationId, routeId, stationOrder, routeType, stationNo
	 * and routeNo are read from it as strings, and it is the record handed to the bookmark store.
	 */
	Hashtable m_hash;
	
	/**
	 * Copied once from m_hash; together with mRouteId and mSeq these form the query of every
	 * download.
	 */
	String mStationId;
	String mRouteId;
	String mSeq;
	String mStationName;
	String mRouteNo;
	String mStationNo;
	/**
	 * Tab index received from the launching intent (default 0) and passed on to every screen
	 * started from here.
	 */
	int tab;
	
	/**
	 * Builds the same cancelable spinner dialog whatever id is asked for.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		mProgressDialog = new ProgressDialog(BusstopLineActivity.this);
		mProgressDialog.setMessage("Please wait while loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		return mProgressDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busstop_line_activity);

		mLoading = (ProgressBar)findViewById(R.id.loading);
		mDisable = (ImageView)findViewById(R.id.disable);

		tab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView)findViewById(R.id.tab);
		v.setTabIndex(tab);

		Serializable m_data = getIntent().getSerializableExtra("data");
		// The extra must be a HashMap or the cast fails; its entries are copied into a Hashtable.
		m_hash = new Hashtable<String,String>( (HashMap) m_data);

		mStationId = (String) m_hash.get("stationId");
		mRouteId = (String) m_hash.get("routeId");
		mSeq = (String) m_hash.get("stationOrder");
		
		mHelper = new DBHelper(this);

		TextView text = (TextView)findViewById(R.id.stationName);
		text.setText((String)m_hash.get("stationName"));
		mStationName = (String)m_hash.get("stationName");

		TextView text1 = (TextView)findViewById(R.id.stationNo);
		text1.setText((String)m_hash.get("stationNo"));
		mStationNo = (String)m_hash.get("stationNo");

		TextView text2 = (TextView)findViewById(R.id.routeNo);
		text2.setText((String)m_hash.get("routeNo"));
		mRouteNo = (String)m_hash.get("routeNo");
		// The route, alarm and timetable screens all receive station, the map filled by the latest
		// download, not m_hash; before the first reply arrives that map is empty.
		text2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(BusstopLineActivity.this, LineStationActivity.class);
				intent.putExtra("tab", tab);
				intent.putExtra("data", station);
				startActivity(intent);
			}
		});
		
		TextView text6 = (TextView)findViewById(R.id.busInterval);
		text6.setText("");


		String[] routeTypes = getResources().getStringArray(R.array.route_type);
		// routeType must be a decimal string that indexes both the route_type array and
		// BusType.mBigBusSignDrawable, e.g. "1" picks the second entry of each.
		int type = Integer.parseInt((String)m_hash.get("routeType"));
		TextView text3 = (TextView)findViewById(R.id.routeType);
		text3.setText(routeTypes[type]);

		showBusType(type);

		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		ImageButton alarmButton = (ImageButton)findViewById(R.id.alarm_btn);
		alarmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(BusstopLineActivity.this, AlarmActivity.class);
				intent.putExtra("tab", tab);
				intent.putExtra("data", station);
				startActivity(intent);
			}
		});
		
		ImageButton bustimeBtn = (ImageButton)findViewById(R.id.bustime_btn);
		bustimeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				Intent intent = new Intent(BusstopLineActivity.this, BusTimeActivity.class);
				intent.putExtra("tab", tab);
				intent.putExtra("data", station);
				startActivity(intent);
			}
		});
		
		// The timetable button stays only when the database has a timetable for this pair and
		// routeType is "0" or "1". For those two types the interval text is hidden instead; for
		// other types the interval text is shown.
		boolean res=mHelper.checkBustimeTable((String)m_hash.get("stationId"), (String)m_hash.get("routeId"));
		if(res==false)
			bustimeBtn.setVisibility(View.GONE);
		if(!( ((String)m_hash.get("routeType")).equals("0") ) && !( ((String)m_hash.get("routeType")).equals("1") ) )
			bustimeBtn.setVisibility(View.GONE);
		else{
			TextView busInterval = (TextView)findViewById(R.id.busInterval);
			busInterval.setVisibility(View.GONE);
		}
		
		//북마크 추가/삭제
		mAddBtn = (ImageButton)findViewById(R.id.add_btn);
		// Adding stores m_hash under stationNo and routeNo and swaps visibility so only the delete
		// button shows; deleting reverses both.
		mAddBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				mHelper.AddBookmarkByStationNoAndRouteNo((String)m_hash.get("stationNo"), (String)m_hash.get("routeNo"), m_hash);
				mAddBtn.setVisibility(View.INVISIBLE);
				mDelBtn.setVisibility(View.VISIBLE);
				new AlertDialog.Builder(BusstopLineActivity.this).setTitle(getString(R.string.bookmark_title)).setMessage(getString(R.string.bookmark_add))
				.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 		nothing more to do
					}
				}).show();
			}
		});
		mDelBtn = (ImageButton)findViewById(R.id.del_btn);
		mDelBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				mHelper.DeleteBookmarkByStationNoAndRouteNo((String)m_hash.get("stationNo"), (String)m_hash.get("routeNo"));
				mAddBtn.setVisibility(View.VISIBLE);
				mDelBtn.setVisibility(View.INVISIBLE);
				new AlertDialog.Builder(BusstopLineActivity.this).setTitle(getString(R.string.bookmark_title)).setMessage(getString(R.string.bookmark_del))
				.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 		nothing more to do
					}
				}).show();
			}
		});
		//북마크 확인
		boolean bookmark = mHelper.IsBookmarkByStationNoAndRouteNo((String)m_hash.get("stationNo"), (String)m_hash.get("routeNo"));
		// Initial visibility comes from the database, so exactly one of the two buttons is
		// visible.
		if(bookmark){
			mAddBtn.setVisibility(View.INVISIBLE);
			mDelBtn.setVisibility(View.VISIBLE);
		}else{
			mAddBtn.setVisibility(View.VISIBLE);
			mDelBtn.setVisibility(View.INVISIBLE);
		}

		// Does the same as pressing the reset button; search() in turn restarts this timer.
		mAutoResetHandler = new Handler() {
			public void handleMessage(Message msg) {
				search();
				mLoading.setVisibility(View.VISIBLE);
			}
		};
		mButtonHandler = new Handler() {
			public void handleMessage(Message msg) {
				resetButton.setClickable(true);
				mDisable.setVisibility(View.INVISIBLE);
			}
		};
		mRefreshHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Clearing before re-posting drops any tick queued by downLoadedHandler, so a
				// reply arriving mid-second does not start a second chain that would count down
				// twice as fast.
				mRefreshHandler.removeMessages(0);
				mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
				refreshList();
			}
		};
		// After a press the button stays unclickable until mButtonHandler fires 10 seconds later.
		resetButton = (ImageButton)findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {	    		
				search();
				mLoading.setVisibility(View.VISIBLE);
			}
		});


		// First download; the onResume call that follows reschedules the same two timers.
		search();
	}

	private void checkBustimeTable(String stationId, String routeId){
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the timers onPause removed: automatic search 20 seconds and button re-enable 10
		// seconds after returning.
		autoReset();
		buttonReset();
	}
	@Override
	protected void onPause(){
		super.onPause();
		
		// Interrupts the running download so its result is not handled after the screen leaves.
		// The once-per-second refresh is left running until the screen is destroyed.
		if(mMainDownThread != null)
			mMainDownThread.interrupt();
		// Without these removals a paused screen would keep searching every 20 seconds.
		mAutoResetHandler.removeMessages(0);
		mButtonHandler.removeMessages(0);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// 늦게 도착한 응답과 1초 갱신을 멈춤
		mDownThread = null;
		mRefreshHandler.removeMessages(0);
	}
	
	Thread mMainDownThread = null;

	/**
	 * Replaces any download in flight with a new one, disables the reset button under the overlay,
	 * and restarts both timers.
	 */
	void search() {
		if(mMainDownThread != null)
			mMainDownThread.interrupt();

		String str=getResources().getString(R.string.url_getarrinfobyroute);
		// For example stationId 100, routeId 200 and order 5 append
		// "stId=100&busRouteId=200&ord=5" to the url_getarrinfobyroute resource.
		String urlText = str+String.format("stId=%s&busRouteId=%s&ord=%s", mStationId, mRouteId, mSeq);


		mDownThread = null;
		// The device identifier is handed to the download thread along with the URL and the reply
		// handler.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();

		// mDownThread is replaced before the thread starts, so downLoadedHandler drops any message
		// whose obj is not this instance, including late replies from an interrupted earlier
		// thread.
		mDownThread = new AdvancedHttpDownThread(urlText, downLoadedHandler, deviceId);
		mMainDownThread = null;
		mMainDownThread = new Thread(mDownThread);
		mMainDownThread.start();

		mLoading.setVisibility(View.VISIBLE);
		resetButton.setClickable(false);
		mDisable.setVisibility(View.VISIBLE);

		// Restarting the timers moves the next automatic search to 20 seconds from now rather than
		// keeping the earlier schedule.
		autoReset();
		buttonReset();
	}

	void autoReset() {
		mAutoResetHandler.removeMessages(0);
		mAutoResetHandler.sendEmptyMessageDelayed(0, 20000);
	}
	void buttonReset() {
		mButtonHandler.removeMessages(0);
		mButtonHandler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * Each call lowers each bus's stored ETA by one second and rewrites the stop counts and ETA
	 * texts. The lowered value is written back into station, so the countdown continues until the
	 * next download overwrites it. Before the first reply station is empty and nothing happens.
	 */
	void refreshList() {
		if(station.isEmpty())
			return;
		
		String arrive_order;
		String arrive_eta;
		int station_order;
		int sector_order;
		int second;
		int minute;
		
		station_order = Integer.parseInt((String)station.get("stationOrder"));
		sector_order = Integer.parseInt((String)station.get("arrival1_sectorOrder") );
		arrive_order = getResources().getString(R.string.arrive_order);
		// Stops away is |stationOrder - sectorOrder|; e.g. stationOrder 15 and sectorOrder 12 give
		// 3, formatted into the arrive_order string.
		arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
		TextView arr = (TextView)findViewById(R.id.arrival1_sectorOrder);
		arr.setText(arrive_order);
		if(!hasBus1Info(station))
		arr.setText("");

		// 1초 감소
		arrive_eta = getResources().getString(R.string.arrive_eta);
		// Stored "125" becomes 124, giving minute 2 and second 4 and the text "about 2 min";
		// stored "30" becomes 29, so minute is 0 and the "under a minute" text is shown.
		second = Integer.parseInt((String)station.get("arrival1_eta") );
		second--;
		station.put("arrival1_eta", Integer.toString(second));
		minute = second / 60;
		second = second % 60;
		arrive_eta = String.format(arrive_eta, minute, second);
		TextView eta = (TextView)findViewById(R.id.arrival1_eta);
		String str = "약 ";
		if(minute > 0) str += minute+"분 ";
		else str += "1분 미만 ";
		str += "후 도착예정";
		eta.setText(str);
		
		// Once the count passes zero, the minute or the Java remainder turns negative (e.g.
		// -5 % 60 = -5, -60 / 60 = -1), so this marks the bus as arriving now or already gone.
		if(minute < 0 || second < 0)
			eta.setText("곧 도착하거나 지나갔습니다.");
		// Checked last so the no-information text overrides any countdown text.
		if(!hasBus1Info(station))
			eta.setText("도착 정보가 없습니다."); 
		
		
		station_order = Integer.parseInt((String)station.get("stationOrder"));
		sector_order = Integer.parseInt((String)station.get("arrival2_sectorOrder") );
		arrive_order = getResources().getString(R.string.arrive_order);
		arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
		TextView arr2 = (TextView)findViewById(R.id.arrival2_sectorOrder);
		arr2.setText(arrive_order);
		if(!hasBus2Info(station))
		arr2.setText("");

		// 1초 감소
		arrive_eta = getResources().getString(R.string.arrive_eta);
		// Same countdown for the second bus, with the decrement folded into the parse; stored "0"
		// becomes -1, giving minute 0 and second -1, which selects the arriving-or-passed text.
		second = Integer.parseInt((String)station.get("arrival2_eta")) -1;
		station.put("arrival2_eta", Integer.toString(second));
		minute = second / 60;
		second = second % 60;
		arrive_eta = String.format(arrive_eta, minute, second);
		TextView eta2 = (TextView)findViewById(R.id.arrival2_eta);
		String str2 = "약 ";
		if(minute > 0) str2 += minute+"분 ";
		else str2 += "1분 미만 ";
		str2 += "후 도착예정";
		eta2.setText(str2);
		
		if(minute < 0 || second < 0)
			eta2.setText("곧 도착하거나 지나갔습니다.");
		if(!hasBus2Info(station))
			eta2.setText("도착 정보가 없습니다."); 
	}

	/**
	 * type indexes BusType.mBigBusSignDrawable, and the sign view is made visible only here.
	 */
	void showBusType(int type) {
		ImageView busType = (ImageView)findViewById(R.id.bustype_sign);
		busType.setVisibility(View.VISIBLE);
		busType.setImageResource(BusType.mBigBusSignDrawable[type]);
	}

	AdvancedHttpDownThread mDownThread = null;

	/**
	 * Shared record: downLoadedHandler fills it under XML tag names, refreshList lowers its eta
	 * entries every second, and click listeners pass it to other screens. Entries are never
	 * removed, so a key missing from a new reply keeps its old value.
	 */
	ListItem station = new ListItem();
	/**
	 * Runs on the main thread for each download message. what 0 parses and shows the reply, -2
	 * shows a network toast, and any other value only ends loading. Every accepted message then
	 * hides the spinner and restarts the one-second countdown.
	 */
	Handler downLoadedHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 이전 다운로드의 응답은 버림
			if (msg.obj != mDownThread) return;
			if (msg.what == 0) {
				String result = mDownThread.result;
				result = BusType.spCharRid0(result);
				//parse xml
				try {
					// Any parse or number failure inside this try is swallowed. Views keep
					// whatever was written before the failure, and the steps after the catch still
					// run.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					Document doc = builder.parse(istream);
					Element root = doc.getDocumentElement();
					// Each station element's child elements are stored under their tag names in
					// the same map, so with several station elements later ones overwrite earlier
					// ones and the views are refreshed after each. Elements with no first child
					// are skipped and keep their previous value.
					NodeList items = root.getElementsByTagName("station");
					for(int i=0; i<items.getLength() ;i++) {
						Node item = items.item(i);
						if(item.getNodeType() == Node.ELEMENT_NODE) {
							NodeList _child = item.getChildNodes();
							for(int j=0; j<_child.getLength(); ++j) {
								Node _ele = _child.item(j);
								if(_ele.getNodeType() == Node.ELEMENT_NODE) {
									String _name = _ele.getNodeName();
									if(_ele.getFirstChild() != null) {
										String _content = _ele.getFirstChild().getNodeValue();
										station.put(_name, BusType.spCharRid1(_content) );
									} 
								} 
							}
						}
						String sRouteType;
						String sRouteId;
						sRouteType = (String)station.get("routeType");
						sRouteId = (String)station.get("routeId");
						if(sRouteType != null && sRouteType.equals("6") && sRouteId != null){
							if(sRouteId.substring(0, 1).equals("3")){
							}
						}
						//station popup set
						TextView text = (TextView)findViewById(R.id.stationName);
						text.setText( (String)station.get("stationName") );
						mStationName = (String)station.get("stationName");
						TextView text1 = (TextView)findViewById(R.id.stationNo);
						text1.setText( (String)station.get("stationNo") );
						mStationNo = (String)station.get("stationNo");
						TextView text2 = (TextView)findViewById(R.id.routeNo);
						text2.setText( (String)station.get("routeNo") );
						mRouteNo = (String)station.get("routeNo");

						String arrive_order;
						String arrive_eta;
						int station_order;
						int sector_order;
						int second;
						int minute;

						String[] routeTypes = getResources().getStringArray(R.array.route_type);
						// Header texts and the bus sign are rewritten from the reply, replacing
						// what onCreate took from the intent.
						int type = Integer.parseInt((String)station.get("routeType"));
						TextView text3 = (TextView)findViewById(R.id.routeType);
						text3.setText(routeTypes[type]);
						showBusType(type);

						String first_numplate = getResources().getString(R.string.first_numplate);
						// The plate is appended in parentheses after the label only when the reply
						// has one.
						if( station.get("arrival1_numberPlate") !=null)
							first_numplate += "(" + (String)station.get("arrival1_numberPlate")+")";
						TextView text4 = (TextView)findViewById(R.id.arrival1_numberPlate);
						text4.setText(first_numplate);

						station_order = Integer.parseInt((String)station.get("stationOrder"));
						sector_order = Integer.parseInt((String)station.get("arrival1_sectorOrder"));
						arrive_order = getResources().getString(R.string.arrive_order);
						arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
						TextView arr = (TextView)findViewById(R.id.arrival1_sectorOrder);
						arr.setText(arrive_order);
						if(!hasBus1Info(station))
							arr.setText("");


						arrive_eta = getResources().getString(R.string.arrive_eta);
						// Here the ETA is shown as received, without the decrement; e.g. "61"
						// gives minute 1, while "59" gives minute 0 and the under-a-minute text.
						second = Integer.parseInt((String)station.get("arrival1_eta"));
						minute = second / 60;
						second = second % 60;
						arrive_eta = String.format(arrive_eta, minute, second);
						TextView eta = (TextView)findViewById(R.id.arrival1_eta);
						String str = "약 ";
						if(minute > 0) str += minute+"분 ";
						else str += "1분 미만 ";
						str += "후 도착예정";
						eta.setText(str);
						if(!hasBus1Info(station)) 
							eta.setText("도착 정보가 없습니다."); 


						String second_numplate = getResources().getString(R.string.second_numplate);
						if( station.get("arrival2_numberPlate") !=null)
							second_numplate += "(" + (String)station.get("arrival2_numberPlate")+")";
						TextView text7 = (TextView)findViewById(R.id.arrival2_numberPlate);
						text7.setText(second_numplate);

						station_order = Integer.parseInt((String)station.get("stationOrder"));
						sector_order = Integer.parseInt((String)station.get("arrival2_sectorOrder"));
						arrive_order = getResources().getString(R.string.arrive_order);
						arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
						TextView arr2 = (TextView)findViewById(R.id.arrival2_sectorOrder);
						arr2.setText(arrive_order);
						if(!hasBus2Info(station))
							arr2.setText("");
						
						arrive_eta = getResources().getString(R.string.arrive_eta);
						second = Integer.parseInt((String)station.get("arrival2_eta"));
						minute = second / 60;
						second = second % 60;
						arrive_eta = String.format(arrive_eta, minute, second);
						TextView eta2 = (TextView)findViewById(R.id.arrival2_eta);
						String str2 = "약 ";
						if(minute > 0) str2 += minute+"분 ";
						else str2 += "1분 미만 ";
						str2 += "후 도착예정";
						eta2.setText(str2);
						if(!hasBus2Info(station)) 
							eta2.setText("도착 정보가 없습니다."); 

						TextView text6 = (TextView)findViewById(R.id.busInterval);
						// The interval label reads "interval N min"; it stays hidden for route
						// types 0 and 1 because of onCreate.
						text6.setText("배차간격 "+(String)station.get("busInterval")+"분");

						// The two bus rows become visible only when parsing reaches this point.
						findViewById(R.id.bus1).setVisibility(View.VISIBLE);
						findViewById(R.id.bus2).setVisibility(View.VISIBLE);


					}
				} catch (Exception e) {
				} 

			} else if (msg.what == -2) {
				String networkErr = getResources().getString(R.string.network_error);
				Toast toast = Toast.makeText(BusstopLineActivity.this, networkErr, Toast.LENGTH_SHORT);
				toast.show();

			}
			mLoading.setVisibility(View.INVISIBLE);
			// Removing before posting keeps a single refresh chain when a reply arrives while a
			// tick is still pending.
			mRefreshHandler.removeMessages(0);
			mRefreshHandler.sendEmptyMessageDelayed(0, 1000);

		}
	};

	/**
	 * Raw Hashtable keyed by XML tag names with string values; Hashtable is Serializable, so the
	 * map can travel as an intent extra.
	 */
	class ListItem extends Hashtable{};

	/**
	 * The first bus counts as present unless arrival1_isLast is "-1" or "-2" or no plate was
	 * received; arrival1_isLast must be in the map because it is dereferenced.
	 */
	boolean hasBus1Info(ListItem item) {
		if( ((String)item.get("arrival1_isLast") ).equals("-1") )
			return false;
		if( ((String)item.get("arrival1_isLast") ).equals("-2") )
			return false;
		if( item.get("arrival1_numberPlate") ==null)
			return false;
		return true;
	}

	/**
	 * Same test for the second bus, using the arrival2 keys.
	 */
	boolean hasBus2Info(ListItem item) {
		if( ((String)item.get("arrival2_isLast") ).equals("-1") )
			return false;
		if( ((String)item.get("arrival2_isLast") ).equals("-2") )
			return false;
		if( item.get("arrival2_numberPlate") ==null)
			return false;
		return true;
	}

}
