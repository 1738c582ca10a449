/*
 * Edits a repeating alarm for a bus route at a station, keeping all working state as String values
 * in a Hashtable taken from the intent's "data" extra. onCreate fills in the labels, adds defaults
 * for missing weekday and time keys, loads an existing Alarm or creates a new one, and works out
 * the 24-hour hour and the minutes. Tapping the week or time background opens WeekActivity or
 * Time2Activity. Their results come back through onActivityResult, which rewrites the hash and
 * redraws through showTime. Confirm saves the alarm through Alarms, then stores the hash's text
 * form in the "bus" table, inserting a row or updating the one named by "_id".
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class AlarmActivity extends Activity {

	/**
	 * Alarm id; -1 means the alarm is not stored yet, and saveAlarm replaces it with the id that
	 * Alarms.addAlarm generates.
	 */
	private int mId;
	/**
	 * Hour in 24-hour form, derived from the hash's 12-hour "hr" plus "ap" in onCreate, or taken
	 * from the time picker's "hour" extra.
	 */
	private int mHour;
	int mMinute;
	private int mMinutes;
	private Alarm.DaysOfWeek mDaysOfWeek;
	private Uri mAlert;

	private Alarm mOriginalAlarm;

	GregorianCalendar mCalendar;
	AlarmManager mManager;
	DecimalFormat twoPlaces;
	DBHelper mHelper;

	int mHours;
	int mAmPm;


	/**
	 * Every value is a String: route and station fields, the seven week flags, the time keys "hr",
	 * "mm" and "ap", plus "mId" and "_id".
	 */
	Hashtable m_hash;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_activity);
        
        twoPlaces = new DecimalFormat("00");
        
        int tab = getIntent().getIntExtra("tab",0);
        TabView tabView = (TabView)findViewById(R.id.tab);
        tabView.setTabIndex(tab);
        
        Serializable kv = getIntent().getSerializableExtra("data");
        m_hash = new Hashtable((HashMap)kv);

        TextView snView = (TextView)this.findViewById(R.id.stationName);
        snView.setText((String)m_hash.get("stationName"));
        
        TextView stnView = (TextView)this.findViewById(R.id.stationNo);
        stnView.setText((String)m_hash.get("stationNo"));
        
        TextView rnView = (TextView)this.findViewById(R.id.routeNo);
        rnView.setText((String)m_hash.get("routeNo"));
        
        TextView biView = (TextView)this.findViewById(R.id.busInterval);
        biView.setText("배차간격 "+(String)m_hash.get("busInterval")+"분");
        
        //default values
        for(int i=0; i<7; i++) 
        	if( m_hash.get(BusType.mWeekKeys[i]) == null )
        		m_hash.put(BusType.mWeekKeys[i], "1");
        
        // Calendar.HOUR is the 12-hour field (0 to 11), so 12:30 PM gives hr "00", mm "30" and ap
        // "1", which matches the 12-hour form the hash uses.
        Calendar calendar = Calendar.getInstance(Locale.KOREA);
        String [] satime = {"0","0","0"};
        satime[0] = twoPlaces.format(calendar.get(Calendar.HOUR));
        satime[1] = twoPlaces.format(calendar.get(Calendar.MINUTE));
        satime[2] = Integer.toString(calendar.get(Calendar.AM_PM));
        
        // Only missing time keys take the current time, so a time passed in with the extra is
        // kept.
        for(int i=0; i<3; i++) 
        	if( m_hash.get(BusType.mTimeKeys[i]) == null )
        		m_hash.put(BusType.mTimeKeys[i], satime[i]);
        
        
        String[] typeName = getResources().getStringArray(R.array.route_type);
        // The parsed route type indexes both the route_type string array and
        // BusType.mBigBusSignDrawable, so it must be a valid index into each.
        int rt = Integer.parseInt((String)m_hash.get("routeType"));
        TextView tv = (TextView)this.findViewById(R.id.routeType);
        tv.setText(typeName[rt]);
        showBusType(rt);

        
        // Get the calendar current time
        mCalendar = (GregorianCalendar) Calendar.getInstance();
        
        tv = (TextView)this.findViewById(R.id.date);
        tv.setText( mCalendar.getTime().toString() );
        
        mManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        
        ImageButton btn = (ImageButton)findViewById(R.id.back_btn);
        btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // get alarmdb
        mHelper = new DBHelper(this);
        
        ImageButton confirm = (ImageButton)findViewById(R.id.confirm_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The flags are read from the hash again because WeekActivity may have changed
				// them since onCreate; "0" clears a day and any other integer sets it.
				mDaysOfWeek.set(0, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[1]))!=0);
				mDaysOfWeek.set(1, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[2]))!=0);
				mDaysOfWeek.set(2, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[3]))!=0);
				mDaysOfWeek.set(3, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[4]))!=0);
				mDaysOfWeek.set(4, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[5]))!=0);
				mDaysOfWeek.set(5, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[6]))!=0);
				mDaysOfWeek.set(6, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[0]))!=0);
				// saveAlarm must run before "mId" is written, so that a new alarm's generated id
				// is stored with the hash.
				saveAlarm();
				// update db
				m_hash.put("mId", Integer.toString(mId));
				String _id = (String)m_hash.get("_id");
				// With no "_id" the entry has no row yet; the row id from insert is put back into
				// the hash so the next confirm updates that same row.
				if(_id == null){
					SQLiteDatabase db = mHelper.getWritableDatabase();
					ContentValues vs = new ContentValues();
					vs.put("type", "3");
					// Hashtable.toString produces the "{key=value, ...}" text stored in the hash
					// column.
					vs.put("hash", m_hash.toString());
					m_hash.put("_id", Long.toString(db.insert("bus", null, vs)));
					mHelper.close();
				} else {
					SQLiteDatabase db = mHelper.getWritableDatabase();
					ContentValues vs = new ContentValues();
					vs.put("hash", m_hash.toString());
					String [] whereVal = {_id};
					db.update("bus", vs, "_id = ?", whereVal );
					mHelper.close();
				}
				// end db
				new AlertDialog.Builder(AlarmActivity.this)
				.setTitle(getString(R.string.alarm_title))
				.setMessage(getString(R.string.alarm_memo))
				.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				}).show();
			}
		});
        
    	ImageView bg = (ImageView)findViewById(R.id.weekbg);
    	bg.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(AlarmActivity.this,WeekActivity.class);
				for (int i = 0; i < 7; i++) {
					intent.putExtra(BusType.mWeekKeys[i], (String)m_hash.get(BusType.mWeekKeys[i]));
				}
				startActivityForResult(intent,1);
				
			}
		});

    	bg = (ImageView)findViewById(R.id.timebg);
    	bg.setOnClickListener( new View.OnClickListener() {
    		
    		public void onClick(View v) {
				Intent intent = new Intent(AlarmActivity.this,Time2Activity.class);
				for (int i = 0; i < 3; i++) {
					intent.putExtra(BusType.mTimeKeys[i], (String)m_hash.get(BusType.mTimeKeys[i]));
				}
				startActivityForResult(intent,0);
				overridePendingTransition(0, 0);
			}
    	});

    	// "mId" is written back when absent, so the hash always holds the key that confirm later
    	// overwrites.
    	String szId = (String)m_hash.get("mId");
    	if (szId == null) {
    		mId = -1;
    		m_hash.put("mId", "-1");
    	}
    	else {
    		mId = Integer.parseInt(szId);
    	}
		Log.v("In SetAlarm, alarm id = " + mId);
        
        showTime();

		Alarm alarm;
		if (mId == -1) {
			alarm = new Alarm();
		} else {
			// Load the alarm from the database
			alarm = Alarms.getAlarm(getContentResolver(), mId);

			// Bad alarm, bail to avoid a NPE.
			if (alarm == null) {
				// The stored alarm could not be loaded, so the activity closes before it reads
				// alarm.id.
				finish();
				return;
			}
		}

		mOriginalAlarm = alarm;

		// Get the ID from the alarm. If it was loaded from the database it already has an ID,
		// if not we got the default ID of -1
		mId = alarm.id;
		
		// Set the initial alarm time
		mHour = Integer.parseInt((String)m_hash.get("hr"));
		String ampm = (String)m_hash.get("ap");
		// A PM time below 12 moves into the afternoon, for example hr "05" with ap "1" gives 17.
		// An AM hr of "00" stays 0.
		if( ampm.equals("1") && mHour < 12)
			mHour= mHour+12;
		mMinutes = Integer.parseInt((String)m_hash.get("mm"));
		
		// Days of the week; the first week key maps to the last alarm day
		mDaysOfWeek = alarm.daysOfWeek;
		mDaysOfWeek.set(0, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[1]))!=0);
		mDaysOfWeek.set(1, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[2]))!=0);
		mDaysOfWeek.set(2, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[3]))!=0);
		mDaysOfWeek.set(3, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[4]))!=0);
		mDaysOfWeek.set(4, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[5]))!=0);
		mDaysOfWeek.set(5, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[6]))!=0);
		mDaysOfWeek.set(6, Integer.parseInt((String)m_hash.get(BusType.mWeekKeys[0]))!=0);
		mAlert = alarm.alert;
    }

    /**
     * Save alarm
     */
    private long saveAlarm() {
    	// A new Alarm is built from the current fields on every save, always enabled, vibrating
    	// and silent. The method returns whatever Alarms.addAlarm or Alarms.setAlarm returns.
    	Alarm alarm = new Alarm();
    	
    	alarm.id = mId;
   		alarm.enabled = true;
   		alarm.hour = mHour;
   		alarm.minutes = mMinutes;
   		alarm.daysOfWeek = mDaysOfWeek;
   		alarm.vibrate = true;
   		
   		alarm.label = "공항버스 알람 - " + (String)m_hash.get("routeNo") + "번";
   		alarm.alert = mAlert;
   		alarm.silent = true;
   		
   		alarm.routeNo = (String)m_hash.get("routeNo");
   		alarm.stationNo = (String)m_hash.get("stationNo");
   		alarm.routeId = (String)m_hash.get("routeId");
   		alarm.stationId = (String)m_hash.get("stationId");
   		alarm.stationName = (String)m_hash.get("stationName");
   		alarm.stationOrder = (String)m_hash.get("stationOrder");

        long time;
        // An id of -1 means the alarm has never been stored, so it is added; any other id updates
        // the existing alarm.
        if (alarm.id == -1) {
            time = Alarms.addAlarm(this, alarm);
            // addAlarm populates the alarm with the ID it generated
            mId = alarm.id;
        } else {
            time = Alarms.setAlarm(this, alarm);
        }

        return time;
    }

    /**
     * An alarm should be deleted.
     */
    private void deleteAlarm() {
    	
    	Alarms.deleteAlarm(this, mId);
        finish();
    }    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the time picker and 1 is the week picker, matching the two
		// startActivityForResult calls.
		if( requestCode == 0 ) {
			if(resultCode == RESULT_OK) {
				mHours = data.getIntExtra("hr", 0) ;
				mMinute = data.getIntExtra("mm",0);
				mAmPm = data.getIntExtra("ap",0);
				// The 24-hour "hour" extra sets mHour directly, while hr, mm and ap only update
				// the display keys in the hash.
				mHour = data.getIntExtra("hour",0);
				mMinutes = mMinute;
				
				// reset Hashtable
				m_hash.put("hr", twoPlaces.format(mHours));
				m_hash.put("mm", twoPlaces.format(mMinute));
				m_hash.put("ap", Integer.toString(mAmPm));
			}
			// The screen is redrawn even when the picker is cancelled; the hash is then unchanged.
			showTime();

		} else if (requestCode == 1){
			if(resultCode == RESULT_OK) {
				for (int i = 0; i < 7; i++) {
					m_hash.put(BusType.mWeekKeys[i],data.getStringExtra(BusType.mWeekKeys[i]));
				}
			}
			showTime();
		}
		
	}	
	
	/**
	 * Redraws the time text, the weekday summary and the full date from the hash alone, so it must
	 * run after any change to the time or week keys.
	 */
	void showTime(){

		String szFormat;
		if(((String)m_hash.get("ap")).equals("1"))
			szFormat = "PM %s:%s";
		else
			szFormat = "AM %s:%s";
			
		String outStr = String.format(szFormat, (String)m_hash.get("hr"),(String)m_hash.get("mm"));
        TextView tv = (TextView)this.findViewById(R.id.time);
        tv.setText(outStr);
        
        String [] weekchar = getResources().getStringArray(R.array.week_type);
        String weekstr="";
        int offcnt = 0;
        for(int i=0; i<7; i++){
        	// Only the exact string "1" counts as an active day here, while confirm treats any
        	// nonzero integer as active.
        	if( ((String)m_hash.get(BusType.mWeekKeys[i])).equals("1") )
        		weekstr += weekchar[i] + " ";
        	else
        		offcnt++;
        }
        // When all seven days are on, weekchar[7] replaces the list; when none are on, weekchar[8]
        // does. The week_type array therefore needs at least nine entries.
        if(offcnt == 0)
        	weekstr = weekchar[7];
        else if (offcnt ==7)
        	weekstr = weekchar[8];
        
        tv = (TextView)this.findViewById(R.id.week);
        tv.setText(weekstr);
        
    	// Only the time-of-day fields change, so date2 shows today's date at the chosen time with
    	// the seconds set to zero.
    	mCalendar.set(Calendar.HOUR,Integer.parseInt((String)m_hash.get("hr")));
    	mCalendar.set(Calendar.MINUTE,Integer.parseInt((String)m_hash.get("mm")));
    	mCalendar.set(Calendar.AM_PM, Integer.parseInt((String)m_hash.get("ap")));
    	mCalendar.set(Calendar.SECOND, 0);
        tv = (TextView)this.findViewById(R.id.date2);
        tv.setText( mCalendar.getTime().toString() );
    }
    
	void showBusType(int type) {
        ImageView busImg = (ImageView)this.findViewById(R.id.bustype_sign);
        busImg.setVisibility(View.VISIBLE);
        // The route type indexes the large sign drawables, the same index used for the route_type
        // label in onCreate.
        busImg.setImageResource(BusType.mBigBusSignDrawable[type]);
    }
    
}
