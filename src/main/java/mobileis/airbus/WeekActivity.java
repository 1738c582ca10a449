/*
 * Lets the user pick days of the week with seven checkboxes, Sunday through Saturday. The boxes
 * start from "1"/"0" string extras keyed by BusType.mWeekKeys, and the back button returns the
 * same keys. mChecked mirrors the boxes through onCheckedChanged and is what gets returned.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class WeekActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Index 0–6 here lines up with BusType.mWeekKeys and mChecked.
	 */
	int[] mCheckBoxIds = { R.id.sunday, R.id.monday, R.id.tuesday, 
			R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};
	
	/**
	 * Every day starts at "0". Boxes checked in onCreate turn their entry to "1" through the
	 * listener.
	 */
	String[] mChecked = { "0", "0", "0", "0", "0", "0", "0" };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.week_activity);

		for(int i=0; i<7; i++)
		{
			CheckBox chkDay = (CheckBox) findViewById(mCheckBoxIds[i]);
			// The listener is attached before setChecked so that the initial checks also update
			// mChecked.
			chkDay.setOnCheckedChangeListener(this);
			
			Intent intent = getIntent();
			// All seven extras must be present. A missing one returns null here and the equals
			// call throws.
			if(intent.getStringExtra(BusType.mWeekKeys[i]).equals("1"))
			{
				chkDay.setChecked(true);
			}
		}
		
		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
		
		// Only this button returns the choice. The system Back key is not overridden, so it
		// finishes with RESULT_CANCELED and no extras.
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent();
				
				for(int i=0; i<7; i++)
				{
					intent.putExtra(BusType.mWeekKeys[i], mChecked[i]);
				}
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Each block maps one checkbox id to its index. For example, unchecking Wednesday sets
		// mChecked[3] to "0".
		if(buttonView.getId() == R.id.sunday)
		{
			if(isChecked == true) 
			{
				mChecked[0] = "1";
			}else
			{
				mChecked[0] = "0";
			}
		}
		if(buttonView.getId() == R.id.monday)
		{
			if(isChecked == true) 
			{
				mChecked[1] = "1";
			}else
			{
				mChecked[1] = "0";
			}
		}
		if(buttonView.getId() == R.id.tuesday)
		{
			if(isChecked == true) 
			{
				mChecked[2] = "1";
			}else
			{
				mChecked[2] = "0";
			}
		}
		if(buttonView.getId() == R.id.wednesday)
		{
			if(isChecked == true) 
			{
				mChecked[3] = "1";
			}else
			{
				mChecked[3] = "0";
			}
		}
		if(buttonView.getId() == R.id.thursday)
		{
			if(isChecked == true) 
			{
				mChecked[4] = "1";
			}else
			{
				mChecked[4] = "0";
			}
		}
		if(buttonView.getId() == R.id.friday)
		{
			if(isChecked == true) 
			{
				mChecked[5] = "1";
			}else
			{
				mChecked[5] = "0";
			}
		}
		if(buttonView.getId() == R.id.saturday)
		{
			if(isChecked == true) 
			{
				mChecked[6] = "1";
			}else
			{
				mChecked[6] = "0";
			}
		}
	}

}
