/*
 * Shows the terms of use and returns the user's choice through the two buttons. onCreate wires the
 * buttons, then starts an AdvancedHttpDownThread for the terms url and the device id on a separate
 * Thread. The download reports to mDownLoadedHandler. On what 0, the handler parses
 * mDownThread.result as XML and puts the text of its "contents" element into termText. On what -2,
 * it shows a network-error toast.
 */
package mobileis.airbus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows the terms of use. Agree returns RESULT_OK; disagree or Back returns RESULT_CANCELED and
 * HomeActivity then closes the app.
 */
public class TermsActivity extends Activity {
	AdvancedHttpDownThread mDownThread;
	Thread mMainDownThread;
	TextView termText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_activity);

		termText = (TextView) findViewById(R.id.term);

		// 동의
		ImageButton agreeBtn = (ImageButton) findViewById(R.id.agree);
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				// Called right after finish so that this screen closes with the view_up2
				// animation, while the screen underneath holds still.
				overridePendingTransition(R.anim.hold, R.anim.view_up2);
			}
		});

		// 거부
		ImageButton disagreeBtn = (ImageButton) findViewById(R.id.disagree);
		disagreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.hold, R.anim.view_up2);
			}
		});

		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The device id goes to the download thread together with the terms url.
		String deviceId = telManager.getDeviceId();

		String urlText = getResources().getString(R.string.url_getterms);
		mDownThread = new AdvancedHttpDownThread(urlText, mDownLoadedHandler, deviceId);
		mMainDownThread = new Thread(mDownThread);
		// The download runs off the main thread. Its results come back through mDownLoadedHandler,
		// which was created with the activity and so runs on the main thread, where termText may
		// be changed.
		mMainDownThread.start();
	}

	/**
	 * what 0: the terms are in the "contents" of the <result> element; -2 shows a network error.
	 */
	Handler mDownLoadedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					// Any failure while parsing or reading lands in the catch below, which leaves
					// termText as it was and shows nothing.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream istream = new ByteArrayInputStream(mDownThread.result.getBytes("utf-8"));
					Document doc = builder.parse(istream);
					Element root = doc.getDocumentElement();

					// Maps each element name directly under a <result> element to the value of
					// that element's first child node; a name repeated later replaces the earlier
					// entry.
					Hashtable terms = new Hashtable();
					NodeList items = root.getElementsByTagName("result");
					for (int i = 0; i < items.getLength(); i++) {
						NodeList _child = items.item(i).getChildNodes();
						for (int j = 0; j < _child.getLength(); j++) {
							Node _ele = _child.item(j);
							if (_ele.getNodeType() == Node.ELEMENT_NODE && _ele.getFirstChild() != null)
								terms.put(_ele.getNodeName(), _ele.getFirstChild().getNodeValue());
						}
					}
					// Without a "contents" element, the lookup gives null.
					termText.setText((String) terms.get("contents"));
				} catch (Exception e) {
				}
			} else if (msg.what == -2) {
				// Any what other than 0 or -2 is ignored.
				String networkErr = getResources().getString(R.string.network_error);
				Toast.makeText(TermsActivity.this, networkErr, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
