/*
 * Builds an authenticated GET address in the constructor, then, when run on a worker thread, reads
 * the response body line by line into result. Each handler message carries this instance as obj,
 * so the receiver can read result from it. Messages always arrive in a fixed order: 0 after a
 * completed attempt, -1 if the pause is interrupted or -2 for any other exception, then -3 from
 * the finally block and 1 last.
 */
package mobileis.airbus;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads the text body of one GET request and reports progress to the handler as messages
 * carrying this download; the caller reads result afterwards.
 */
class AdvancedHttpDownThread implements Runnable {
	String result;
	String address;
	Handler httpHandler;

	AdvancedHttpDownThread(String addr, Handler handler, String deviceId) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentTime = new Date();
		String dTime = format.format(currentTime);

		// The token is a 14-digit local timestamp, a pipe and the device id; if encryption throws,
		// the trace is printed and encodedAuth stays as initialised.
		String authToken = String.format("%s|%s", dTime, deviceId);
		String encodedAuth = "";
		try {
			encodedAuth = AES.encrypt(authToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// addr must be non-empty or charAt throws; a trailing '?' means the query has just
		// started, so parameters follow directly, otherwise they are joined with '&'.
		if (addr.charAt(addr.length() - 1) == '?')
			address = String.format("%sconsumerkey=%s&authToken=%s", addr,
					AES.CONSUMER_KEY, encodedAuth);
		else
			address = String.format(
					"%s&consumerkey=%s&authToken=%s", addr, AES.CONSUMER_KEY,
					encodedAuth);

		result = "";
		httpHandler = handler;
	}

	public void run() {
		try {
			if (!Thread.currentThread().isInterrupted()) {
				BufferedReader bufreader = null;
				StringBuilder urlString = new StringBuilder();

				URL url = new URL(address);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				if (conn != null) {
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setUseCaches(false);
					// A non-200 response skips reading, leaving result empty, yet message 0 is
					// still sent.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						bufreader = new BufferedReader(new InputStreamReader(
								conn.getInputStream()));
						for (;;) {
							String line = bufreader.readLine();
							if (line == null)
								break;
							urlString.append(line + '\n');
						}
						bufreader.close();
						result = urlString.toString();
						Log.d("HttpDownThread", result);
					}

					conn.disconnect();
				}
				// Stops a thread for a short time.
				Thread.sleep(100);
				httpHandler.obtainMessage(0, this).sendToTarget();
			}
		} catch (InterruptedException e) {
			httpHandler.obtainMessage(-1, this).sendToTarget();
		} catch (Exception e) {
			httpHandler.obtainMessage(-2, this).sendToTarget();
		} finally {
			httpHandler.obtainMessage(-3, this).sendToTarget();
		}
		httpHandler.obtainMessage(1, this).sendToTarget();
	}
}
