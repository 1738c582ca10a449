/*
 * Shows a paged list of notices that are downloaded as XML. search() puts gotoPage into a URL and
 * starts a background download. mDownLoadedHandler then parses the reply on the main thread and
 * appends Hashtable rows to mItemList, the same list that MyListAdapter draws. While fewer rows
 * are loaded than the reported total, a trailing "more" row is kept. Tapping that row fetches the
 * next page, and tapping a notice opens NoticeMoreActivity. Leaving through either back path
 * returns the highest seqNo seen as the activity result.
 */
package mobileis.airbus;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NoticeActivity extends Activity
{
	/**
	 * Tab index taken from the launching intent (default 0). It highlights the bottom bar and is
	 * forwarded to the detail screen.
	 */
	int mTab;
	ProgressBar mLoading;
	MyListAdapter mListAdapter;
	ArrayList<ListItem> mItemList;
	ListView mListView;
	OnListViewClickListener mListListener;
	
	/**
	 * Holds the running download thread so a new search or onPause can interrupt it.
	 */
	Thread mMainDownThread = null; 
	/**
	 * The handler reads this Runnable's result, so it is replaced together with mMainDownThread on
	 * every search.
	 */
	AdvancedHttpDownThread mDownThread;
	
	/**
	 * Largest seqNo parsed so far. It stays 0 until a page loads and is what the caller receives
	 * on exit.
	 */
	int noticeLastSeq = 0;
	/**
	 * Total notice count from the latest page's totalcount attribute, compared against the loaded
	 * row count.
	 */
	int recordCount = 0;
	/**
	 * 1-based page number formatted into the request URL. It is raised before each "more" request
	 * and stepped back after a network error.
	 */
	int gotoPage = 1;
	
	@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.notice_activity);
			mTab = getIntent().getIntExtra("tab", 0);
			
			TabView v = (TabView)findViewById(R.id.tab);
			v.setTabIndex(mTab);
			
			mLoading = (ProgressBar)findViewById(R.id.loading);
			
			ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
			
			// Returns the same result as onBackPressed, so the caller gets seqNo whichever way the
			// user leaves.
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent();
					intent.putExtra("seqNo", noticeLastSeq);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			mListView = (ListView)findViewById(R.id.list);
			mListListener = new OnListViewClickListener();
			mListView.setOnItemClickListener(mListListener);
			
			mItemList = new ArrayList<ListItem>();
			mListAdapter = new MyListAdapter(this, R.layout.notice_list_item, mItemList);
			mListView.setAdapter(mListAdapter);
			// Runs after the adapter is attached because the handler writes straight into
			// mItemList and then notifies the adapter.
			search();
		}

	@Override
	public void onBackPressed() {
		Intent intent;
		intent = new Intent();
		intent.putExtra("seqNo", noticeLastSeq);
		setResult(RESULT_OK, intent);
		finish();
	}
		
	/**
	 * Builds the URL by applying String.format to the url_getnoticelist resource with gotoPage. It
	 * sends the device id along and shows the spinner. Taps are ignored while the spinner is
	 * visible, so the list UI starts one request at a time.
	 */
	void search()
	{
		// Only requests interruption. Whether the earlier download really stops is up to
		// AdvancedHttpDownThread.
		if( mMainDownThread != null ) mMainDownThread.interrupt();
		
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();
		
		String urlFormat = getResources().getString(R.string.url_getnoticelist);
		String urlText = String.format(urlFormat, gotoPage);
		mDownThread = null;
		mDownThread = new AdvancedHttpDownThread(urlText,mDownLoadedHandler,deviceId);
		mMainDownThread = null;
		mMainDownThread = new Thread(mDownThread);
		mMainDownThread.start();
		mLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Interrupts any pending download when the screen goes to the background.
		if( mMainDownThread != null ) mMainDownThread.interrupt();
	}

	/**
	 * Runs on the main thread. what 0 means the XML in mDownThread.result is ready, and -2 shows a
	 * network error toast and steps gotoPage back. Every other case only hides the spinner and
	 * refreshes the list.
	 */
	Handler mDownLoadedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if( msg.what == 0 )
			{
				String result = BusType.spCharRid0(mDownThread.result);
				
				// After a "more" tap the last row is the placeholder, so it is dropped before the
				// new rows are appended. On the first page the list is empty and nothing is
				// removed.
				if( mItemList.size() > 0 ) mItemList.remove(mItemList.size() - 1);
				
				try 
				{
					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// 외부 엔티티를 읽지 않도록 설정 (지원하지 않는 파서는 그대로 진행)
					try
					{
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch(ParserConfigurationException pce)
					{
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The text is encoded to UTF-8 bytes because the parser reads from a byte
					// stream.
					InputStream istream = new ByteArrayInputStream(result.getBytes("utf-8"));
					Document doc = builder.parse(istream); //doc 변수에 result 결과를 파싱하여 담는다
					Element root = doc.getDocumentElement();

					// If the NoticeList element or its totalcount attribute is missing, this
					// throws. The catch below then swallows it, leaving the list without new rows.
					NodeList lists = root.getElementsByTagName("NoticeList");
					Node listItem = lists.item(0);
					NamedNodeMap listAttributes = listItem.getAttributes();
					Node listAttribute = listAttributes.getNamedItem("totalcount");
					recordCount = Integer.parseInt(listAttribute.getNodeValue());
					// Finds Notice elements anywhere under the root, in document order.
					NodeList itemList = root.getElementsByTagName("Notice");
					
					for(int i=0; i<itemList.getLength(); i++)
					{
						Node item = itemList.item(i);
						ListItem notice = new ListItem();
						
						if(item.getNodeType() == Node.ELEMENT_NODE)
						{
							// Each child element becomes one entry keyed by its tag name. For
							// example, <title>Hi</title> stores "title" → spCharRid1("Hi"). Only
							// the first child node's value is kept, and empty elements add no key.
							NodeList _child = item.getChildNodes();
							for(int j=0; j<_child.getLength(); j++)
							{
								Node _ele = _child.item(j);
								if(_ele.getNodeType() == Node.ELEMENT_NODE)
								{
									String _name = _ele.getNodeName();
									if(_ele.getFirstChild() != null) notice.put(_name, BusType.spCharRid1(_ele.getFirstChild().getNodeValue()));
								}
							}
						}
							// Every notice needs a numeric seqNo. Otherwise parseInt throws, the
							// loop stops, and rows added earlier stay without a "more" row.
							int seq = Integer.parseInt((String)notice.get("seqNo"));
							// For seqNo values 12, 15, 9 in turn, noticeLastSeq ends at 15.
							if( seq > noticeLastSeq ) noticeLastSeq = seq;
							mItemList.add(notice);
					}

					// The placeholder was removed above, so only real rows are counted. For
					// example, 20 loaded with totalcount 25 adds a "more" row, while 25 loaded
					// adds none.
					if( mItemList.size() < recordCount )
					{
						ListItem moreItem = new ListItem();
						moreItem.put("more","more");
						mItemList.add(moreItem);
					}
					
			}
			catch(Exception e)
			{
			}
						
			}else if( msg.what == -2 )
			{
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(NoticeActivity.this, networkErr, Toast.LENGTH_SHORT).show();
				// 받지 못한 페이지는 "more" 행을 다시 누르면 다시 요청함
				if( gotoPage > 1 ) gotoPage--;
			}

			// Runs for every message code, so the spinner hides and taps work again even after a
			// failure.
			mLoading.setVisibility( View.INVISIBLE );
			mListAdapter.notifyDataSetChanged();
		}
	};
	

	class OnListViewClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// Blocks taps while a download is in flight, which also keeps gotoPage from advancing
			// twice.
			if( mLoading.getVisibility() == View.VISIBLE ) return;
			
			// The adapter shows mItemList itself and the list has no headers, so position indexes
			// it directly.
			ListItem item = mItemList.get(position);
			
			if( item.containsKey("more") )
			{
				gotoPage++;
				search();
			}else
			{
				Intent nextActivity = new Intent(NoticeActivity.this, NoticeMoreActivity.class);
				nextActivity.putExtra("tab", mTab);
				// The row map itself is sent as the Serializable "data" extra that
				// NoticeMoreActivity reads.
				nextActivity.putExtra("data", item);
				startActivity(nextActivity);
			}
			
		}
	}
	
	
	/**
	 * One row: tag name → String value. A row holding the key "more" is the load-more placeholder
	 * rather than a notice.
	 */
	class ListItem extends Hashtable
	{

	}
