/*
 * Shows a web page whose URL comes from a string resource in a WebView with JavaScript enabled and
 * zoom controls off. The WebView stays hidden behind a progress bar until a page finishes loading.
 */
package mobileis.airbus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AllAirportInfoActivity extends Activity
{

	ProgressBar	mLoading;

	WebView	mWeb;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allairport_info_activity);

        mLoading = (ProgressBar)findViewById(R.id.loading);

        mWeb = (WebView)findViewById(R.id.web);
        mWeb.setWebViewClient(new MyWebClient());
        WebSettings mWebSetting = mWeb.getSettings();
        mWebSetting.setJavaScriptEnabled(true);
        mWebSetting.setBuiltInZoomControls(false);

        String strUrl = getResources().getString(R.string.url_allairport);
        mWeb.loadUrl(strUrl);

        // Stays hidden until onPageFinished first makes it visible.
        mWeb.setVisibility(View.INVISIBLE);

    }

    /**
     * Keeps link navigation inside this WebView and toggles the progress bar around each load.
     */
    class MyWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	mLoading.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            // Returning true after loading the URL here tells the WebView the navigation is
            // already handled.
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	mLoading.setVisibility(View.INVISIBLE);
        	mWeb.setVisibility(View.VISIBLE);
        }

    }

}
