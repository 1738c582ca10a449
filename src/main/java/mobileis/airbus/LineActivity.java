/*
 * Searches bus routes by the number typed in and lists saved route bookmarks, switching one
 * ListView between two adapters. With an empty search field the list shows bookmark rows from the
 * line table through CombiningCursorAdapter. Pressing search starts an AdvancedHttpDownThread
 * whose XML reply comes back through downLoadedHandler, is parsed into ListItem maps in mBusList,
 * sorted and shown through MyListAdapter. Bookmark rows keep a route's fields as text in column 3,
 * which the listeners and the cursor adapter each parse back into a Hashtable. Choosing either a
 * result or a bookmark saves it as a bookmark and opens LineMoreActivity with the route's fields.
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

public class LineActivity extends Activity {
	/**
	 * Cursor over every row of the line table, newest addDate first; after each bookmark change it
	 * is unmanaged, closed and replaced by a fresh query.
	 */
	Cursor mCursor;
	DBHelper mHelper;

	CombiningCursorAdapter mAdapter;
	OnBookmarkClickListener mBookmarkListener;
	TabView tabView;

	EditText mBusNoEdit;

	/**
	 * The same list instance is filled by the handler, cleared by the search button, indexed by
	 * OnListClickListener and wrapped by mListAdapter, so notifyDataSetChanged is enough to show
	 * changes.
	 */
	ArrayList<ListItem> mBusList;
	MyListAdapter mListAdapter;
	OnListViewLongClickListener mLongClickListener;
	/**
	 * Runnable of the latest search; the handler compares each message's obj with it by identity,
	 * so only this search's reply is used.
	 */
	AdvancedHttpDownThread mDownThread;
	Thread mMainDownThread = null;
	ProgressDialog mProgressDialog;
	Timer timer;
	ListView mListView;

	/**
	 * Created on the activity's thread, so replies are handled on the UI thread after the search
	 * click has returned.
	 */
	Handler downLoadedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String result;

			// 이전 검색의 응답은 버림
			if (msg.obj != mDownThread)
				return;

			// what 0 carries a reply in mDownThread.result, -2 shows a network error, and any
			// other code only closes the progress dialog.
			if (msg.what == 0) {

				result = mDownThread.result;

				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream istream = new ByteArrayInputStream(
							result.getBytes("utf-8"));
					Document doc = builder.parse(istream);

					Element _root = doc.getDocumentElement();
					// getElementsByTagName matches route elements at any depth below the root.
					NodeList _listNodes = _root.getElementsByTagName("route");
					for (int i = 0; i < _listNodes.getLength(); i++) {
						Node _listEle = _listNodes.item(i);
						ListItem bus = new ListItem();
						boolean bBusType0 = false;
						if (_listEle.getNodeType() == Node.ELEMENT_NODE) {

							NodeList _child = _listEle.getChildNodes();
							// Each child element with content becomes one entry, e.g. a routeNo
							// element with text 720 gives routeNo -> "720"; empty elements are
							// skipped and only the first child node's value is taken.
							for (int j = 0; j < _child.getLength(); j++) {
								Node _ele = _child.item(j);
								if (_ele.getNodeType() == Node.ELEMENT_NODE) {
									String _name = _ele.getNodeName();
									if (_ele.getFirstChild() != null) {
										String _content = _ele.getFirstChild()
												.getNodeValue();

										// A routeType of "0" flags the route so it is left out of
										// the list at the add step below.
										if (_name.equals("routeType")
												&& _content.equals("0")) {
											bBusType0 = true;
										}
										bus.put(_name, _content);
									}
								}
							}
						}

						// 광역 버스에 대해 역-버스 정보에서 걸러내기 위한 소스
						String sRouteType = (String) bus.get("routeType");
						String sRouteId = (String) bus.get("routeId");

						if (sRouteType != null && sRouteType.equals("6") && (sRouteId != null)) {
							if(sRouteId.substring(0, 1).equals("3")) {
								// 광역버스일 경우 x, y형을 다 포함.
							}
						}

						if (!bBusType0) {
							mBusList.add(bus);
						}
					}

					// 정렬
					RouteNoCompare compare = new RouteNoCompare();
					// routeNo values are compared as strings, so "100" sorts before "20".
					Collections.sort(mBusList, compare);

					mListAdapter.notifyDataSetChanged();

				} catch (Exception e) {
				}
			} else if (msg.what == -2) {
				String networkErr = getResources().getString(
						R.string.network_error);
				Toast.makeText(LineActivity.this, networkErr, Toast.LENGTH_SHORT)
						.show();
			}
			// dismissDialog throws IllegalArgumentException when dialog 0 was never shown, which
			// is ignored; removeDialog makes the next showDialog build a new one in
			// onCreateDialog.
			try {
				dismissDialog(0);
				removeDialog(0);
			} catch (IllegalArgumentException e) {
			}
		}
	};

	/**
	 * Any change in scroll state hides the soft keyboard; scroll positions are ignored.
	 */
	class OnListViewScrollListener implements AbsListView.OnScrollListener {
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		}

		public void onScroll(final AbsListView view,
				final int firstVisibleItemIndex,
				final int visibleItemCount, final int totalItemCount) {

		}

	}
	/**
	 * Attached only in search mode, so position indexes mBusList directly.
	 */
	class OnListClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			// 북마크에 추가
			ListItem item = mBusList.get(position);
			// A chosen search result is saved as a bookmark before its detail screen opens.
			mHelper.InsertBookmarkOnLine(item);

			Intent intent = new Intent(LineActivity.this, LineMoreActivity.class);
			intent.putExtra("tab", 3);
			intent.putExtra("data", item);
			startActivity(intent);
		}
	}

	/**
	 * Attached in bookmark mode, where position indexes mCursor.
	 */
	class OnBookmarkClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			mCursor.moveToPosition(position);

			// Column 3 is run through BusType.spCharRid, split on commas, then each piece on its
			// first "=" only, so a value may itself hold "="; replaceFirst drops the first space
			// in the key, e.g. " routeNo=720" gives key routeNo.
			String[] keyValuePairs = BusType.spCharRid(mCursor.getString(3))
					.split(",");
			Hashtable htTargetTable = new Hashtable();

			for (String s : keyValuePairs) {
				String arrKeyValuePair[] = s.split("=", 2);
				arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
				htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);
			}
			// The cursor is then queried again so the list shows whatever this insert changed in
			// the line table.
			mHelper.InsertBookmarkOnLine(htTargetTable);

			SQLiteDatabase db = mHelper.getReadableDatabase();

			// Unmanaging before close keeps the activity from touching the closed cursor later;
			// the new cursor is managed in its place.
			stopManagingCursor(mCursor);
			mCursor.close();
			mCursor = db.rawQuery("SELECT * FROM line order by addDate desc ", null);
			startManagingCursor(mCursor);

			mAdapter.changeCursor(mCursor);
			mAdapter.getCursor().requery();
			mAdapter.notifyDataSetChanged();

			Intent intent = new Intent(LineActivity.this, LineMoreActivity.class);
			intent.putExtra("tab", 3);
			intent.putExtra("data", htTargetTable);
			startActivity(intent);
		}
	}

	/**
	 * Long press on a bookmark asks for confirmation and deletes that bookmark.
	 */
	class OnListViewLongClickListener implements AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			// Kept in a field because the confirm callback runs after this method has returned.
			mLongClickIdx = position;

			new AlertDialog.Builder(LineActivity.this)
					.setTitle(LineActivity.this.getString(R.string.delete_title))
					.setMessage(LineActivity.this.getString(R.string.delete_memo))
					.setNegativeButton(R.string.bookmark_cancel, null)
					.setPositiveButton(R.string.bookmark_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mCursor.moveToPosition(mLongClickIdx);
									String[] keyValuePairs = BusType.spCharRid(mCursor.getString(3)).split(",");
									
									Hashtable htTargetTable = new Hashtable();

									for (String s : keyValuePairs) {
										String arrKeyValuePair[] = s.split("=", 2);
										arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
										htTargetTable.put(arrKeyValuePair[0],arrKeyValuePair[1]);
									}

									mHelper.DeleteBookmarkOnLine(htTargetTable);

									SQLiteDatabase db = mHelper.getReadableDatabase();

									stopManagingCursor(mCursor);
									mCursor.close();
									mCursor = db.rawQuery("SELECT * FROM line order by addDate desc ", null);
									startManagingCursor(mCursor);

									mAdapter.changeCursor(mCursor);
									mAdapter.getCursor().requery();
									mAdapter.notifyDataSetChanged();
								}
							}).show();

			return true;
		}
		/**
		 * Bookmark row position saved at the last long press, read by the confirm button.
		 */
		int mLongClickIdx;
	}

	/**
	 * Returns a new indeterminate progress dialog for any id; only id 0 is shown. Cancelling just
	 * hides it; the download keeps running and its reply is still handled.
	 */
	protected Dialog onCreateDialog(int id) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait while loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		return mProgressDialog;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_activity);

		tabView = (TabView) findViewById(R.id.tab);
		// Highlights tab 3; onResume sets it again.
		tabView.setTabIndex(3);

		// 북마크
		mHelper = new DBHelper(this);

		mBusList = new ArrayList<ListItem>();
		
		mListView = (ListView) findViewById(R.id.list);
		mListAdapter = new MyListAdapter(LineActivity.this, R.layout.line_list_item, mBusList);
		mListView.setAdapter(mListAdapter);
		mLongClickListener = new OnListViewLongClickListener();
		// Both listeners are built once and reattached each time the list goes back to bookmark
		// mode.
		mBookmarkListener = new OnBookmarkClickListener();
						
		// Hides the keyboard on any touch; returning false lets the list still handle the touch.
		mListView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

				return false;
			}
		});
		
		OnListViewScrollListener scrollListener = new OnListViewScrollListener();
		mListView.setOnScrollListener(scrollListener);
		
		TextWatcher textWatcherInput = new TextWatcher() {
			public void afterTextChanged(Editable txtEdit) {
				android.util.Log.i("afterTextChanged", txtEdit.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				android.util.Log.i("beforeTextChanged", s.toString());
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the search text returns to bookmark mode: shows the title, requeries,
				// and puts back the cursor adapter and bookmark listeners. Non-empty text changes
				// nothing until search is pressed.
				if(s.length()==0) {
					((TextView) findViewById(R.id.searchtitle)).setVisibility(View.VISIBLE);
					SQLiteDatabase db = mHelper.getReadableDatabase();

					stopManagingCursor(mCursor);
					mCursor.close();
					mCursor = db
							.rawQuery(
									"SELECT * FROM line order by addDate desc", null);
					startManagingCursor(mCursor);

					mAdapter.changeCursor(mCursor);
					mAdapter.getCursor().requery();
					mAdapter.notifyDataSetChanged();
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(mBookmarkListener);
					mListView.setOnItemLongClickListener(mLongClickListener);
				}
			}

		};
		mBusNoEdit = (EditText) findViewById(R.id.search_et);
		mBusNoEdit.addTextChangedListener(textWatcherInput);


		ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		ImageButton searchBtn = (ImageButton) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Format string resource; its placeholder is filled with the typed number by
				// String.format below.
				String str = getResources().getString(R.string.url_getbusroutelist);
				String inputStr = mBusNoEdit.getText().toString();
				// An empty query only shows a message whose OK button does nothing.
				if (inputStr.length() < 1) {
					new AlertDialog.Builder(LineActivity.this)
							.setMessage(
									LineActivity.this
											.getString(R.string.limit_error2))
							.setPositiveButton(R.string.bookmark_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();
				} else {
					showDialog(0);
					str = String.format(str, inputStr);
					mDownThread = null;

					TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				    String deviceId = telManager.getDeviceId();

					mDownThread = new AdvancedHttpDownThread(  str, downLoadedHandler, deviceId );

					// A new thread per search; an earlier one may still run, but its reply fails
					// the identity check in the handler.
					mMainDownThread = new Thread(mDownThread);
					mMainDownThread.start();

					// Clearing after start is fine because the reply can only be handled on this
					// thread after this click returns.
					mBusList.clear();

					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					((TextView) findViewById(R.id.searchtitle))
							.setVisibility(View.GONE);
					// Switches to search mode; long press is turned off because results are not
					// yet bookmarks.
					mListView.setAdapter(mListAdapter);
					mListView.setOnItemClickListener(new OnListClickListener());
					mListView.setOnItemLongClickListener(null);
				}
			}
		});

		ImageButton cancelBtn = (ImageButton) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Setting empty text fires onTextChanged with length 0, which restores bookmark
				// mode.
				mBusNoEdit.setText("");
			}

		});

		// The activity starts in bookmark mode.
		SQLiteDatabase db = mHelper.getReadableDatabase();

		mCursor = db.rawQuery("SELECT * FROM line order by addDate desc", null);
		startManagingCursor(mCursor);
		mAdapter = new CombiningCursorAdapter(this, mCursor);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mBookmarkListener);
		mListView.setOnItemLongClickListener(mLongClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		tabView.setTabIndex(3);

		// A new timer each resume hides the keyboard 500 ms later; onPause cancels it.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) 
						getSystemService(INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	@Override 
	protected void onPause() {
		super.onPause();

		// Interrupts the most recent download thread when the screen is left.
		if(mMainDownThread != null)
			mMainDownThread.interrupt();

		timer.cancel();

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Maps each XML tag name of a route to its text.
	 */
	class ListItem extends Hashtable {
	}

	/**
	 * Orders ListItems by their routeNo string; used only to sort mBusList.
	 */
	class RouteNoCompare implements Comparator<Object> {
		public int compare(Object r1, Object r2) {
			ListItem l1 = (ListItem) r1;
			ListItem l2 = (ListItem) r2;
			String l1RouteNo = (String) l1.get("routeNo");
			String l2RouteNo = (String) l2.get("routeNo");
			return l1RouteNo.compareTo(l2RouteNo);
		}

	}

	/**
	 * Shows mBusList rows using the same row layout as bookmarks, keeping the found TextViews in a
	 * ViewHolder tag.
	 */
	class MyListAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;

		public MyListAdapter(Context context, int aLayout,ArrayList<ListItem> aSourceList) {
			mainContext = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

		public class ViewHolder {
			public TextView routeNo;
			public TextView routeType;
			public TextView addDate;
		}

		/**
		 * Both branches bind the same fields: routeType parsed as an int indexes both
		 * BusType.mColorIds and the route_type string array, e.g. "3" picks entry 3 of each;
		 * addDate is left blank for search results.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){ 

				ListItem bus = sourceList.get(position);
				convertView = inflater.inflate(layout,parent,false);

				ViewHolder holder = new ViewHolder();
				holder.routeNo = (TextView) convertView.findViewById(R.id.routeNo);
				holder.routeType = (TextView) convertView.findViewById(R.id.routeType);
				holder.addDate = (TextView) convertView.findViewById(R.id.addDate);
				convertView.setTag(holder);

				int type = Integer.parseInt((String) bus.get("routeType"));
				holder.routeNo.setText((String) bus.get("routeNo"));
				holder.routeNo.setTextColor(getResources().getColor(BusType.mColorIds[type]));

				String[] str = getResources().getStringArray(R.array.route_type);
				holder.routeType.setText(str[type]);				
				holder.addDate.setText("");
			} else {
				ListItem bus = sourceList.get(position);
				ViewHolder holder = (ViewHolder) convertView.getTag();

				int type = Integer.parseInt((String) bus.get("routeType"));

				if(holder.routeNo != null){
					holder.routeNo.setText((String) bus.get("routeNo"));
					holder.routeNo.setTextColor(getResources().getColor(BusType.mColorIds[type]));
				}

				if(holder.routeType != null){
					String[] str = getResources().getStringArray(R.array.route_type);
					holder.routeType.setText(str[type]);
				}

				holder.addDate.setText("");
			}
			return convertView;
		}
	}

	/**
	 * Binds bookmark rows: column 3 is parsed into fields the same way as in the listeners, and
	 * column 4 is shown as the date.
	 */
	class CombiningCursorAdapter extends CursorAdapter {

		public CombiningCursorAdapter(Context cntx, Cursor cursor) {
			super(cntx, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String[] keyValuePairs = BusType.spCharRid(cursor.getString(3))
					.split(",");
			Hashtable htTargetTable = new Hashtable();

			for (String s : keyValuePairs) {
				String arrKeyValuePair[] = s.split("=", 2);
				arrKeyValuePair[0] = arrKeyValuePair[0].replaceFirst(" ", "");
				htTargetTable.put(arrKeyValuePair[0], arrKeyValuePair[1]);
			}

			String[] str = getResources().getStringArray(R.array.route_type);
			int type = Integer.parseInt((String) htTargetTable.get("routeType"));

			TextView text = (TextView) view.findViewById(R.id.routeNo);
			text.setText((String) htTargetTable.get("routeNo"));
			text.setTextColor(getResources().getColor(BusType.mColorIds[type]));
			text = (TextView) view.findViewById(R.id.routeType);
			text.setText(str[type]);
			text = (TextView) view.findViewById(R.id.addDate);
			text.setText(cursor.getString(4));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.line_list_item, parent, false);
			return v;
		}
	}
}
