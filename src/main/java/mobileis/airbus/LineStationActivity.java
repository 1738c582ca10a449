/*
 * Shows the stations of one route as a list, marking where buses last stopped and where the route
 * turns back. search() downloads bus positions on a background thread. busDownLoadedHandler parses
 * them into mBusPosItemList and only then starts the station download, so downLoadedHandler can
 * match each station against a bus list that is already filled. MyListAdapter draws mItemList,
 * which the handlers clear and refill in place. A 20-second timer repeats search() and a 10-second
 * timer re-enables the refresh button; onResume restarts both, and onPause cancels them and
 * interrupts the download threads.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LineStationActivity extends Activity {

	/**
	 * Station and bus records map each XML child tag name to its text. Being a Hashtable makes an
	 * item Serializable, which lets onItemClick pass one as an Intent extra.
	 */
	class ListItem extends Hashtable {
	}

	ProgressDialog mProgressDialog;

	/**
	 * Builds a fresh indeterminate, cancelable progress dialog for whatever id is requested and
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

	/**
	 * Holds the same list reference it is given, so when the handlers refill mItemList the rows
	 * update after notifyDataSetChanged without a new adapter.
	 */
	class MyListAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;

		public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList) {
			mainContext = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sourceList = aSourceList;
			layout = aLayout;
		}

		@Override
		public int getCount() {
			return sourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return sourceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row once and caches its two text views in a ViewHolder tag that recycled rows
		 * reuse. The sign is set in up to three steps, and later steps win: hidden for a named
		 * station, then the bus-type sign from routeType when a plate is attached, then the reset
		 * sign when the station was marked as a turning point.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.stationName = (TextView) convertView.findViewById(R.id.stationName);
				holder.stationNo = (TextView) convertView.findViewById(R.id.stationNo);

				convertView.setTag(holder);

				ListItem item = sourceList.get(position);
				// routeType is parsed before any check, so every item must carry it as a number
				// string.
				int type = Integer.parseInt((String) item.get("routeType"));
				
				if (item.get("stationName") != null) {
					holder.stationName.setText((String) item.get("stationName"));
					holder.showBusType(-1, convertView);
				} else {
					holder.stationName.setText("");
				}
					

				if (item.get("numberPlate") != null) {
					holder.showBusType(type, convertView);
				}

				if (item.get("reset") != null) {
					holder.showBusType(100, convertView);
				}
				
				holder.stationNo.setText((String) item.get("stationNo"));

			} else {
				// For a recycled row the sign is hidden in both name branches first, so an icon
				// from the row's previous item is not carried over.
				ViewHolder holder = (ViewHolder) convertView.getTag();

				ListItem item = sourceList.get(position);
				int type = Integer.parseInt((String) item.get("routeType"));
				
				if (item.get("stationName") != null) {
					holder.stationName.setText((String) item.get("stationName"));
					holder.showBusType(-1, convertView);
				} else {
					holder.stationName.setText("");
					holder.showBusType(-1, convertView);
				}

				if (item.get("numberPlate") != null) {
					holder.showBusType(type, convertView);
				}

				if (item.get("reset") != null) {
					holder.showBusType(100, convertView);
				}
				
				holder.stationNo.setText((String) item.get("stationNo"));

			}

			return convertView;
		}

		public class ViewHolder {
			public TextView stationName;
			public TextView stationNo;

			/**
			 * -1 hides the sign, 100 shows the reset icon, and any other value indexes
			 * BusType.mSmallBusSignDrawable, so it must lie within that array.
			 */
			void showBusType(int type, View convertView) {
				if (type == -1) {
					ImageView busType = (ImageView) convertView.findViewById(R.id.bustype_sign);
					busType.setVisibility(View.INVISIBLE);
				} else if (type == 100) {
					ImageView busType = (ImageView) convertView.findViewById(R.id.bustype_sign);
					busType.setVisibility(View.VISIBLE);
					busType.setImageResource(R.drawable.airport_bus_4_line_icon_reset);
				} else {
					ImageView busType = (ImageView) convertView.findViewById(R.id.bustype_sign);
					busType.setVisibility(View.VISIBLE);
					busType.setImageResource(BusType.mSmallBusSignDrawable[type]);
				}
			}
		}
	}

	/**
	 * Each download is a runnable whose result field the handler reads, paired with the Thread
	 * that runs it. Keeping the Thread lets search() and onPause interrupt a download still in
	 * flight.
	 */
	AdvancedHttpDownThread mDownThread = null;
	AdvancedHttpDownThread mBusPosDownThread = null;
	Thread mMainDownThread, mMainBusPosDownThread;
	ProgressBar mLoading;
	ImageView mDisable;
	/**
	 * mItemList backs the adapter. mBusPosItemList holds the latest bus positions and must be
	 * filled before stations are parsed.
	 */
	ArrayList<ListItem> mItemList, mBusPosItemList;
	ListView mListView;
	MyListAdapter mListAdapter;
	OnListViewClickListener mListListener;

	int tab;

	Hashtable m_hash;

	String routeId, routeNo;

	/**
	 * Runs on the UI thread when the station download ends. what 0 rebuilds mItemList from the
	 * response and -2 shows a network error; in every case the spinner is hidden and the list
	 * refreshed.
	 */
	Handler downLoadedHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The adapter is told its data is invalid before the list is cleared, and it is
				// refreshed again at the end.
				mListAdapter.notifyDataSetInvalidated();
				mItemList.clear();
				String result = BusType.spCharRid0(mDownThread.result);
				try {
					DocumentBuilderFactory dbf;
					DocumentBuilder db;
					Document doc;
					Element root;

					dbf = DocumentBuilderFactory.newInstance();
					db = dbf.newDocumentBuilder();
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					doc = db.parse(istream);
					root = doc.getDocumentElement();

					// Each station element becomes one ListItem with a key per child element;
					// children without text are left out.
					NodeList list = root.getElementsByTagName("station");

					// lastIndex counts the stations already added, so it equals the index the
					// current station will take, and lastIndex - 1 is the previous station.
					String lastDirection = "";
					int lastIndex = 0;
					for (int i = 0; i < list.getLength(); i++) {
						Node item = list.item(i);
						ListItem station = new ListItem();
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							NodeList _child = item.getChildNodes();
							for (int j = 0; j < _child.getLength(); j++) {
								Node _ele = _child.item(j);
								if (_ele.getNodeType() == Node.ELEMENT_NODE) {

									String _name = _ele.getNodeName();
									if (_ele.getFirstChild() != null) {
										String _content = _ele.getFirstChild().getNodeValue();

										station.put(_name, BusType.spCharRid1(_content));

										// the first station's direction is not a change
										if (i == 0 && _name.equals("direction"))
											;
										else if (_name.equals("direction") && !lastDirection.equals(_content)) {
											// mark the previous station as the turning point
											if (lastIndex > 1) {
												// Example with directions A, A, B: at the second
												// station lastDirection is still empty but lastIndex
												// is 1, so A is only recorded. At the third station
												// lastIndex is 2, so station 1 gets "reset" and B is
												// recorded. A change reaching the second station is
												// recorded without a mark.
												ListItem last = mItemList.get(lastIndex - 1);
												last.put("reset", "1");
												lastDirection = _content;
											} else {
												lastDirection = _content;
											}

										}

										if (_name.equals("stationId")) {
											// attach the plate of a bus whose last stop is this station
											int size = mBusPosItemList.size();
											// If several buses share this lastStationId, the plate
											// of the last one in mBusPosItemList is kept, because
											// put overwrites the earlier value.
											for (int i1 = 0; i1 < size; i1++) {
												ListItem bus = mBusPosItemList.get(i1);
												String lastStationId = (String) bus.get("lastStationId");
												if (_content.equals(lastStationId)) {
													station.put("numberPlate", (String) bus.get("numberPlate"));
												}
											}
										}

									}
								}
							}

						}

						String sRouteType = (String) station.get("routeType");
						String sRouteId = (String) station.get("routeId");
						// result of this check is unused
						if (sRouteType != null && sRouteType.equals("6")) {
							if (sRouteId != null) {
								if (sRouteId.substring(0, 1).equals("3")) {

								}
							}
						}

						// A station is added even when its element has no usable children, so
						// positions in mItemList follow the XML order.
						mItemList.add(station);
						lastIndex++;
					}
				} catch (Exception e) {
					// malformed response: the list stays as parsed so far
				}

			} else if (msg.what == -2 /* down_fail */) {
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(LineStationActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
			// Reached for every message, including one whose response failed to parse.
			mLoading.setVisibility(View.INVISIBLE);
			mListAdapter.notifyDataSetChanged();
		}
	};

	Handler mAutoResetHandler;

	/**
	 * Runs when the bus-position download ends. On success it rebuilds mBusPosItemList and then
	 * chains the station download, so the station parsing always sees the fresh bus list. The
	 * spinner stays visible until downLoadedHandler hides it.
	 */
	Handler busDownLoadedHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mBusPosItemList.clear();
				String result = BusType.spCharRid0(mBusPosDownThread.result);
				try {
					DocumentBuilderFactory dbf;
					DocumentBuilder db;
					Document doc;
					Element root;

					dbf = DocumentBuilderFactory.newInstance();
					db = dbf.newDocumentBuilder();
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					doc = db.parse(istream);
					root = doc.getDocumentElement();

					NodeList list = root.getElementsByTagName("bus");

					for (int i = 0; i < list.getLength(); i++) {
						Node item = list.item(i);
						ListItem bus = new ListItem();
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							NodeList _child = item.getChildNodes();
							for (int j = 0; j < _child.getLength(); j++) {
								Node _ele = _child.item(j);
								if (_ele.getNodeType() == Node.ELEMENT_NODE) {

									String _name = _ele.getNodeName();
									if (_ele.getFirstChild() != null) {
										String _content = _ele.getFirstChild().getNodeValue();

										bus.put(_name, BusType.spCharRid1(_content));
									}
								}
							}

						}

						String sRouteType = (String) bus.get("routeType");
						String sRouteId = (String) bus.get("routeId");
						// result of this check is unused
						if (sRouteType != null && sRouteType.equals("6")) {
							if (sRouteId != null) {
								if (sRouteId.substring(0, 1).equals("3")) {

								}
							}
						}

						mBusPosItemList.add(bus);
					}

					// download station list
					if (mMainDownThread != null)
						mMainDownThread.interrupt();
					String str = getResources().getString(R.string.url_getstationbyroute);

					// The route id fills the URL template taken from resources.
					String urlText = String.format(str, routeId);
					mDownThread = null;
					TelephonyManager telManager = (TelephonyManager) LineStationActivity.this.getSystemService(
							Context.TELEPHONY_SERVICE);
					// The device id read from TelephonyManager is sent with each request, both
					// here and in search().
					String deviceId = telManager.getDeviceId();
					mDownThread = new AdvancedHttpDownThread(urlText, downLoadedHandler, deviceId);

					mMainDownThread = null;
					// Each request gets a new runnable and a new thread; the previous station
					// thread was interrupted just above.
					mMainDownThread = new Thread(mDownThread);
					mMainDownThread.start();

				} catch (Exception e) {
					// malformed response: the station list is not requested
					mLoading.setVisibility(View.INVISIBLE);
				}

			} else if (msg.what == -2 /* down_fail */) {
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(LineStationActivity.this, networkErr, Toast.LENGTH_SHORT).show();
				
				// A failure ends the chain here, so the spinner is hidden and the station list
				// keeps its previous contents.
				mLoading.setVisibility(View.INVISIBLE);
			}
		}
	};

	Handler mButtonHandler;
	ImageButton resetButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.line_station_activity);

		// The tab index goes to the tab bar and is forwarded to the stop screen that a row click
		// opens.
		tab = getIntent().getIntExtra("tab", 0);

		TabView view = (TabView) this.findViewById(R.id.tab);

		view.setTabIndex(tab);

		Serializable m_data = getIntent().getSerializableExtra("data");
		// The "data" extra must be a HashMap that holds routeId and routeNo; it is copied into a
		// Hashtable.
		m_hash = new Hashtable((HashMap) m_data);

		routeId = (String) m_hash.get("routeId");
		routeNo = (String) m_hash.get("routeNo");

		mLoading = (ProgressBar) findViewById(R.id.loading);
		mDisable = (ImageView) findViewById(R.id.disable);

		// title
		TextView text;

		text = (TextView) findViewById(R.id.title);
		text.setText(routeNo);

		// backbtn
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.list);
		mListListener = new OnListViewClickListener();
		mListView.setOnItemClickListener(mListListener);
		mItemList = new ArrayList<ListItem>();
		mListAdapter = new MyListAdapter(this, R.layout.line_station_item, mItemList);
		mListView.setAdapter(mListAdapter);
		mBusPosItemList = new ArrayList<ListItem>();

		// Fires 20 seconds after autoReset(). Because search() calls autoReset() again, the
		// refresh repeats for as long as the activity stays resumed.
		mAutoResetHandler = new Handler() {
			public void handleMessage(Message msg) {
				search();
			}
		};

		// Re-enables the refresh button and hides the overlay 10 seconds after buttonReset().
		mButtonHandler = new Handler() {
			public void handleMessage(Message msg) {
				resetButton.setClickable(true);
				mDisable.setVisibility(View.INVISIBLE);
			}
		};

		resetButton = (ImageButton) findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		// The first load starts at once; onResume then reschedules both timers.
		search();
	}

	@Override
	protected void onResume() {
		super.onResume();
		autoReset();
		buttonReset();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMainDownThread != null)
			mMainDownThread.interrupt();
		if (mMainBusPosDownThread != null)
			mMainBusPosDownThread.interrupt();
		// Removing the pending messages stops the repeating refresh and the button timer until
		// onResume.
		mAutoResetHandler.removeMessages(0);
		mButtonHandler.removeMessages(0);
	}

	/**
	 * Interrupts any bus-position download still running and starts a new one whose handler chains
	 * the station download. It then shows the spinner, disables the refresh button under the
	 * mDisable overlay and restarts both timers, so manual and automatic refreshes share one
	 * schedule.
	 */
	void search() {
		if (mMainBusPosDownThread != null) { // 이미 버스 위치 download 중
			mMainBusPosDownThread.interrupt();
		}

		TelephonyManager telManager = (TelephonyManager) LineStationActivity.this.getSystemService(
				Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();

		String str = getResources().getString(R.string.url_getbusposbyrtid);

		String urlText = String.format(str, routeId);
		mBusPosDownThread = null;
		mBusPosDownThread = new AdvancedHttpDownThread(urlText, busDownLoadedHandler, deviceId);
		mMainBusPosDownThread = null;
		mMainBusPosDownThread = new Thread(mBusPosDownThread);
		mMainBusPosDownThread.start();

		mLoading.setVisibility(View.VISIBLE);

		resetButton.setClickable(false);
		mDisable.setVisibility(View.VISIBLE);

		autoReset();
		buttonReset();
	}

	void autoReset() {
		// Removing before sending keeps at most one refresh message pending.
		mAutoResetHandler.removeMessages(0);
		mAutoResetHandler.sendEmptyMessageDelayed(0, 20 * 1000);
	}

	void buttonReset() {
		mButtonHandler.removeMessages(0);
		mButtonHandler.sendEmptyMessageDelayed(0, 10 * 1000);
	}

	class OnListViewClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// Clicks are ignored while a download is running, because mItemList may be only partly
			// rebuilt.
			if (mLoading.getVisibility() == View.VISIBLE) {
				// 아직 로딩중.
			} else {
				ListItem item = mItemList.get(position);

				// stationNo is compared as text, so every row must carry it.
				if (((String) item.get("stationNo")).equals("0")) {
					// stations numbered 0 are not opened
				} else {
					Intent intent = new Intent(LineStationActivity.this, BusstopMoreActivity.class);
					intent.putExtra("tab", tab);
					// The whole station map is passed as the "data" extra.
					intent.putExtra("data", item);
					startActivity(intent);
				}
			}
		}
	}

}
