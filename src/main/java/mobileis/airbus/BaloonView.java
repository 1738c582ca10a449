/*
 * A LinearLayout that inflates a balloon layout into itself and displays the stationName entry of
 * a string table.
 */
package mobileis.airbus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

public class BaloonView extends LinearLayout
{
	Context mMainContext;
	Hashtable<String, String> mItem;
	
	public BaloonView(Context context)
	{
		super(context);
		mMainContext = context;
		create();
	}

	public BaloonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	   mMainContext = context;
	}
	
	protected void create()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root with attach true adds the inflated views directly to this layout.
		inflater.inflate(R.layout.baloonview, this, true);		
	}

	public void setData(Hashtable<String, String> item)
	{
		// Only the stationName entry is read; the TextView is found only once create has inflated
		// the layout.
		mItem = item;
		TextView stationName = (TextView)findViewById(R.id.stationName);
		stationName.setText(mItem.get("stationName"));
	}
	

}
