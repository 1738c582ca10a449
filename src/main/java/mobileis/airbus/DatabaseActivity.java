/*
 * Downloads five XML data sets one after another from URLs kept in string resources, then parses
 * each set and stores its records through DBHelper, showing progress and ending with a result for
 * the calling screen. Tapping agree starts the chain: downLoadedHandler receives each finished
 * download on the UI thread, stores it in mResult and starts the next download. After the fifth,
 * UpdateThread parses one set per run and reports to mHandler, which advances mUpdateIdx and
 * starts a new thread for the next set. mResult, mURL and mTags are parallel arrays indexed by the
 * two counters.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseActivity extends Activity {
	ImageButton agreeBtn, disagreeBtn;
    TextView downloadText;
    ProgressBar mProgBar;
	ProgressDialog mProgressDialog;
    HttpDownThread2 mDownThread;
    UpdateThread mThread;
    DBHelper mHelper;
    
    /**
     * mDownloadIdx counts finished downloads and mUpdateIdx counts parsed sets. Both index the
     * three arrays below and stop at 5.
     */
    int mDownloadIdx = 0;
    int mUpdateIdx = 0;	
    
    /**
     * Slot k is overwritten with the response body fetched from mURL[k], and is later split on the
     * element name mTags[k].
     */
    String[] mResult = {"result1", "result2","result3", "result4", "result5"};
    Integer[] mURL = {R.string.url_getairportbusstation, R.string.url_getrelation, R.string.url_getroute, R.string.url_getdipatchtime, R.string.url_getbustime};
    /**
     * Indexes 3 and 4 share the tag "timetable". The switch in UpdateThread still sends them to
     * different insert methods, because it picks by index.
     */
    String[] mTags = {"station", "relation",  "route", "timetable", "timetable"}; 
    
    @Override public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_activity);

        // Intent (윈도우간의 데이터를 주고 받는 객체)로부터 데이터를 추출한다
        Intent i = getIntent();
        // The extra is read as yyyyMMdd. If it is absent, date is null and the substring calls
        // below throw.
        String date = i.getStringExtra("date");
        
        // date 태그에 해당하는 데이터를 text 로 화면에 출력한다       
        TextView date_tv = (TextView) findViewById(R.id.term);
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
    	date_tv.setText(year+"년 "+month+"월 "+day+"일자 "+getString(R.string.database_update));
        
        // 데이터베이스 
        mHelper = new DBHelper(this);
		mProgBar = (ProgressBar)findViewById(R.id.progress);
        mProgBar.setVisibility(ProgressBar.INVISIBLE);
        downloadText= (TextView)findViewById(R.id.download);
        downloadText.setVisibility(View.INVISIBLE);
        
        // agreeBtn을 눌렀을때 처리 
        agreeBtn = (ImageButton)findViewById(R.id.agree);
        agreeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { 
				
				// The tables are cleared before the first download starts, so UpdateThread's
				// inserts go into emptied tables.
				mHelper.deleteAirbusTable();
				// Both buttons are disabled and hidden so the chain cannot be started twice.
				// Together with the empty onBackPressed, the screen can then close only through
				// the handlers.
				agreeBtn.setClickable(false);
				disagreeBtn.setClickable(false);
				mProgBar.setVisibility(ProgressBar.VISIBLE);
				downloadText.setVisibility(View.VISIBLE);
				downloadText.setText("다운로드 중...");
				disagreeBtn.setVisibility(View.INVISIBLE);
				agreeBtn.setVisibility(View.INVISIBLE);
				TextView term = (TextView)findViewById(R.id.term);
				term.setText(getString(R.string.download_message));
				// mDownloadIdx is still 0 here, so the chain begins with the first URL.
				startDownload(mDownloadIdx);
			}        	
        });

        // disagreeBtn을 눌렀을때 처리 
        disagreeBtn = (ImageButton)findViewById(R.id.disagree);
        disagreeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    finish();
				overridePendingTransition(R.anim.hold, R.anim.view_up2); 		      		
			}        	
        });
    }
      
    /*
     * Download Thread
     * DB 서버로부터 데이터를 받아온다
     * */
    void startDownload(int index){
 	   // Resolves the resource ID for this index into a URL. The thread reports back through
 	   // downLoadedHandler, whose completion branch calls this method again with the next index.
 	   String strUrl = getResources().getString(mURL[index]);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId  = manager.getDeviceId();
 	   mDownThread = new HttpDownThread2(strUrl, downLoadedHandler, deviceId);
	   mDownThread.start();        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	    // Builds an indeterminate, cancelable progress dialog for any id.
	    mProgressDialog = new ProgressDialog(this);
	    mProgressDialog.setMessage("Please wait while loading...");
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.setCancelable(true);
	    return mProgressDialog;   	
    }

    /**
     * Left empty so the back key cannot interrupt a download or update in progress.
     */
    @Override
    public void onBackPressed() {
    }
        
    /**
     * Created in a field initializer on the UI thread, so it runs there. what 0 sets the bar's
     * maximum, 1 sets progress, 2 means one download finished, and 3 means a network error.
     */
    Handler downLoadedHandler = new Handler() {
	     public void handleMessage(Message msg) {
	    	 if(msg.what == 0){
	    		 mProgBar.setMax(msg.arg1);
	    	 }else if(msg.what == 1){
	    		 mProgBar.setProgress(msg.arg1);
	    	 }else if (msg.what == 2) {
	    		 // Only one download thread exists at a time, so mDownThread is the thread that
	    		 // sent this message.
	    		 mResult[mDownloadIdx] = mDownThread.result; 
   		         mDownloadIdx++;
   		         // When index 4 finishes, the counter becomes 5 and parsing starts at mUpdateIdx
   		         // 0.
   		         if(5 == mDownloadIdx){
   		             mThread = new UpdateThread();
   		             mThread.start();
   		             downloadText.setText("업데이트 중...");
   		             TextView term = (TextView)findViewById(R.id.term);
   		             term.setText(getString(R.string.update_message));  
   		         }else{
   		             startDownload(mDownloadIdx);			        	  
   		         }
	          } else if (msg.what == 3) {
	              String networkErr = getResources().getString(R.string.network_error);
	              Toast.makeText(DatabaseActivity.this, networkErr, Toast.LENGTH_SHORT).show();
	              // No setResult is called on this path, so the caller receives the activity's
	              // default canceled result.
	              finish();
	              overridePendingTransition(R.anim.hold, R.anim.view_up2); 		      		
	          }
	     }
    };
    
    /**
     * Maps each child element name to its text for one record.
     */
    class ListItem extends Hashtable{};
    
    /*
     * Parsing Thread
     * XML 데이터를 Parsing하고 DB에 업데이트 하는 Thread
     * */
    class UpdateThread extends Thread {
        /**
         * Each instance handles only mResult[mUpdateIdx]. mHandler then starts a fresh instance
         * for the next index, so the sets are parsed strictly in order.
         */
        public void run() {
	    	   String result = mResult[mUpdateIdx];
	    	   try{
	    	      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	      DocumentBuilder builder = factory.newDocumentBuilder();	    	      
	    	      InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
	    	      Document doc = builder.parse(istream);
	    	      Element root = doc.getDocumentElement();
	    	      
	    	      // Collects every descendant element with this tag, in document order, at any
	    	      // depth.
	    	      NodeList items = root.getElementsByTagName(mTags[mUpdateIdx]);
	    	      // Sends the record count first so the progress bar's maximum is set before any
	    	      // progress updates arrive.
	    	      Message msg = Message.obtain(mHandler, 0, items.getLength(), 0);
	    	      mHandler.sendMessage(msg);
	    	      
	    	      SQLiteDatabase db = mHelper.getWritableDatabase();
	    	      
		    	  for (int i=0; i< items.getLength(); i++){
		    		  Node item = items.item(i);	    	          			  
		    		  ListItem bus = new ListItem();
		    		  if (item.getNodeType() == Node.ELEMENT_NODE) {
		    		      NodeList _child = item.getChildNodes();
		    		      for (int j=0; j< _child.getLength(); j++){
		    		    	  Node _ele = _child.item(j);
		    		    	  if (_ele.getNodeType() == Node.ELEMENT_NODE) {
		    		    		 String _name = _ele.getNodeName();
		    		    		 // Empty elements are skipped, so their key is absent from bus.
		    		    		 // Only the first child node is read, so for <n>A<b/>C</n> the
		    		    		 // stored value is "A".
		    		    		 if(_ele.getFirstChild() != null){
		    		    		    String _content = _ele.getFirstChild().getNodeValue();
		    		    		    bus.put(_name, _content);
		    		    		 }
		    		    	  }		    		    			    			    		    	      
		    		      }
            		  }
		    		  
	    	          // i is zero-based, so for 10 records the last progress reported is 9.
	    	          msg = Message.obtain(mHandler, 1, i, 0);
	    	          mHandler.sendMessage(msg);	    
	    	          
   		        	  // The index order matches mURL: station, relation, route, dispatch time,
   		        	  // station time.
   		        	  switch(mUpdateIdx){
		        	  case 0: 
		        		  mHelper.addAirbusStationTable(db, bus);
		        		  break;
		        	  case 1: 
		        		  mHelper.addAirbusRelationTable(db, bus);
		        		  break;   
		        	  case 2: 
		        		  mHelper.addAirbusRouteTable(db, bus);
		        		  break;   
		        	  case 3: 
		        		  mHelper.addAirbusDispatchTimeTable(db, bus);
		        		  break;   
		        	  case 4: 
		        		  mHelper.addAirbusStationTimeTable(db, bus);
		        		  break;   
		        	  };
		    	  }	    	 		
		    	  // The connection is closed after each set, and the next thread opens it again.
		    	  db.close();
		    	  
		    	  msg = Message.obtain(mHandler, 2, 0, 0);
		    	  mHandler.sendMessage(msg);
		    		    	    
	    	    }catch(Exception e)
	    	    {
	    	    	// Any exception, from encoding, parsing or the database, becomes what 3, which
	    	    	// shows the error dialog and finishes with RESULT_CANCELED.
	    	    	Message msgError = Message.obtain(mHandler, 3, 0, 0);
	    	    	mHandler.sendMessage(msgError);
	    	    }	
	    }
    }
    
    /*
     * 안드로이드 UI핸틀러    
     * */
    Handler mHandler = new Handler() {
        // Receives UpdateThread's messages on the UI thread, using the same what codes 0 to 2 as
        // the download handler, plus 3 for failure.
        public void handleMessage(Message msg) {
   	     if(msg.what == 0){
   	    	 mProgBar.setMax(msg.arg1);
   	     }   
   	     else if(msg.what == 1){
   	    	 mProgBar.setProgress(msg.arg1);
   	     }   	     
   	     else if(msg.what == 2){
	    		 // Incremented here on the UI thread before the next thread starts, so the new
	    		 // thread reads the next index.
	    		 mUpdateIdx++;
	    		 if(5 == mUpdateIdx){
	    			 // The static flag is cleared only after all five sets have been stored.
	    			 DBHelper.dbUpdate = false;	    			 
		         	 // 안드로이드에서 사용하는 알림 창 생성
		        	 new AlertDialog.Builder(DatabaseActivity.this)
		        	 .setTitle(getString(R.string.database_title))
		        	 .setMessage(getString(R.string.database_memo))
		        	 .setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
		        		 public void onClick(DialogInterface dialog, int whichButton) {
		        		// Intent 를 이용하여 Main 창에 결과를 넘겨준다.
		        		// OK 버튼을 눌러 창이 끝날경우 창간의 전환 애니메이션을 수행한다. 애니메이션 정의는 res/anim 폴더안에 있다.
			        	Intent intent = new Intent();  
				        // Returns an empty intent; the caller needs only the result code.
				        setResult(RESULT_OK, intent);  
				        finish(); 
			        	overridePendingTransition(R.anim.hold, R.anim.view_up2); 
		        	}
		        	}).show();		        	 		    					    			 		
	    		 }else{
	    		      mThread = new UpdateThread();
	    		      mThread.start();
	    		 }
	    	 }		
	    	 else if(msg.what == 3){
	         	 // 안드로이드에서 사용하는 알림 창 생성
	        	 new AlertDialog.Builder(DatabaseActivity.this)
	        	 .setTitle(getString(R.string.database_title_error))
	        	 .setMessage(getString(R.string.database_memo_error))
	        	 .setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
	        		 public void onClick(DialogInterface dialog, int whichButton) {
	        		// Intent 를 이용하여 Main 창에 결과를 넘겨준다.
	        		// OK 버튼을 눌러 창이 끝날경우 창간의 전환 애니메이션을 수행한다. 애니메이션 정의는 res/anim 폴더안에 있다.
		        	Intent intent = new Intent();  
			        // Any failed set ends the screen with RESULT_CANCELED. Sets stored before the
			        // failure stay in the tables.
			        setResult(RESULT_CANCELED, intent);  
			        finish(); 
		        	overridePendingTransition(R.anim.hold, R.anim.view_up2); 
	        	}
	        	}).show();
	     }         	 
    }};
}
