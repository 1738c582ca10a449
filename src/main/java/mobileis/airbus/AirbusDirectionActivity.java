/*
 * Shows a screen for choosing a travel direction. It reads the tab index from the launching intent
 * and highlights it in the tab bar. The airport and seoul buttons each start AirBusHowActivity
 * with that same tab plus a "dir" extra of 0 or 1. The back button only finishes the screen.
 */
package mobileis.airbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class AirbusDirectionActivity extends Activity {
	/**
	 * Taken from the "tab" extra, defaulting to 0, and passed on unchanged so the next screen
	 * highlights the same tab.
	 */
	int mTab;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airbus_direction_activity);
        
        // 창 초기화
        mTab = getIntent().getIntExtra("tab", 0);
		TabView v = (TabView) findViewById(R.id.tab);
		v.setTabIndex(mTab);
		
        // 뒤로 가기 버튼
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}			
		});
		
        // 공항 버튼
		ImageButton airportBtn = (ImageButton) findViewById(R.id.airport_btn);		
		airportBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(AirbusDirectionActivity.this, AirBusHowActivity.class);
				intent.putExtra("tab", mTab);
				intent.putExtra("dir", 0);
				startActivity(intent);
			}			
		});
		
        // 서울 버튼
		ImageButton seoulBtn = (ImageButton) findViewById(R.id.seoul_btn);		
		seoulBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(AirbusDirectionActivity.this, AirBusHowActivity.class);
				intent.putExtra("tab", mTab);
				intent.putExtra("dir", 1);
				startActivity(intent);
			}			
		});
			
    }
}
