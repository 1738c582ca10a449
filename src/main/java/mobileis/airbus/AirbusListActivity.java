package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Lists all airport bus routes sorted by route number; a row opens LineMoreActivity with that
 * route's data.
 */
public class AirbusListActivity extends Activity {
	
	ListView mListView;
	OnListViewClickListener mListListener;
	MyListAdapter mListAdapter;
	ArrayList<ListItem> mItemList;
	int mTab;
	
	DBHelper mHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airbus_list_activity);
        
        /////////////////////////////////////////////////// Init
        // tab 초기화
        mTab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(mTab);
		
		// 뒤로 버튼
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		// 목록
		mListView = (ListView) findViewById(R.id.list);
		
		mListListener = new OnListViewClickListener();
		mListView.setOnItemClickListener(mListListener);
		
		// 리스트 초기화
    	mItemList = new ArrayList<ListItem>();
    	
    	mListAdapter = new MyListAdapter(this, R.layout.airbus_list_item, mItemList);
    	mListView.setAdapter(mListAdapter);
    	
		// 데이터 베이스 Init
		mHelper = new DBHelper(this);
		
		loadAirbusList();
	}
	
	//
	class ListItem extends Hashtable{
		
	}
	
	//
	class OnListViewClickListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			ListItem item = mItemList.get(position);
			
    		// 노선 상세 화면으로 이동
    		Intent intent = new Intent(AirbusListActivity.this, LineMoreActivity.class);
    		intent.putExtra("tab", mTab);
    		intent.putExtra("data", item);
    		startActivity(intent);
    			        					
		}
	}
	
	/**
	 * Adapter over the same list the activity fills, so notifyDataSetChanged is enough after
	 * loading.
	 */
	class MyListAdapter extends BaseAdapter 
	{	
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		Context mainContext;
	    int layout;
	    
	   
	    public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList)
	    {
	    	mainContext = context;
	    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	    	sourceList = aSourceList;
	    	layout = aLayout;
	    }
	    
	    public int getCount() 
	    { 
	        return sourceList.size();
	    }
	    
	    public Object getItem(int position) 
	    { 
	        return  sourceList.get(position);
	    }
	    
	    public long getItemId(int position) 
	    { 
	    	return position;
	    }
	    
	    // 각각의 리스트 아이템에 붙어있는 모든 sub 뷰를 저장하기 위해 만들어진 클래스
	    public class ViewHolder{
	    	public TextView routeNo;
			public TextView grade;
	    	public TextView desc;
	    	public TextView price;
	    }
	    
	    // 한 아이템씩 관리합니다.
	    // position : 현재 처리중인 아이템의 번호
	    // convertView : 현재 아이템이 표시될 뷰. (아래에서는 리스트뷰의 getView() 메소드를 호출해서 전달됨).
		public View getView(int position, View convertView, ViewGroup parent) { //외부 apdapter 리턴값
			ViewHolder viewHolder;
			if(convertView == null) { //getView() 가 처음 호출되는 아이템.
				// 위에 만든 xml 파일을 읽어서 View 로 만듭니다.
				convertView = inflater.inflate(layout, parent, false);
				// ListItem 에 있는 모든 컨트롤을 한 번에 액세스 할 수 있도록 가지고 있습니다.
				viewHolder = new ViewHolder();
				// setting sub view of viewHolder
				
				viewHolder.routeNo = (TextView) convertView.findViewById(R.id.routeNo);
				viewHolder.grade = (TextView) convertView.findViewById(R.id.grade);
		    	viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
		    	viewHolder.price = (TextView) convertView.findViewById(R.id.price);
		    	
		        // 위에서 생성된 ViewHolder 를 여기에 저장합니다.
		        convertView.setTag(viewHolder);
		        
		        ListItem item = sourceList.get(position);
				viewHolder.routeNo.setText((String)item.get("routeNo"));
		        viewHolder.desc.setText((String)item.get("routeDesc"));
		        String price = (String)item.get("routePrice");
		        // Only the first '#' in the stored price becomes a comma, e.g. "1#500" shows as
		        // "1,500".
		        price = price.replaceFirst("#", ","); 
		        viewHolder.price.setText(price);		        
		        
		        // Grade "1" is shown as regular; any other value is shown as premium.
		        if(((String)item.get("routeGrade")).equals("1"))
		        	viewHolder.grade.setText("일반");
		        else
		        	viewHolder.grade.setText("고급");
		        
		    }else{ // 기존 데이터가 있는 View가 전달되었을 때는 새로운 View 를 만드는 것 대신에 현재의 View를 재활용 한다
		    	// getView() 가 두번째 이후부터 호출되는 경우
		    	// 가지고 있는 viewHolder 를 활용합니다.
		        viewHolder = (ViewHolder) convertView.getTag();

		        // 현재 position 에 다른 리스트 아이템이 들어가도록 viewHolder 의 값을 바꿉니다.
		        ListItem item = sourceList.get(position);
		        viewHolder.routeNo.setText((String)item.get("routeNo"));
		        viewHolder.desc.setText((String)item.get("routeDesc"));
		        
		        String price = (String)item.get("routePrice");
		        price = price.replaceFirst("#", ","); 
		        viewHolder.price.setText(price);	        
		        
		        if(((String)item.get("routeGrade")).equals("1"))
		        	viewHolder.grade.setText("일반");
		        else
		        	viewHolder.grade.setText("고급");
		        
		    }
			
			return convertView;// 최종 결과를 반환한다.
		}	   
	}
	
	/**
	 * Reads every route row into mItemList, dropping column 0 and NULL columns, then sorts and
	 * refreshes the list.
	 */
	private void loadAirbusList()
	{
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT * FROM airbus_route", null);
		
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				ListItem data = new ListItem();
				
				for(int i=0; i<cursor.getColumnCount(); i++)
				{
					if(i == 0)
						continue;
					
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					
					if(key == null || value == null)
						continue;
					
					data.put(key, value);
				}
				
				mItemList.add(data);
			}			
			
			cursor.close();
			mHelper.close();
						
			RouteNoCompare compare = new RouteNoCompare();
   			// Sorting happens after all rows are added and before the adapter is told, so the list
   			// never shows unsorted rows.
   			Collections.sort(mItemList, compare);
			
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Compares routeNo as text, so "100" sorts before "20"; both items need a routeNo.
	 */
	class RouteNoCompare implements Comparator {

		public int compare(Object arg0, Object arg1) {//오름
			ListItem l1 = (ListItem)arg0;
			ListItem l2 = (ListItem)arg1;
			
			return ((String)l1.get("routeNo")).compareTo((String)l2.get("routeNo"));
		}	
	}
}
