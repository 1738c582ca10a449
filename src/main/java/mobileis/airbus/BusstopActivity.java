/*
 * Lists the user's bookmarked bus stops from the local busstop table and, on demand, searches
 * stops by name over HTTP, showing one list or the other in the same ListView. A search starts an
 * AdvancedHttpDownThread whose result reaches downLoadedHandler on the UI thread, where the XML is
 * parsed into ListItem maps in mItemList and drawn by MyListAdapter. Bookmarks come from mCursor
 * through CombiningCursorAdapter. Whichever adapter and click listeners are attached decides which
 * list is live: a search switches to mListClickListener, and clearing the edit box switches back
 * to the bookmark listeners. Both click paths insert a bookmark through mHelper before opening
 * BusstopMoreActivity, and mCursor is reopened after each bookmark change.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusstopActivity extends Activity{
	
	/**
	 * The download in flight; it is replaced on each search, and downLoadedHandler compares it
	 * against each message to tell the current response from older ones.
	 */
	AdvancedHttpDownThread mDownThread;
	Thread mMainThread;
	ProgressDialog mProgressDialog;
	/**
	 * Search results backing mListAdapter. The same list object is changed in place (cleared per
	 * search, filled by the handler), so the adapter's reference to it stays valid.
	 */
	ArrayList<ListItem> mItemList;
	MyListAdapter mListAdapter;
	EditText mBusEdit;				//검색 입력창
	CombiningCursorAdapter mAdapter;
	/**
	 * Current bookmark cursor. The item listeners read rows from it by position, so it must be the
	 * cursor mAdapter shows, which is why every reload swaps both together.
	 */
	Cursor mCursor;
	OnListViewLongClickListener mLongClickListener;
	OnBookmarkClickListener mBookmarkClickListener;
	OnListClickListener mListClickListener;
	DBHelper mHelper;
	ListView mListView;
	Timer timer;
	TabView tabView;
	
	
	/**
	 * A station as a raw map from XML child tag name to text. Being a Hashtable it is
	 * Serializable, which lets it be passed as an Intent extra.
	 */
	class ListItem extends Hashtable {
		
	}// 하나의 정류장의 정보를 Hashtable로 표시
	
	class MyListAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;
		public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList) {
		    this.mainContext = context;
		    this.inflater = (LayoutInflater) context.getSystemService(
		               Context.LAYOUT_INFLATER_SERVICE );
		    this.sourceList = aSourceList;
		    this.layout = aLayout;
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
		 * A recycled row reuses its ViewHolder, and every field is rewritten. An item with no
		 * stationName or stationNo shows that field empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		     if ( convertView == null ){
		         convertView = inflater.inflate(layout, parent, false );
		         ViewHolder holder = new ViewHolder();
		         holder.stationName = (TextView)convertView.findViewById(R.id.stationName);
		         holder.stationNo = (TextView)convertView.findViewById(R.id.stationNo);
		         holder.addDate = (TextView)convertView.findViewById(R.id.addDate);
		         convertView.setTag(holder);
					
		    	ListItem item = sourceList.get(position);
		    	if(item.get("stationName")!=null) holder.stationName.setText((String)item.get("stationName")); else holder.stationName.setText("");
		    	if(item.get("stationNo")!=null) holder.stationNo.setText((String)item.get("stationNo")); else holder.stationNo.setText("");
		    	holder.addDate.setText("");
		   	 
			} else {
			     ViewHolder holder = (ViewHolder)convertView.getTag();
			     ListItem item = sourceList.get(position);
			     if(item.get("stationName")!=null) holder.stationName.setText((String)item.get("stationName")); else holder.stationName.setText("");
			    	if(item.get("stationNo")!=null) holder.stationNo.setText((String)item.get("stationNo")); else holder.stationNo.setText("");
			    	holder.addDate.setText("");
			}
			
		    return convertView;
		}
		public class ViewHolder {
		     public TextView stationName;
		     public TextView stationNo;
		     public TextView addDate;
		   }
	}// BaseAdapter를 이용해 정류장 정보를 List로 표시함
	class StationNameCompare implements Comparator {

        /**
         * Orders by stationName with String.compareTo, which compares UTF-16 code units rather
         * than using locale collation. Both items need a stationName value, since a null one fails
         * the comparison.
         */
        public int compare(Object o1, Object o2) {

        	ListItem l1 = (ListItem)o1;
            ListItem l2 = (ListItem)o2;
        	
            return ((String)l1.get("stationName")).compareTo((String)l2.get("stationName"));
        }

	}// 검색 결과 리스트를 정류장 이름순으로 정렬하기 위한 comparator 
	

	Handler downLoadedHandler = new Handler() {
		// Runs on the UI thread and handles only a message whose obj is the current mDownThread. A
		// what of 0 parses mDownThread.result, -2 shows the network error toast, and any other
		// code only closes the progress dialog.
		public void handleMessage(Message msg){
			// 이전 검색의 응답은 버림
			if(msg.obj!=mDownThread) return;
			
			if(msg.what==0){//정류장 검색이 완료된 경우
				// The raw body goes through BusType.spCharRid0 before parsing, and each text value
				// goes through spCharRid1 before being stored.
				String result = BusType.spCharRid0(mDownThread.result);
				try{
					
					 //XML 파서를 정의함
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// With expansion off, an entity reference stays as its own node instead of
					// being replaced by its text.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();

					 //XML DOM 객체 생성
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					Document doc = db.parse(istream);

					Element msgelem = doc.getDocumentElement();
					
					// Each station element becomes one ListItem. getElementsByTagName searches the
					// whole tree, so station tags at any depth count.
					NodeList _itemlist2 = msgelem.getElementsByTagName("station");
					for (int i = 0; i < _itemlist2.getLength(); i++)
					{
						Node _itemnode2 = _itemlist2.item(i);
						ListItem station = new ListItem();
						if (_itemnode2.getNodeType() == Node.ELEMENT_NODE)
						{
							NodeList _child = _itemnode2.getChildNodes();
							for (int j = 0; j < _child.getLength(); j++)
							{
								Node _ele = _child.item(j);
								if (_ele.getNodeType() == Node.ELEMENT_NODE)
								{
									String _name = _ele.getNodeName();
									// Only element children with a first child become entries,
									// keyed by tag name. An empty element such as an empty
									// stationNo leaves its key absent, which MyListAdapter shows
									// as blank. A repeated tag overwrites the earlier value.
									if (_ele.getFirstChild() != null)
									{
										String _content = _ele.getFirstChild().getNodeValue();
										station.put(_name, BusType.spCharRid1(_content));
									}	
								}
							}
						}
						mItemList.add(station);
					}
					StationNameCompare compare=new StationNameCompare(); 
					// Sorting runs once after all stations are appended, so results appear
					// alphabetically rather than in response order. If parsing or sorting throws,
					// the catch skips notifyDataSetChanged, though stations already added stay in
					// mItemList.
					Collections.sort(mItemList, compare);
					//UI변경을 위해 list adapter에 변경을 알림
					mListAdapter.notifyDataSetChanged();
					
				}
				catch(Exception e){
					// 파싱 오류는 무시함
				}
			}
			else if(msg.what==-2){
				//네트워크 오류인 경우 - 오류 메시지를 UI에 표시
				String networkErr = getResources().getString(R.string.network_error);
    			Toast.makeText(BusstopActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			//상태창 종료
			try{
				// dismissDialog throws IllegalArgumentException when dialog 0 is not showing, and
				// that exception is swallowed. removeDialog makes the next showDialog(0) build a
				// fresh dialog through onCreateDialog.
				dismissDialog(0);
				removeDialog(0);
			}
			catch(IllegalArgumentException e){}
			return;
		}
	};
	
	
	
	class OnListViewScrollListener implements AbsListView.OnScrollListener{
		public void onScroll(AbsListView view,
       	        final int firstVisibleItem,
       	        final int visibleItemCount,
       	        final int totalItemCount) {
       	}// 스크롤시 동작되는 메소드

       	//AbsListView의 상태가 변할 때 실행되어짐
       	public void onScrollStateChanged(AbsListView s, int status) {
       		// Any change of scroll state hides the soft keyboard.
       		InputMethodManager imm = (InputMethodManager)BusstopActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(BusstopActivity.this.getCurrentFocus().getWindowToken(),0);
       	}
	   
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
      // Every dialog id gets this same progress dialog. It is cancelable, and cancelling it does
      // not stop the download, whose result still fills the list when it arrives.
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setMessage("Please wait while loading...");
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.setCancelable(true);
      return mProgressDialog;
    }
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busstop_activity);
		
		tabView = (TabView)findViewById(R.id.tab);
		// Index 3 marks this screen in TabView, and the same value is sent as the "tab" extra to
		// every screen opened from here.
		tabView.setTabIndex(3);	//탭 인덱스를 마지막으로 초기화

		mHelper = new DBHelper(this);
		mListView = (ListView)findViewById(R.id.list);
		
		mListView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves the touch to the ListView, so taps and scrolls still work
				// after the keyboard is hidden.
				InputMethodManager imm = (InputMethodManager)BusstopActivity.this.getSystemService(INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(BusstopActivity.this.getCurrentFocus().getWindowToken(),0);
				return false;
			}
			
		});
		
		mLongClickListener = new OnListViewLongClickListener(); // 리스트 아이템 처리
		mBookmarkClickListener = new OnBookmarkClickListener();
		mListClickListener = new OnListClickListener();
		
		TextWatcher textWatcherInput = new TextWatcher(){
			
			@Override
			public void afterTextChanged(Editable s) {
			  Log.i("afterTextChanged", s.toString());
			 }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			  int after) {
			  Log.i("beforeTextChanged", s.toString());
			 }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Only an emptied box reacts: it reloads bookmarks and swaps the bookmark adapter
				// and listeners back in. Typing text does nothing until the search button is
				// pressed.
				if(s.length()==0){
					TextView searchTitle = (TextView)findViewById(R.id.searchtitle);
					searchTitle.setVisibility(View.VISIBLE);					
					SQLiteDatabase db=mHelper.getReadableDatabase();
					// stopManagingCursor comes before close so the activity no longer tracks the
					// closed cursor. The new cursor is then registered and handed to mAdapter,
					// keeping mCursor and the adapter on the same rows.
					stopManagingCursor(mCursor);
					mCursor.close();
					mCursor=db.rawQuery("SELECT * FROM busstop order by addDate desc ",null);
					
					
					startManagingCursor(mCursor); // 커서 사용의 유효범위 설정
					mAdapter.changeCursor(mCursor);
					mAdapter.getCursor().requery();
					mAdapter.notifyDataSetChanged();
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(mBookmarkClickListener);
					mListView.setOnItemLongClickListener(mLongClickListener);
				}
				
			}
			};
		mBusEdit = (EditText)findViewById(R.id.search_et);
		mBusEdit.addTextChangedListener(textWatcherInput);
		mItemList = new ArrayList<ListItem>();
		mListAdapter = new MyListAdapter(this,
			R.layout.busstop_list_item, mItemList);			 // BaseAdapter를 사용한 어댑터
		
		OnListViewScrollListener scrollListener = new OnListViewScrollListener();
        mListView.setOnScrollListener(scrollListener); // 스크롤시 발생되는 스크롤 리스너
        mBusEdit = (EditText)findViewById(R.id.search_et);
        
        // 뒤로가기 버튼을 눌렀을 경우
        ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);	
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// 현 액티비티 종료
                finish();
            }
        });// 뒤로가기 버튼 리스너 정의
        
        // 검색창에서 검색 버튼을 눌렀을 경우
        ImageButton nameSearchBtn = (ImageButton)findViewById(R.id.search_btn);
        nameSearchBtn.setOnClickListener(new View.OnClickListener() {	
        	public void onClick(View v) {
        		
				String str = getResources().getString(R.string.url_getstationbyname);
				String inputStr = mBusEdit.getText().toString();
				// Input shorter than two characters, for example a single "a", gets an alert and
				// sends no request; the OK button only closes the alert.
				if( inputStr.length() < 2 ){
					new AlertDialog.Builder(BusstopActivity.this)
					.setMessage( getString(R.string.limit_error) )
					.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				else{
					showDialog(0);
				
					try {
						// The resource string is used as a format pattern, and its placeholder
						// receives the UTF-8 URL-encoded query.
						String actualUrl = String.format(str,
								URLEncoder.encode(inputStr, "UTF-8"));
						TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// The device ID is handed to the download thread along with the URL and
						// the handler.
						String DeviceId=telManager.getDeviceId();

						// 새로운 쓰레드를 이용해 다운로드 작업을 시작함
						mDownThread = null;
						mDownThread = new AdvancedHttpDownThread(actualUrl,
								downLoadedHandler, DeviceId);
						mMainThread = null;
						// Only the last thread is kept. Starting a new search before the old one
						// finishes leaves the old thread running, and the handler drops its
						// messages.
						mMainThread = new Thread(mDownThread);
						mMainThread.start();

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Clearing after the thread starts is still early enough, because the handler
					// that fills mItemList runs on this same UI thread and cannot run before
					// onClick returns.
					mItemList.clear();
					InputMethodManager imm = (InputMethodManager)BusstopActivity.this.getSystemService(INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(BusstopActivity.this.getCurrentFocus().getWindowToken(),0);						
					TextView searchTitle = (TextView)findViewById(R.id.searchtitle);
					searchTitle.setVisibility(View.GONE);
					// With mListAdapter attached, tap positions index mItemList through
					// mListClickListener, and long click is turned off while results are shown.
					mListView.setAdapter(mListAdapter);// Adapter 세팅
					 // 리스트 아이템 처리
					mListView.setOnItemClickListener(mListClickListener);
					mListView.setOnItemLongClickListener(null);
				}
			}
		});
        // 주변정류장보기 버튼을 눌렀을 경우
        ImageButton nearBtn = (ImageButton)findViewById(R.id.near_btn);	
        nearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// 주변 정류장 지도보기 액티비티(BusstopNearMapActivity)로 이동 
				Intent intent = new Intent(BusstopActivity.this, BusstopNearMapActivity.class);
				intent.putExtra("tab", 3);
    			startActivity(intent);// 주변 정류장 지도보기 액티비티로 이동
            }
        });// 주변정류장보기 버튼 리스너 정의끝
        // 고유번호보기 버튼을 눌렀을 경우
        ImageButton airBusstopBtn = (ImageButton)findViewById(R.id.number_btn);	
        airBusstopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// A database version of "0" sends the user to DatabaseActivity first, with request
            	// code 1 handled in onActivityResult. Any other version opens the map directly.
            	if(mHelper.getDatabaseVersion().equals("0")){
			 		Intent intent = new Intent(BusstopActivity.this, DatabaseActivity.class);
			 		intent.putExtra("date",DBHelper.dbUpdateDate);
				 	startActivityForResult(intent,1);
				 	overridePendingTransition(R.anim.view_down2, R.anim.hold);
					}	
			 	else{
					// 고유번호보기(공항 버스번호) 액티비티(AirBusstopNearMapActivity)로 이동 
					Intent intent = new Intent(BusstopActivity.this, AirBusstopNearMapActivity.class);
					intent.putExtra("tab", 3);
	    			startActivity(intent);// 고유번호보기 액티비티 이동
				}
            }
            });// 고유번호보기 버튼 리스너 정의끝
        
        //즐겨찾기 초기화
        mCursor = mHelper.getReadableDatabase()
                   .rawQuery("SELECT * FROM busstop order by addDate desc ",null);

        // Bookmarks load newest addDate first, the same query every reload uses. Registering the
        // cursor ties it to the activity's lifecycle.
        startManagingCursor(mCursor); // 커서 사용의 유효범위 설정
        mAdapter = new CombiningCursorAdapter(BusstopActivity.this, mCursor);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mBookmarkClickListener);
        mListView.setOnItemLongClickListener(mLongClickListener);
        
	}
	
	class CombiningCursorAdapter extends CursorAdapter 
    { 
       public CombiningCursorAdapter(Context cntx, Cursor cursor) 
       { 
              super(cntx, cursor); 
       } 
 

       @Override 
       public void bindView(View view, Context context, Cursor cursor) 
       { 

            //cursor.getString(index)에는 db row에서 index번째 열의 값이 들어간다.(index는 0부터 시작)
            //정류장 정보들이 하나의 문자열로 저장되어 있기 때문에 정류장 정보를 추가로 파싱함

            String strParsingSource = cursor.getString(3);
            // Column 3 holds a station as comma-separated key=value pairs. For example,
            // "stationName=A, stationNo=12" splits into "stationName=A" and " stationNo=12". The
            // first space found anywhere in a key is removed, and the value keeps everything after
            // the first "=". Each pair must contain "=", since index 1 is read unconditionally.
            String[] keyValuePairs = (BusType.spCharRid(strParsingSource)).split(",");

	        Hashtable htTargetTable = new Hashtable();

	        for(String s : keyValuePairs)
	        {
	        	String[] arrKeyValuePair = s.split("=", 2);
	        	arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");

	        	htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);
	        }

	        TextView stationNameView = (TextView)view.findViewById(R.id.stationName); 
	        stationNameView.setText((String)htTargetTable.get("stationName")); 

	        TextView stationNoView = (TextView)view.findViewById(R.id.stationNo); 
	        stationNoView.setText((String)htTargetTable.get("stationNo")); 
            
            TextView addDateView = (TextView)view.findViewById(R.id.addDate); 
            // Column 4 is shown unchanged as the added date.
            addDateView.setText(cursor.getString(4)); 

       } 
 

       @Override 
       public View newView(Context context, Cursor cursor, ViewGroup parent) 
       { 
              LayoutInflater li = LayoutInflater.from(context);
              View view = li.inflate(R.layout.busstop_list_item, parent, false); 

              return view; 
       } 
    } 
    
	class OnListViewLongClickListener implements AdapterView.OnItemLongClickListener { 
        /**
         * Position of the row that was pressed, kept for the confirm callback, which runs later.
         */
        int mLongClickIdx; 

        @Override 
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) 
        { 

             mLongClickIdx = pos; 

             new AlertDialog.Builder(BusstopActivity.this)
             .setTitle(BusstopActivity.this.getString(R.string.delete_title))
             .setMessage( BusstopActivity.this.getString(R.string.delete_memo) )
             .setNegativeButton(R.string.bookmark_cancel, null)
             .setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
                  // Runs when OK is tapped, possibly long after the press. The row is looked up
                  // again in mCursor at mLongClickIdx and parsed the same way as in bindView.
                  public void onClick(DialogInterface dialog, int which) {

                       // 즐겨찾기 삭제
         
            	       mCursor.moveToPosition(mLongClickIdx);
            	       
            	       //String 파싱
				   	   String strParsingSource = mCursor.getString(3);
				       String[] keyValuePairs =  BusType.spCharRid(strParsingSource).split(",");
				        
				       Hashtable htTargetTable = new Hashtable();
				      
				       for(String s : keyValuePairs){
				         	String[] arrKeyValuePair = s.split("=", 2 );
				         	arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ","");
				         	htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);
				        }	
				       
				        // DeleteBookmarkOnBusstop receives the parsed map, not a row id.
				        mHelper.DeleteBookmarkOnBusstop(htTargetTable);
                                  
                               //커서 초기화
                                SQLiteDatabase db=mHelper.getReadableDatabase();
                                stopManagingCursor(mCursor);
                                mCursor.close();
                                mCursor=db.rawQuery("SELECT * FROM busstop order by addDate desc ",null);
                                startManagingCursor(mCursor); // 커서 사용의 유효범위 설정
                                mAdapter.changeCursor(mCursor);
                                mAdapter.getCursor().requery();
                                mAdapter.notifyDataSetChanged();
                  } 
             }) 
             .show(); 

             return true; 
        } 
   }
	
	class OnBookmarkClickListener implements AdapterView.OnItemClickListener { 

		@Override 
		public void onItemClick(AdapterView lv, View v, int pos, long cnt) {
			
				// The tapped row is read from mCursor by position and parsed from column 3 the
				// same way as in bindView.
				mCursor.moveToPosition(pos);
				String strParsingSource = mCursor.getString(3);
	            String[] keyValuePairs = (BusType.spCharRid(strParsingSource)).split(",");

	 	        Hashtable htTargetTable = new Hashtable();

	 	        for(String s : keyValuePairs)
	 	        {
	 	        	String[] arrKeyValuePair = s.split("=", 2);
	 	        	arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");

	 	        	htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);
	 	        }
	 	       
		 	     String strCheckAnyStation=(String)htTargetTable.get("stationNo");
		 	     // A stationNo equal to "0" makes the tap do nothing.
		 	     if(strCheckAnyStation.equals("0"))
		 	     {}
		 	     else
		 	     {
                   	 // The insert is followed by the same reload used elsewhere, so the list is
                   	 // current when this screen is returned to.
                   	 mHelper.InsertBookmarkOnBusstop(htTargetTable);
                   	 
                   	 //커서 초기화
                    	SQLiteDatabase db=mHelper.getReadableDatabase();
                        stopManagingCursor(mCursor);
                        mCursor.close();
                        mCursor=db.rawQuery("SELECT * FROM busstop order by addDate desc ",null);
                        startManagingCursor(mCursor); // 커서 사용의 유효범위 설정
                        mAdapter.changeCursor(mCursor);
                        mAdapter.getCursor().requery();
                        mAdapter.notifyDataSetChanged();
			             
			             Intent intent = new Intent(BusstopActivity.this, BusstopMoreActivity.class);
			             intent.putExtra("tab", 3);
			             // The Hashtable travels as a Serializable extra under "data".
			             intent.putExtra("data", htTargetTable);
	                     startActivity(intent);
		 	     }	
			}

	} 
	
	class OnListClickListener implements AdapterView.OnItemClickListener {
	
		@Override
		public void onItemClick(AdapterView lv, View v, int pos, long cnt) {
			
	        // pos indexes mItemList directly. This listener is attached only while mListAdapter is
	        // showing, and that adapter's positions are those of mItemList.
	        ListItem item = mItemList.get(pos);
	    	// Results whose stationNo is "0" are ignored. Any other result is bookmarked and
	    	// opened the same way as a bookmark tap.
	    	if(!((String)item.get("stationNo")).equals("0")){
	    			mHelper.InsertBookmarkOnBusstop(item);
	    			Intent intent = new Intent(BusstopActivity.this, BusstopMoreActivity.class);
	    			intent.putExtra("tab", 3);
		        	intent.putExtra("data", item);
		        	startActivity(intent);
	    	}
		}
	
	} // ListView 아이템 클릭 처리

	
	protected void onResume() {
		super.onResume();		
		tabView.setTabIndex(3);
		timer = null;
		// A new Timer is created on each resume. After 500 ms it toggles the soft input with
		// HIDE_NOT_ALWAYS from the timer's own thread.
		timer = new Timer();
		timer.schedule(
			     new TimerTask(){
			      public void run(){
			       //액티비티가 변경될 때 이벤트
			            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);			 
			      }
			     }
			     ,500
			   );
	}
	
	protected void onPause(){
		super.onPause();
		// Cancelling the timer keeps its pending task from firing after the screen is left.
		// Interrupting the download thread asks it to stop, and any message it still sends is
		// filtered by the mDownThread check.
		timer.cancel();
		
		if(mMainThread!=null)mMainThread.interrupt();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(BusstopActivity.this.getCurrentFocus().getWindowToken(),0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent result){
	
		// Request 1 is DatabaseActivity.
		if(requestCode == 1 && resultCode == RESULT_OK){
			// Only request code 1 with RESULT_OK records DBHelper.dbVersion. Any other result
			// leaves the version at "0", so the next number-button tap reopens DatabaseActivity.
			mHelper.UpdateDatabaseVersion(DBHelper.dbVersion);
			tabView.setTabIndex(3);	//탭 인덱스를 마지막으로 초기화
		}
	}// 고유번호보기 클릭 시 
}
