/*
 * Shows the airport-bus hub screen and sends the user on to the direction search or the airport
 * route list. onCreate pins the tab bar to index 2 and keeps the same value in mTab. Each of the
 * two buttons starts its screen with mTab as the "tab" extra, and onResume sets the tab index back
 * to 2 each time the screen returns.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * The airport-bus hub: search by direction or the list of airport routes.
 */
public class AirbusSearchActivity extends Activity {

	TabView tabView;
	/**
	 * The tab index forwarded as the "tab" extra to both next screens; it is set only here, to 2,
	 * and never taken from the incoming intent.
	 */
	int mTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airbus_search_activity);

		// the passed tab is overridden with 2
		tabView = (TabView) this.findViewById(R.id.tab);
		tabView.setTabIndex(2);
		mTab = 2;

		ImageButton b = (ImageButton) findViewById(R.id.search_btn);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AirbusSearchActivity.this, AirbusDirectionActivity.class);
				intent.putExtra("tab", mTab);
				startActivity(intent);
			}
		});

		// The same local is reused for the second button; the first listener is already attached,
		// so rebinding b does not affect it.
		b = (ImageButton) findViewById(R.id.list_btn);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AirbusSearchActivity.this, AirbusListActivity.class);
				intent.putExtra("tab", mTab);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, so the index is 2 again even if a screen started from
		// here changed the tab bar.
		tabView.setTabIndex(2);
	}
}
