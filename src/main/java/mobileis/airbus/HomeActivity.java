/*
 * Home screen that sends each menu button to its screen and checks the server's version data in
 * the background. The check runs when the stored day-of-year differs from today's, and once after
 * each creation. The handler parses the returned XML into the shared `bus` table and saves today's
 * day number. It shows the new-notice badge when the server's notice sequence differs from the
 * stored one, and compares the program, database and agreement versions with those kept by
 * DBHelper. When the terms or database screen returns OK, onActivityResult writes the matching
 * `bus` value through DBHelper. onPause interrupts a running check so a later onStart can begin a
 * new one.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HomeActivity extends Activity {
	static final boolean DEBUG = true;
	
	TabView tabView; 
	
	
	// 네트워크 쓰레드
	AdvancedHttpDownThread mDownThread = null;
	/**
	 * mDownThread is the runnable whose `result` the handler reads, and mMainDownThread is the
	 * thread running it. A non-null thread makes checkVersion do nothing. Only onStart and onPause
	 * clear it; finishing the download does not.
	 */
	Thread mMainDownThread = null;
	
	DBHelper mHelper;
	
	/**
	 * Filled from the version response and read by the button handlers and onActivityResult. Until
	 * a response has been parsed, every lookup returns null.
	 */
	ListItem bus = new ListItem();
	
	/**
	 * A raw Hashtable, which rejects null keys and values, so only elements with a child node are
	 * stored.
	 */
	class ListItem extends Hashtable{
		
	}	

		ProgressDialog mProgressDialog;

		/**
		 * Set at the end of onCreate and cleared by onStart, so each new instance runs one check
		 * even after today's check has already run.
		 */
		boolean bCreateActivity = false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.home_activity);	
			
			tabView = (TabView)findViewById(R.id.tab);
			tabView.setTabIndex(0);
			
			//db처리
			mHelper = new DBHelper(this);

			// 새글이 표시되는 곳
			noticeNew = (ImageView)findViewById(R.id.notice_new);
			// Stays hidden until the handler compares notice sequences.
			noticeNew.setVisibility(View.INVISIBLE);
			// 북마크
			ImageButton bookmarkBtn = (ImageButton)findViewById(R.id.bookmark_btn);
			bookmarkBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, BookmarkActivity.class);
					startActivity(intent);
				}
			});
			
			
			// 메뉴-공지
			ImageButton noticeBtn = (ImageButton)findViewById(R.id.line_btn);
			noticeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, NoticeActivity.class);
					intent.putExtra("tab", 0);
					// Request code 10 makes onActivityResult store the current notice sequence as
					// seen, whatever the result code.
					startActivityForResult(intent, 10);
				}
			});
			
			
			// 메뉴-공항버스 
			ImageButton airbusBtn = (ImageButton)findViewById(R.id.busstop_btn);
			airbusBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					/////////////////////////
					String version = mHelper.getDatabaseVersion();
					String newVersion = (String)bus.get("databaseVersion");
					if (newVersion != null && version.equals("0")){
						String y = newVersion.substring(0,8);
						Intent intent = new Intent(HomeActivity.this, DatabaseActivity.class);
						intent.putExtra("date", y);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.view_down2,R.anim.hold);					
					}
					else{
						Intent intent = new Intent(HomeActivity.this, AirbusSearchActivity.class);
						intent.putExtra("tab", 0);
						startActivity(intent);						
					}
					/////////////////////////
				}
			});			
			
			// 메뉴-일반버스 
			ImageButton normalbusBtn = (ImageButton)findViewById(R.id.sale_btn);
			normalbusBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, NormalbusSearchActivity.class);
					intent.putExtra("tab", 0);
					startActivity(intent);					
					
				}
			});
			
			// 메뉴-관광상품 
			ImageButton tourBtn = (ImageButton)findViewById(R.id.tour_btn);
			tourBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, AllAirportInfoActivity.class);
					startActivity(intent);	
				}
			});
			
			
			// 메뉴-비행기IN 
			ImageButton infoBtn = (ImageButton)findViewById(R.id.info_btn);
			infoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, AirportInfo.class);
					startActivity(intent);						
				}
			});				
			
			bCreateActivity = true;
			
		}
		
	
		ImageView noticeNew;
		
		
		// 버전 정보 네트워크 처리
		Handler downLoadedHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{ 
				// dismissDialog throws if dialog 0 is not shown. removeDialog drops it so the next
				// showDialog(0) builds it again through onCreateDialog.
				try{				
					dismissDialog(0);					
					removeDialog(0);
				}catch (IllegalArgumentException e) {
					// 표시된 다이얼로그가 없는 경우
				}
				
				// 버전 정보 수신
				if (msg.what == 0){
					// The download thread sets this field before it sends message 0.
					String result = mDownThread.result;				
					try{
						// 응답 XML 파싱
						DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
						// DTD 선언을 허용하지 않아 외부 엔티티를 막는다
						try {
							f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException e) {
							// 지원하지 않는 파서
						}
						DocumentBuilder b = f.newDocumentBuilder();
						InputStream istream = new  ByteArrayInputStream( result.getBytes("utf-8") );
						Document doc = b.parse(istream);
						Element rootNode = doc.getDocumentElement();
						
						// 각 아이템 정보는 result
						NodeList itemList = rootNode.getElementsByTagName("result");
												
						// 해시테이블에 담는다
						for(int i=0;i<itemList.getLength();i++)
						{
							Node _parent = itemList.item(i);
							if(_parent.getNodeType() != Node.ELEMENT_NODE) continue;	// 엘리먼트 타입이 아니면 패스.							
							
							NodeList _child = _parent.getChildNodes();
							for(int j=0;j<_child.getLength();j++)
							{
								Node _ele = _child.item(j);
								if(_ele.getNodeType() != Node.ELEMENT_NODE) continue;	// 엘리먼트 타입이 아니면 패스.
								String _name = _ele.getNodeName();
								if (_ele.getFirstChild()!=null){
									String _content = _ele.getFirstChild().getNodeValue();
									bus.put( _name, _content);								
								}
							}										
						
						}	
						
						// Saving today's day-of-year makes onStart skip the network check for the
						// rest of the day. It is written before the checks below, so the day
						// counts even if a later step throws.
						Calendar c = Calendar.getInstance(Locale.KOREA);
						int day = c.get(Calendar.DAY_OF_YEAR);
						SharedPreferences mySharedPreferences = getSharedPreferences("VersionInfo",Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = mySharedPreferences.edit();
						editor.putInt("DAY_OF_YEAR",day);
						editor.commit();
												
						///////////////////////////////
						// 공지사항 새글...		
						int notice = mySharedPreferences.getInt("noticeLastSeq", 0);
						// A missing noticeLastSeq makes parseInt throw, which skips all the
						// version checks below. On a first run the stored value is 0, so any other
						// server sequence shows the badge.
						mNotice = Integer.parseInt((String)bus.get("noticeLastSeq"));
						
						if (notice != mNotice){
							noticeNew.setVisibility(View.VISIBLE);
						}
						else{
							noticeNew.setVisibility(View.INVISIBLE);							
						}
						
						///////////////////////////////////
						// 프로그램 버전 체크
						String version = mHelper.getProgramVersion();
						String programVersion = (String)bus.get("programVersion");						
						// Any difference counts, not only a newer version. The return skips the
						// database and agreement checks while the update prompt is shown.
						if (programVersion != null && !version.equals(programVersion)){
							new AlertDialog.Builder(HomeActivity.this)
							.setTitle(getString(R.string.program_title))
							.setMessage(getString(R.string.program_memo))
							.setPositiveButton(R.string.bookmark_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int w) {
									Intent marketIntent = new Intent(Intent.ACTION_VIEW);
									marketIntent.setData(Uri.parse("market://details?id=mobileis.airbus"));
									startActivity(marketIntent);
									// The home screen closes after the store page opens.
									finish();													
								}
							})
							.show();
							return;
						}
						
						version = mHelper.getDatabaseVersion();
						String newVersion = (String)bus.get("databaseVersion");
						// DBHelper's static fields let other screens see the update state.
						// dbVersion is set even when the server sent none.
						DBHelper.dbVersion = newVersion;
						if (newVersion != null && !version.equals(newVersion)){
							DBHelper.dbUpdate = true;
							DBHelper.dbUpdateDate = newVersion.substring(0,8);
							tabView.setTabIndex(0);			
						}
						
						

						///////////////////////////////////
						// 이용약관																
						version = mHelper.getAgreementVersion();
						newVersion = (String)bus.get("agreementVersion");
						// A differing agreement version opens TermsActivity under request code 0.
						// onActivityResult finishes this activity unless the terms are accepted.
						if (newVersion != null && !version.equals(newVersion)){
							// 이용약관 팝업
							Intent intent = new Intent(HomeActivity.this, TermsActivity.class);
							startActivityForResult(intent, 0);
							overridePendingTransition(R.anim.view_down2,R.anim.hold);					
						}																		
					}
					catch(Exception e){
						// 파싱 실패는 무시
					}
				}
				else if (msg.what == -2){
					String networkErr = getResources().getString(R.string.network_error);
					Toast.makeText(HomeActivity.this, networkErr, Toast.LENGTH_SHORT).show();
					
				}			
				
			}			
		};	

		/**
		 * The server's latest notice sequence from the last parsed response; it is saved as seen
		 * when the notice screen returns.
		 */
		int mNotice = 0;
		
		void checkVersion(){
			// Only starts when no thread is held, so repeated calls while one is set do nothing.
			if (mMainDownThread == null){
				showDialog(0);
				////////////////////////////////////////
				// 다운로드 시작		 
				String strUrl = getResources().getString(R.string.url_getprogramversion);				
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
				String deviceId = telManager.getDeviceId();				
				mDownThread = null;
				// The runnable gets the URL, the handler that receives message 0 or -2, and the
				// device ID. It is run on a new plain Thread.
				mDownThread = new AdvancedHttpDownThread(strUrl, downLoadedHandler, deviceId);
				mMainDownThread = null;
				mMainDownThread = new Thread(mDownThread);
				mMainDownThread.start();
				///////////////////////////////////////
			}
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			
			SharedPreferences mySharedPreferences = getSharedPreferences("VersionInfo",Activity.MODE_PRIVATE);
			int value = mySharedPreferences.getInt("DAY_OF_YEAR", 0);
			// http를 통해 버전 정보를 가져오기 처리
			Calendar c = Calendar.getInstance(Locale.KOREA);
			int day = c.get(Calendar.DAY_OF_YEAR);
			// Days run 1 to 366, so the default 0 always triggers a check on the first run. For
			// example, stored 45 and today 46 interrupts any held thread and starts a new check.
			if (value != day){	
				if (mMainDownThread != null){
					mMainDownThread.interrupt();
					mMainDownThread = null;
				}
				checkVersion();
			}
			else if (bCreateActivity == true){
				checkVersion();
				bCreateActivity = false;
			}
			
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			
			// Resets the tab highlight each time the screen comes back.
			tabView.setTabIndex(0);
		}

		@Override
		protected void onPause() {
			super.onPause();
			// Clearing the field lets the next onStart start a new check.
			if (mMainDownThread != null){
				mMainDownThread.interrupt();
				mMainDownThread = null;
			}	
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 0 is the terms screen. Declining or backing out closes the home screen.
			if (requestCode == 0){
				if (resultCode == RESULT_OK){
					// 약관 동의 시 약관 버전 변경 
					mHelper.UpdateAgreementVersion((String)bus.get("agreementVersion"));					
				}
				else{
					finish();
				}
			}
			else if (requestCode == 1){
				// Storing the server database version replaces "0", so the airbus button then goes
				// straight to the search screen.
				if (resultCode == RESULT_OK){
					// 데이터베이스 버전 업데이트
					mHelper.UpdateDatabaseVersion((String)bus.get("databaseVersion"));						
				}
			}	
			else if (requestCode == 10){
				SharedPreferences mySharedPreferences = getSharedPreferences("VersionInfo",Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putInt("noticeLastSeq", mNotice);
				editor.commit();
				
				noticeNew.setVisibility(View.INVISIBLE);
			}
						
		}
				
		@Override
		protected Dialog onCreateDialog(int id) {
			// Every dialog ID gets the same progress dialog. It is cancelable, and cancelling does
			// not stop the download.
			mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage("Please wait while loading...");
	        mProgressDialog.setIndeterminate(true);
	        mProgressDialog.setCancelable(true);	        
	        return mProgressDialog;
		}
		
		
		
}
