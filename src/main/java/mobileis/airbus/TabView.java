/*
 * Builds a bottom bar of five image buttons inflated from bottom_tab. Each button opens one
 * top-level screen without animation and reuses that screen if it is already in the task. The
 * three arrays are parallel and indexed by tab position 0–4. tabState comes from an XML attribute
 * or setTabIndex and decides which button shows its selected image.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TabView extends LinearLayout
{
	Context mainContext;
	int tabState;
	ImageButton[] tabButtons;
	
	/**
	 * Index i in this array and both drawable arrays always refers to the same tab, in the order
	 * home, bookmark, line, bus stop, more.
	 */
	private Integer[] mImageIds = 
		{ R.id.home_btn, R.id.bookmark_btn, R.id.line_btn, R.id.busstop_btn, R.id.more_btn, };
	private Integer[] mSelectedImageIds = 
		{ R.drawable.airport_bus_bottom_home_over, 
		R.drawable.airport_bus_bottom_bookmark_over,
		R.drawable.airport_bus_bottom_line_over,
		R.drawable.airport_bus_bottom_bus_stop_over,
		R.drawable.airport_bus_bottom_more_over
		};
	private Integer[] mNormalImageIds = 
		{ R.drawable.airport_bus_bottom_home_nomal, 
		R.drawable.airport_bus_bottom_bookmark_nomal,
		R.drawable.airport_bus_bottom_line_nomal,
		R.drawable.airport_bus_bottom_bus_stop_nomal,
		R.drawable.airport_bus_bottom_more_nomal
		};

	public TabView(Context context) {
		super(context);
		mainContext = context;
		create();
	}
	
	public TabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mainContext = context;

		// Reads the first attribute of TabViewAttribute, default 0, before create() so the first
		// highlight matches the layout XML.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TabViewAttribute);
		tabState= typedArray.getInteger(0, 0);
		typedArray.recycle();

		create();
	}

	/**
	 * Resets all five buttons to normal, swaps the more button to alternate art when
	 * DBHelper.dbUpdate is set, then applies the selected image. For index 4 with dbUpdate set,
	 * the button goes normal → nomal2 → over → over2. index must be 0–4 or the array access
	 * throws.
	 */
	public void setTabIndex(int index)
	{
		tabState = index;
		
		for(int i = 0; i < 5;i++)
		{
			tabButtons[i].setImageResource(mNormalImageIds[i]);
		}
		
		if( DBHelper.dbUpdate ) tabButtons[4].setImageResource(R.drawable.airport_bus_bottom_more_nomal2);
		
		tabButtons[tabState].setImageResource(mSelectedImageIds[tabState]);
		
		if( DBHelper.dbUpdate && 4 == index) tabButtons[4].setImageResource(R.drawable.airport_bus_bottom_more_over2);
	}
	
	void create()
	{
		// The buttons must be looked up before setTabIndex runs, since it writes to all five.
		tabButtons = new ImageButton[5];
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view lets the findViewById calls below find the buttons inside the
		// inflated bar.
		inflater.inflate(R.layout.bottom_tab, this, true);

		tabButtons[0] = (ImageButton)findViewById(mImageIds[0]);
		tabButtons[1] = (ImageButton)findViewById(mImageIds[1]);
		tabButtons[2] = (ImageButton)findViewById(mImageIds[2]);
		tabButtons[3] = (ImageButton)findViewById(mImageIds[3]);
		tabButtons[4] = (ImageButton)findViewById(mImageIds[4]);
		
		setTabIndex(tabState);
		
		class OnHomeClickListener implements View.OnClickListener
		{
			public void onClick(View v) {						
				// CLEAR_TOP with SINGLE_TOP finishes activities above an existing instance of the
				// target and hands it the intent instead of creating a new one. The view's context
				// must be an Activity for the casts below.
				Intent nextActivity = new Intent(mainContext, HomeActivity.class);
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)getContext()).startActivity(nextActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
		// Each listener below differs only in its target screen: index 1 opens bookmarks, 2 the
		// line search, 3 the normal bus search and 4 the more screen.
		tabButtons[0].setOnClickListener(new OnHomeClickListener());
		
		class OnBookmarkClickListener implements View.OnClickListener
		{
			public void onClick(View v) {						
				Intent nextActivity = new Intent(mainContext, BookmarkActivity.class);
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)getContext()).startActivity(nextActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
		tabButtons[1].setOnClickListener(new OnBookmarkClickListener());

		class OnLineClickListener implements View.OnClickListener
		{
			public void onClick(View v) {						
				Intent nextActivity = new Intent(mainContext, AirbusSearchActivity.class);
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)getContext()).startActivity(nextActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
		tabButtons[2].setOnClickListener(new OnLineClickListener());

		class OnBusstopClickListener implements View.OnClickListener
		{
			public void onClick(View v) {						
				Intent nextActivity = new Intent(mainContext, NormalbusSearchActivity.class);
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)getContext()).startActivity(nextActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
		tabButtons[3].setOnClickListener(new OnBusstopClickListener());

		class OnMoreClickListener implements View.OnClickListener
		{
			public void onClick(View v) {						
				Intent nextActivity = new Intent(mainContext, MoreActivity.class);
				nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)getContext()).startActivity(nextActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
		// This is the button whose art setTabIndex swaps when DBHelper.dbUpdate is set.
		tabButtons[4].setOnClickListener(new OnMoreClickListener());
	}
}
