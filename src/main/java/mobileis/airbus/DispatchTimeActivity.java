/*
 * Shows the dispatch timetable for one route. The rows are read from airbus_dispatchtime using the
 * routeId in the "data" map passed in the intent, sorted by hour and listed. onCreate sets the tab
 * index, copies the map and binds MyListAdapter to mItemList. It then calls loadTime, which fills
 * that list, sorts it with HourCompare and notifies the adapter.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

/*
 * 시간표
 * mHelper 를 통해 DB 연결 후 시간표 리스트를 얻어온다
 * */

public class DispatchTimeActivity extends Activity {   
	
	/**
	 * One timetable row, mapping column name to string value.
	 */
	class ListItem extends Hashtable{};
	
    DBHelper mHelper;
    /**
     * Copy of the route map. loadTime reads its "routeId" and "routeNo" keys.
     */
    Hashtable m_hash;
    int mTab;
    
    MyListAdapter mListAdapter;
    ArrayList<ListItem> mItemList;
    ListView mListView;
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatchtime_activity);
        
        // Intent 클래스를 이용하여 이전 창에서 던져준 데이터 (Data) 를 얻는다 
        // "tab" 으로부터 Index 데이터를 가져온다.
        Intent i = getIntent();
        // Defaults to tab 0 when the extra is absent.
        mTab = i.getIntExtra("tab",0);
        TabView tabView = (TabView)findViewById(R.id.tab);
        tabView.setTabIndex(mTab);
        
        Serializable m_data = getIntent().getSerializableExtra("data"); 
        // The "data" extra must be a HashMap. If it is absent, the Hashtable constructor receives
        // null and throws.
        m_hash = new Hashtable((HashMap) m_data);     
        
        // DB Connect
        mHelper = new DBHelper(this);

        // Adapter
        mListView = (ListView)findViewById(R.id.list);
        mItemList = new ArrayList<ListItem>();
        mListAdapter = new MyListAdapter(this, R.layout.dispatch_list_item, mItemList);
        mListView.setAdapter(mListAdapter);
        
        // 뒤로 돌아가는 버튼 
        ImageButton back = (ImageButton)findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener(){			
            @Override
			public void onClick(View arg0) {
            	finish();
			}        	
        });
        
        // 시간표 데이터를 로드한다
        loadTime();
    }

    /*
     * DB 에서 현재 이동하는 노선번호 시간표를 로드한다
     * */
    void loadTime(){
        // DB에서 현재 경로에 대한 시간표를 읽는다.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String dbSql = "SELECT * FROM airbus_dispatchtime WHERE routeId=?";
        // If routeId is missing, String.valueOf on the null String returns "null", so the query
        // matches no rows and the list stays empty.
        Cursor cursor = db.rawQuery(dbSql, new String[]{String.valueOf((String)m_hash.get("routeId"))});
        while(cursor.moveToNext()){
            ListItem sub = new ListItem();
	        for(int i=0; i<cursor.getColumnCount(); i++){
	        	// Column 0 is not copied. Null values are also skipped, so such keys are absent
	        	// from the row.
	        	if(i != 0){
		        	String name = cursor.getColumnName(i);
	        	    String value = cursor.getString(i);
		        	if (null != name && null != value) {
		        	    sub.put(name, value);
		        	}		        	
	        	}
	        }
	        mItemList.add(sub);
        } 
        cursor.close();
        // All rows are already in mItemList, so the helper can be closed before sorting and
        // display.
        mHelper.close();
        
        // 시간표를 시간을 기준으로 정렬한다.
        HourCompare comparator = new HourCompare();
        // Sorts by plain string comparison of "hour": "10" comes before "9", while "09" comes
        // before "10".
        Collections.sort(mItemList, comparator);
        mListAdapter.notifyDataSetChanged();

        // 노선번호를 출력한다.
        TextView routeNo = (TextView)findViewById(R.id.routeNo);
        routeNo.setText((String)m_hash.get("routeNo")); 
    }
    
    /*
     * ListAdapter
     * ListView에 필요한 Adapter
     * */
	class MyListAdapter extends BaseAdapter { 
   		LayoutInflater inflater;
        ArrayList<ListItem> sourceList;
        int layout;
        Context mainContext;

        /**
         * Keeps a reference to the activity's list rather than a copy, so rows added in loadTime
         * appear after notifyDataSetChanged.
         */
        public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList) {  
            mainContext = context;
    	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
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
         * A new row view is inflated and tagged with a ViewHolder only when no recycled view is
         * given. Otherwise the stored holder is reused. Both paths set the same three fields from
         * the row map.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { 
                ListItem bus  = sourceList.get(position);
            	convertView = inflater.inflate(layout, parent, false);
        	    ViewHolder holder = new ViewHolder();
        	    holder.hour = (TextView)convertView.findViewById(R.id.hour);
                holder.minuteToAirport = (TextView)convertView.findViewById(R.id.minuteToAirport);
                holder.minuteToSeoul = (TextView)convertView.findViewById(R.id.minuteToSeoul);
			    convertView.setTag(holder); 	       	  	
        	    holder.hour.setText((String)bus.get("hour")); 
                holder.minuteToAirport.setText((String)bus.get("minuteToAirport"));
                holder.minuteToSeoul.setText((String)bus.get("minuteToSeoul"));
            } else { 
            	ListItem bus  = sourceList.get(position);
            	ViewHolder holder = (ViewHolder) convertView.getTag();       	  	
            	holder.hour.setText((String)bus.get("hour")); 
                holder.minuteToAirport.setText((String)bus.get("minuteToAirport"));
                holder.minuteToSeoul.setText((String)bus.get("minuteToSeoul"));
            }         
            return convertView;      
        } 
        
        /**
         * Caches the three TextViews so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder {
            public TextView hour;
            public TextView minuteToAirport;
            public TextView minuteToSeoul;
        }        
    }		 
         
    /*
     * 시간(hour) 비교자
     * 배열을 소팅하기 위한 비교자
     * */
    class HourCompare implements Comparator
    {
        /**
         * If a row has no "hour" value, hour1 or hour2 is null, and compareTo throws during the
         * sort in loadTime.
         */
        public int compare( Object arg1, Object arg2 )
        {
        	ListItem l1 = (ListItem)arg1;
        	ListItem l2 = (ListItem)arg2;
        	String hour1 = (String)l1.get("hour");
        	String hour2 = (String)l2.get("hour");
            return hour1.compareTo(hour2);
        }
    }   
}
