/*
 * Search-method menu screen: it reads tab and dir from the launching intent and highlights that
 * tab in the TabView. Each of the three search buttons opens a different search activity and
 * forwards the same tab and dir, so the chosen screen keeps that context. The back button only
 * finishes this activity.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class AirBusHowActivity extends Activity {
	/**
	 * Both default to 0 when the intent lacks the extra, and are kept as fields because the click
	 * listeners read them later.
	 */
	int mTab, mDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airbus_howsearch_activity);

		Intent fromTabActivity = getIntent();
		mTab = fromTabActivity.getIntExtra("tab", 0);

		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(mTab);

		mDir = fromTabActivity.getIntExtra("dir", 0);

		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The close_btn view leads to the nearby map search rather than closing the screen.
		ImageButton nearBtn = (ImageButton) findViewById(R.id.close_btn);
		nearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AirBusHowActivity.this,
						AirBusNearMapsearchActivity.class);
				intent.putExtra("tab", mTab);
				intent.putExtra("dir", mDir);
				startActivity(intent);
			}
		});

		ImageButton mapBtn = (ImageButton) findViewById(R.id.map_btn);
		mapBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AirBusHowActivity.this,
						AirBusMapsearchActivity.class);
				intent.putExtra("tab", mTab);
				intent.putExtra("dir", mDir);
				startActivity(intent);
			}
		});

		ImageButton nameBtn = (ImageButton) findViewById(R.id.name_btn);
		nameBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AirBusHowActivity.this,
						AirBusNamesearchActivity.class);
				intent.putExtra("tab", mTab);
				intent.putExtra("dir", mDir);
				startActivity(intent);

			}
		});
	}
}
