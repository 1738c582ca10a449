/*
 * Shows airport information pages in a WebView that stays hidden until a page has finished
 * loading, with a progress bar shown meanwhile. MyWebClient keeps link clicks inside the same
 * WebView, showing the progress bar before each load. Its onPageFinished hides the bar and reveals
 * the WebView. The radio group switches between two fixed pages; each switch shows the progress
 * bar and relies on onPageFinished to hide it again.
 */
package mobileis.airbus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

public class AirportInfo extends Activity 	
		implements RadioGroup.OnCheckedChangeListener {
	ProgressBar mLoading;
	
	WebView mWeb;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airport_info_activity);
        
        mLoading=(ProgressBar) findViewById(R.id.loading); 
        
        // 웹 뷰 오픈
        mWeb = (WebView) findViewById(R.id.web);
        mWeb.setWebViewClient(new MyWebClient());
        WebSettings set = mWeb.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
		String strUrl = getResources().getString(R.string.url_airport);
		mWeb.loadUrl(strUrl);   
		// Loading runs asynchronously, so hiding the view right after starting the load keeps it
		// blank until onPageFinished makes it visible.
		mWeb.setVisibility(View.INVISIBLE);
		
		// 뒤로 가기 버튼
		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}			
		});
		
        // Radio 버튼 등록
    	RadioGroup radioGroup = (RadioGroup) findViewById(R.id.Group);
    	radioGroup.setOnCheckedChangeListener(this);
	}
	
	class MyWebClient extends WebViewClient
	{
		/**
		 * Loading the URL here and returning true tells the WebView the host handled it, so
		 * navigation stays in this view with the progress bar shown.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mLoading.setVisibility(View.VISIBLE);	
			view.loadUrl(url);
			return true;
		}
			
		public void onPageFinished(WebView view, String url)
		{
				mLoading.setVisibility(View.INVISIBLE);
				mWeb.setVisibility(View.VISIBLE);
		}
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
   		if(group.getId() == R.id.Group){
   			switch (checkedId) {
	   			case R.id.Red:
	   				mLoading.setVisibility(View.VISIBLE);
	   				mWeb.loadUrl("http://m.airport.kr");
	   				break;	   				
	   			case R.id.Green:
	   				mLoading.setVisibility(View.VISIBLE);
	   				mWeb.loadUrl("http://m.airport.kr/airport/traffic/bus/mbusList.iia");
	   				break;
	   			default : break;
   			}//end inner switch
   		}
   	}//end onchecked
   
}
