/*
 * Search menu shown under tab 3, with three buttons that start LineActivity, BusstopActivity or
 * BusstopNearMapActivity. Each passes mTab, fixed at 3, as the "tab" extra so the next screen
 * keeps the same tab selected.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class NormalbusSearchActivity extends Activity {

	int mTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.normalbus_search_activity);

		mTab = getIntent().getIntExtra("tab", 0);

		// the passed tab is overridden with 3
		TabView view = (TabView) this.findViewById(R.id.tab);
		view.setTabIndex(3);
		mTab = 3;

		// The variable b is reused for each button; each listener is bound before b is reassigned.
		ImageButton b = (ImageButton) findViewById(R.id.line_btn);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NormalbusSearchActivity.this, LineActivity.class);
				intent.putExtra("tab", mTab);
				startActivity(intent);
			}
		});

		b = (ImageButton) findViewById(R.id.name_btn);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NormalbusSearchActivity.this, BusstopActivity.class);
				intent.putExtra("tab", mTab);
				startActivity(intent);
			}
		});

		b = (ImageButton) findViewById(R.id.near_btn);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NormalbusSearchActivity.this, BusstopNearMapActivity.class);
				intent.putExtra("tab", mTab);
				startActivity(intent);
			}
		});
	}

}
