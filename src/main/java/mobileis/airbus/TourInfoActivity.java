/*
 * Shows the url_tour page in a WebView with JavaScript on and built-in zoom controls off. The view
 * stays hidden until the first page finishes, and the spinner shows while followed links load.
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

public class TourInfoActivity extends Activity {
	WebView mWeb;
	ProgressBar mLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_info_activity);

		mLoading = (ProgressBar)findViewById(R.id.loading);
		mWeb = (WebView)findViewById(R.id.web);
        mWeb.setWebViewClient(new MyWebClient());
 
        WebSettings set = mWeb.getSettings(); //웹뷰의 세팅을 가져옴
        set.setJavaScriptEnabled(true); //자바스크립트를 사용할수 있는옵션 true
        set.setBuiltInZoomControls(false); //줌인줌아웃 가능하게 할지 설정.. false

        String strUrl = getResources().getString(R.string.url_tour);
        mWeb.loadUrl(strUrl);
        // The view stays hidden until onPageFinished reveals it, so partly loaded content is not
        // shown.
        mWeb.setVisibility(View.INVISIBLE);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
				finish();
			}
		});
	}

	class  MyWebClient extends WebViewClient
    {  
        /**
         * Loads every clicked link in this same view. Returning true tells the WebView the URL has
         * been handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	mLoading.setVisibility(View.VISIBLE);
            view.loadUrl(url); //클릭시 새창이 안뜨게
            return true;
        }
        
        /**
         * Runs after each page load: hides the spinner and makes sure the view is visible.
         */
        @Override
		public void onPageFinished(WebView view, String url) {
			mLoading.setVisibility(View.INVISIBLE);
			mWeb.setVisibility(View.VISIBLE);
		}
        
	} 

}
