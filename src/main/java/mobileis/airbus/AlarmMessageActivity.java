/*
 * Shows live arrival details for one bus route at one stop: the route, stop and stop-order come in
 * as intent extras, and each search starts a background download of arrival data for them.
 * downLoadedHandler parses the XML reply into a ListItem, fills the two-bus display and stores the
 * item in mAlarmStation. mRefreshHandler then ticks every second through refreshList, which counts
 * the stored ETAs down and redraws. mAutoResetHandler repeats search twenty seconds after the last
 * one, so fresh data regularly replaces the locally counted-down values.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmMessageActivity extends Activity
{
	/**
	 * Route and stop values from the launching intent; mRouteNo, mStationNo and mStationName are
	 * only displayed, while mRouteId, mStationId and mSeq build the query URL.
	 */
	String	mRouteNo;
	String	mStationNo;
	String	mRouteId;
	String	mStationId;
	String	mStationName;

	/**
	 * Taken from the "stationOrder" extra and sent as the ord query parameter.
	 */
	String	mSeq;

	ProgressBar	mLoading;
	Handler mAutoResetHandler;
	Handler mRefreshHandler;

	/**
	 * The latest download task; downLoadedHandler accepts only messages whose obj is this same
	 * object.
	 */
	AdvancedHttpDownThread mDownThread;
	Thread				mMainDownThread;

	/**
	 * Maps each child tag name of a station element to its text, so every value is a String.
	 */
	class ListItem extends Hashtable {}

	/**
	 * The last parsed station; refreshList reads it and writes the decremented ETAs back into it.
	 */
	ListItem mAlarmStation;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_message_activity);

        Intent intent = getIntent();
        mRouteNo	= intent.getStringExtra("routeNo");
        mStationNo	= intent.getStringExtra("stationNo");
        mRouteId	= intent.getStringExtra("routeId");
        mStationId	= intent.getStringExtra("stationId");

        mStationName = intent.getStringExtra("stationName");
        mSeq = intent.getStringExtra("stationOrder");


        TextView routeNo = (TextView)findViewById(R.id.routeNo);
        routeNo.setText(mRouteNo);
        
        TextView stationName = (TextView)findViewById(R.id.stationName);
        stationName.setText(mStationName);
        
        TextView stationNo = (TextView)findViewById(R.id.stationNo);
        stationNo.setText(mStationNo);

        mLoading = (ProgressBar)findViewById(R.id.loading);

        // Fires once, twenty seconds after autoReset, and starts a new search, which reschedules
        // itself through autoReset.
        mAutoResetHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			search();
       			mLoading.setVisibility(View.VISIBLE);
    		}
        };
        // Each tick schedules the next one a second later, so refreshList runs about once per
        // second until the messages are removed.
        mRefreshHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			// Removing first keeps at most one pending tick, even when downLoadedHandler has
    			// also queued one.
    			mRefreshHandler.removeMessages(0);
    			mRefreshHandler.sendEmptyMessageDelayed(0,1000);
    			refreshList();
    		}
        };

        ImageButton okBtn = (ImageButton)findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		finish();
        		// Replaces the default exit animation; it must follow finish to apply to this
        		// transition.
        		overridePendingTransition(R.anim.hold, R.anim.view_up2);
        	}
        });

        // The first download; onResume then calls autoReset, which reschedules the twenty-second
        // repeat.
        search();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	autoReset();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// The download thread is interrupted and the next refetch dropped; onResume queues it
    	// again. The countdown keeps running until the screen is destroyed.
    	mMainDownThread.interrupt();
    	mAutoResetHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// 늦게 도착한 응답과 1초 갱신을 멈춤
    	mDownThread = null;
    	mRefreshHandler.removeMessages(0);
    }

    void search()
    {
  	  String urlText = getResources().getString(R.string.url_getarrinfobyroute);
	  // Appends the query to the base URL from resources, for example
	  // stId=...&busRouteId=...&ord=... with the three intent values.
	  urlText += String.format("stId=%s&busRouteId=%s&ord=%s", mStationId, mRouteId, mSeq);

       TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       // The device id is handed to the download thread along with the URL and the handler.
       String deviceId = telManager.getDeviceId();

       // Each search replaces the running download. downLoadedHandler drops the messages of any
       // earlier one, so it only reads the newest thread's result.
       mDownThread = null;
       mDownThread = new AdvancedHttpDownThread(urlText, downLoadedHandler , deviceId);

       mMainDownThread = null;
       // Each search creates a new Thread; onPause interrupts only the one held here.
       mMainDownThread = new Thread(mDownThread);
       mMainDownThread.start();

	   mLoading.setVisibility(View.VISIBLE);
       autoReset();
    }


    void autoReset()
    {
    	mAutoResetHandler.removeMessages(0);
    	// Replaces any pending repeat, so the next search comes twenty seconds after the latest
    	// call.
    	mAutoResetHandler.sendEmptyMessageDelayed(0, 1000*20);
    }

    Handler downLoadedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

		// 이전 다운로드의 응답은 버림
		if(msg.obj != mDownThread) return;

		if(msg.what == 0) { // download succeeded
			// Reads the downloaded text from the current task and passes it through
			// BusType.spCharRid0 before parsing.
			String xml = BusType.spCharRid0(mDownThread.result);

			try	{

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references stay as nodes instead of being expanded into text.
				factory.setExpandEntityReferences(false);
	    		DocumentBuilder builder = factory.newDocumentBuilder();

	    		// The parser reads the string as UTF-8 bytes.
	    		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));

	    		Document document = builder.parse(in);
	    		Element docEle = document.getDocumentElement();
	    		// Every station element is processed in turn, so when several arrive the views end
	    		// up showing the last one and mAlarmStation holds it.
	    		NodeList stationList = docEle.getElementsByTagName("station");
	    		for(int i=0;i<stationList.getLength();i++) { // Station's count
	    			Node station = stationList.item(i);

	    			ListItem item = new ListItem();
	    			if(station.getNodeType() == Node.ELEMENT_NODE)
	    			{
		        			NodeList _child = station.getChildNodes();
	        				for(int j=0;j<_child.getLength();j++) {
	        						Node _ele = _child.item(j);
	        						if(_ele.getNodeType() == Node.ELEMENT_NODE) {
	                                    String _name = _ele.getNodeName();
	    									// Elements without a child node are left out of the
	    									// item, so get returns null for them.
	    									if(_ele.getFirstChild() != null)
	                                        item.put(_name, BusType.spCharRid1(_ele.getFirstChild().getNodeValue()));
	                            	}
	            			}
	    			}

						String sRouteType = (String)item.get("routeType");
						String sRouteId = (String)item.get("routeId");
	        			if(sRouteType != null && sRouteType.equals("6") && sRouteId != null) {
							String sTemp = sRouteId.substring(0,1);
							if(sTemp.equals("3"))
							{
							}
						}

	        			// Label for the first bus, with its number plate in parentheses when
	        			// present.
	        			String first_numplate = getResources().getString(R.string.first_numplate);
	        			if(item.get("arrival1_numberPlate") != null)
	        				first_numplate += "("+item.get("arrival1_numberPlate")+")";
	        			TextView arrival1_numberPlate = (TextView)findViewById(R.id.arrival1_numberPlate);
	    				arrival1_numberPlate.setText(first_numplate);

	        			// The number of stops away is the absolute difference; stationOrder 12 and
	        			// arrival1_sectorOrder 9 give 3.
	        			int station_order = Integer.parseInt((String)item.get("stationOrder"));
	        			int sector_order = Integer.parseInt((String)item.get("arrival1_sectorOrder"));
	                    String arrive_order = getResources().getString(R.string.arrive_order);
	        			arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
	    				TextView arrive1_order = (TextView)findViewById(R.id.arrival1_sectorOrder);
	    				arrive1_order.setText(arrive_order);
	    				// Without bus info the stops-away text is cleared.
	    				if(hasBus1Info(item) == false)
	    					arrive1_order.setText("");


	        			String arrive_eta = getResources().getString(R.string.arrive_eta);
	        			// Splits seconds into minutes: 125 gives minute 2 and second 5, so the
	        			// text names 2 minutes; 45 gives minute 0 and selects the under-one-minute
	        			// wording.
	        			int second = Integer.parseInt((String)item.get("arrival1_eta"));
					    int minute = second/60;
					    second = second%60;
	        			arrive_eta = String.format(arrive_eta, minute, second);
	    				TextView arrive1_eta = (TextView)findViewById(R.id.arrival1_eta);

	    				String sEtaText = "약 ";
	    				if(minute > 0)
	    					sEtaText += minute+"분 ";
	    				else
	    					sEtaText += "1분 미만 ";
	    				sEtaText += "후 도착예정";

	    				arrive1_eta.setText(sEtaText);


	    				// Without bus info this message replaces the ETA text.
	    				if(hasBus1Info(item) == false)
	    					arrive1_eta.setText("도착 정보가 없습니다.");

	    				// 두번째

	        			String second_numplate = getResources().getString(R.string.second_numplate);
	        			// The second bus repeats the same steps with the arrival2 fields and
	        			// hasBus2Info.
	        			if(item.get("arrival2_numberPlate") != null)
	        				second_numplate += "("+item.get("arrival2_numberPlate")+")";
	        			TextView arrival2_numberPlate = (TextView)findViewById(R.id.arrival2_numberPlate);
	    				arrival2_numberPlate.setText(second_numplate);

	        			station_order = Integer.parseInt((String)item.get("stationOrder"));
	        			sector_order = Integer.parseInt((String)item.get("arrival2_sectorOrder"));
	                    arrive_order = getResources().getString(R.string.arrive_order);
	        			arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
	    				TextView arrive2_order = (TextView)findViewById(R.id.arrival2_sectorOrder);
	    				arrive2_order.setText(arrive_order);
	    				if(hasBus2Info(item) == false)
	    					arrive2_order.setText("");


	        			arrive_eta = getResources().getString(R.string.arrive_eta);
	        			second = Integer.parseInt((String)item.get("arrival2_eta"));
					    minute = second/60;
					    second = second%60;
	        			arrive_eta = String.format(arrive_eta, minute, second);
	    				TextView arrive2_eta = (TextView)findViewById(R.id.arrival2_eta);

	    				sEtaText = "약 ";
	    				if(minute > 0)
	    					sEtaText += minute+"분 ";
	    				else
	    					sEtaText += "1분 미만 ";
	    				sEtaText += "후 도착예정";

	    				arrive2_eta.setText(sEtaText);


	    				if(hasBus2Info(item) == false)
	    					arrive2_eta.setText("도착 정보가 없습니다.");

	    				// Stored only after both buses were drawn; an exception earlier in the try
	    				// block leaves the previous item in place.
	    				mAlarmStation = item;

	    		}


			}
			catch(Exception e) {
			}


		} else if(msg.what == -2) {
			String error = getResources().getString(R.string.network_error);
			Toast.makeText(AlarmMessageActivity.this, error, Toast.LENGTH_SHORT).show();
		}

			// Runs for every message from the current task, including failures, so the one-second
			// ticker starts even when nothing was parsed.
			mLoading.setVisibility(View.INVISIBLE);

			mRefreshHandler.removeMessages(0);
			mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
		}
    };


    void refreshList()
    {
    			// nothing downloaded yet
    			if(mAlarmStation == null)
    				return;

    			// The same object as mAlarmStation, so the puts below change the stored countdown
    			// for the next tick.
    			ListItem item = mAlarmStation;

    			String first_numplate = getResources().getString(R.string.first_numplate);
    			if(item.get("arrival1_numberPlate") != null)
    				first_numplate += "("+item.get("arrival1_numberPlate")+")";
    			TextView arrival1_numberPlate = (TextView)findViewById(R.id.arrival1_numberPlate);
				arrival1_numberPlate.setText(first_numplate);

    			int station_order = Integer.parseInt((String)item.get("stationOrder"));
    			int sector_order = Integer.parseInt((String)item.get("arrival1_sectorOrder"));
                String arrive_order = getResources().getString(R.string.arrive_order);
    			arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
				TextView arrive1_order = (TextView)findViewById(R.id.arrival1_sectorOrder);
				arrive1_order.setText(arrive_order);
				if(hasBus1Info(item) == false)
					arrive1_order.setText("");


    			String arrive_eta = getResources().getString(R.string.arrive_eta);
    			int second = Integer.parseInt((String)item.get("arrival1_eta"));
    			// One second per tick: 61 becomes 60, giving minute 1 and second 0.
    			second--;
    			// Written back as text so the next tick and the next parse of this key use the
    			// decremented value.
    			item.put("arrival1_eta", Integer.toString(second));
			    int minute = second/60;
			    second = second%60;
    			arrive_eta = String.format(arrive_eta, minute, second);
				TextView arrive1_eta = (TextView)findViewById(R.id.arrival1_eta);

				String sEtaText = "약 ";
				if(minute > 0)
					sEtaText += minute+"분 ";
				else
					sEtaText += "1분 미만 ";
				sEtaText += "후 도착예정";

				arrive1_eta.setText(sEtaText);

				// Below zero either minute or the remainder by 60 is negative, e.g. -1 % 60 is -1
				// and -60 / 60 is -1. From then on the "arriving or passed" text replaces the
				// estimate.
				if(minute < 0 || second < 0)
				{
					sEtaText = "곧 도착하거나 지나갔습니다.";
					arrive1_eta.setText(sEtaText);
				}

				// The no-info message takes precedence over both the estimate and the passed text.
				if(hasBus1Info(item) == false)
					arrive1_eta.setText("도착 정보가 없습니다.");



				// 두번째

    			String second_numplate = getResources().getString(R.string.second_numplate);
    			if(item.get("arrival2_numberPlate") != null)
    				second_numplate += "("+item.get("arrival2_numberPlate")+")";
    			TextView arrival2_numberPlate = (TextView)findViewById(R.id.arrival2_numberPlate);
				arrival2_numberPlate.setText(second_numplate);

    			station_order = Integer.parseInt((String)item.get("stationOrder"));
    			sector_order = Integer.parseInt((String)item.get("arrival2_sectorOrder"));
                arrive_order = getResources().getString(R.string.arrive_order);
    			arrive_order = String.format(arrive_order, Math.abs(station_order-sector_order));
				TextView arrive2_order = (TextView)findViewById(R.id.arrival2_sectorOrder);
				arrive2_order.setText(arrive_order);
				if(hasBus2Info(item) == false)
					arrive2_order.setText("");


    			arrive_eta = getResources().getString(R.string.arrive_eta);
    			// Same countdown as the first bus, decrementing and storing in one step.
    			second = Integer.parseInt((String)item.get("arrival2_eta")) - 1;
    			item.put("arrival2_eta", Integer.toString(second));

			    minute = second/60;
			    second = second%60;

    			arrive_eta = String.format(arrive_eta, minute, second);
				TextView arrive2_eta = (TextView)findViewById(R.id.arrival2_eta);

				sEtaText = "약 ";
				if(minute > 0)
					sEtaText += minute+"분 ";
				else
					sEtaText += "1분 미만 ";
				sEtaText += "후 도착예정";

				arrive2_eta.setText(sEtaText);

				// The same negative check as for the first bus.
				if(minute < 0 || second < 0)
				{
					sEtaText = "곧 도착하거나 지나갔습니다.";
					arrive2_eta.setText(sEtaText);
				}


				if(hasBus2Info(item) == false)
					arrive2_eta.setText("도착 정보가 없습니다.");
	}

    /**
     * False when arrival1_isLast is "-1" or "-2", or when no number plate was parsed; only then
     * are the first bus texts blanked or replaced.
     */
    boolean hasBus1Info(ListItem item)
    {
    	if(((String)item.get("arrival1_isLast")).equals("-1"))
    	{
    		return false;
    	}
    	if(((String)item.get("arrival1_isLast")).equals("-2"))
    	{
    		return false;
    	}
    	if(item.get("arrival1_numberPlate") == null)
    		return false;
    	return true;
    }

    /**
     * Same tests as hasBus1Info on the arrival2 fields.
     */
    boolean hasBus2Info(ListItem item)
    {
    	if(((String)item.get("arrival2_isLast")).equals("-1"))
    	{
    		return false;
    	}
    	if(((String)item.get("arrival2_isLast")).equals("-2"))
    	{
    		return false;
    	}
    	if(item.get("arrival2_numberPlate") == null)
    		return false;
    	return true;
    }
}