// -------------------------------------------------------------------------------------------------------------
// 리스트 어떤식으로 작동되는지를 정의
	class MyListAdapter extends BaseAdapter 
	{
		Context mainContext;
		LayoutInflater inflater;
		ArrayList<ListItem> sourceList;
		int layout;
		
		/**
		 * Keeps a reference to the caller's list rather than a copy, so rows added to mItemList
		 * appear after notifyDataSetChanged.
		 */
		public MyListAdapter(Context context, int aLayout, ArrayList<ListItem> aSourceList)
		{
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
		 * Tells whether the row at position is the load-more placeholder.
		 */
		public boolean getItemMore(int position)
		{
			return sourceList.get(position).containsKey("more") ;
		}
		
		// 리스트에 텍스트를 넣기위한 뷰 홀더 클래스

		public class ViewHolder
		{
	  		public TextView title;
			public TextView modifyDate;
			public TextView more;
		}
		
		/**
		 * New rows are inflated once and store their TextViews in a ViewHolder tag, and recycled
		 * rows reuse it. Both paths set the visibility of all three views every time, because a
		 * recycled view may last have shown the other kind of row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if( convertView == null )
			{
				
					convertView = inflater.inflate(layout, parent, false);
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.title);
					holder.modifyDate = (TextView)convertView.findViewById(R.id.modifyDate);
					holder.more = (TextView)convertView.findViewById(R.id.more);
					convertView.setTag(holder);
					
					// The placeholder shows only the "more" text. Title and date are hidden but
					// keep their layout space.
					if( getItemMore(position) )
					{
						holder.more.setVisibility(View.VISIBLE);
						holder.title.setVisibility(View.INVISIBLE);
						holder.modifyDate.setVisibility(View.INVISIBLE);
					}else
					{
						ListItem item = sourceList.get(position);
						holder.title.setText((String)item.get("title"));
						holder.modifyDate.setText((String)item.get("modifyDate"));
						holder.more.setVisibility(View.INVISIBLE);
						holder.title.setVisibility(View.VISIBLE);
						holder.modifyDate.setVisibility(View.VISIBLE);
					}
				}else
				{
						// A recycled view's title and date are overwritten here. For the
						// placeholder they get null text, but they are hidden below.
						ViewHolder holder = (ViewHolder)convertView.getTag();
			
						ListItem item = sourceList.get(position);
						holder.title.setText((String)item.get("title"));
						holder.modifyDate.setText((String)item.get("modifyDate"));
			
						if( getItemMore(position) )
						{
							holder.more.setVisibility(View.VISIBLE);
							holder.title.setVisibility(View.INVISIBLE);
							holder.modifyDate.setVisibility(View.INVISIBLE);
						}else
						{
							holder.title.setText((String)item.get("title"));
							holder.modifyDate.setText((String)item.get("modifyDate"));
							holder.more.setVisibility(View.INVISIBLE);
							holder.title.setVisibility(View.VISIBLE);
							holder.modifyDate.setVisibility(View.VISIBLE);
						}
					}
					
			return convertView;
		}
	}
}
