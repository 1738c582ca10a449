/*
 * Shows a fixed sale screen whose OK button closes it with custom exit animations.
 */
package mobileis.airbus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class SaleActivity extends Activity
{
	@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.sale_activity);
	
			ImageButton okBtn = (ImageButton)findViewById(R.id.ok_btn);

			okBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
					// Called right after finish() so the close uses hold/view_up2 instead of the
					// default transition.
					overridePendingTransition(R.anim.hold, R.anim.view_up2);
				}
			});
	}
}
