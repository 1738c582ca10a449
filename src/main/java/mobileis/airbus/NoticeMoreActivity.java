/*
 * Shows one notice in detail. The title, modify date and contents come from the map passed in the
 * "data" extra, and the tab index highlights the bottom bar.
 */
package mobileis.airbus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

public class NoticeMoreActivity extends Activity {

	int mTab;
	Hashtable m_hash;
	
	@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.notice_more_activity);
	
			mTab = getIntent().getIntExtra("tab", 0);
			
			TabView v = (TabView)findViewById(R.id.tab);
			v.setTabIndex(mTab);
			
			Serializable m_data = getIntent().getSerializableExtra("data");
			// The extra is cast to HashMap and copied into a Hashtable. A value of any other type
			// fails the cast, and a map without "title", "modifyDate" or "contents" leaves that
			// view with null text.
			m_hash = new Hashtable((HashMap)m_data);
			
			TextView title = (TextView)findViewById(R.id.title);
			// The same title is shown in two places on the layout.
			title.setText((String)(m_hash.get("title")));
			TextView title2 = (TextView)findViewById(R.id.title2);
			title2.setText((String)(m_hash.get("title")));
			
			TextView modifyDate = (TextView)findViewById(R.id.modifyDate);
			modifyDate.setText((String)m_hash.get("modifyDate"));
			TextView contents = (TextView)findViewById(R.id.contents);
			contents.setText((String)m_hash.get("contents"));
			
			ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
			
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}
}
