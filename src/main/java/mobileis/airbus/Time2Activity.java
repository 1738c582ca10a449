package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;

/**
 * Time picker for AlarmActivity. Takes the String extras "hr" (12-hour, 0-11), "mm" and "ap"
 * (0 AM, 1 PM) and returns them as ints with "hour", the 24-hour hour.
 */
public class Time2Activity extends Activity {
	NumberPicker mHour, mMins;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time2_layout);

		Intent intent = getIntent();
		// parseInt throws if any of the three extras is missing or not a number, so callers must
		// send all three as Strings.
		int hr = Integer.parseInt(intent.getStringExtra("hr"));
		int mm = Integer.parseInt(intent.getStringExtra("mm"));
		int ap = Integer.parseInt(intent.getStringExtra("ap"));

		// the hour wheel runs 0-23
		mHour = (NumberPicker) findViewById(R.id.hour);
		mHour.setMinValue(0);
		mHour.setMaxValue(23);
		// Example: hr 7 with ap 1 gives 19.
		mHour.setValue(hr + 12 * ap);

		mMins = (NumberPicker) findViewById(R.id.mins);
		mMins.setMinValue(0);
		mMins.setMaxValue(59);
		mMins.setValue(mm);

		ImageButton saveBtn = (ImageButton) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = mHour.getValue();
				Intent data = new Intent();
				// This converts back to 12-hour form: 19 gives hr 7 and ap 1, and 0 gives hr 0 and
				// ap 0. These go back as ints, not Strings.
				data.putExtra("hr", hour % 12);
				data.putExtra("mm", mMins.getValue());
				data.putExtra("ap", hour / 12);
				// The full 0-23 value is returned alongside the split form.
				data.putExtra("hour", hour);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
