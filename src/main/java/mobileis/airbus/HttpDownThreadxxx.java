/*
 * Builds the same token-carrying address as HttpDownThread2 and makes a single GET with no
 * progress messages. It sends an empty message 0 when done; `result` holds the body only on a 200
 * response.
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

// 지정한 URL에서 파일을 다운로드
class HttpDownThreadxxx extends Thread {
    String address, result;
    Handler httpHandler;  

    HttpDownThreadxxx(String addr, Handler handler, String deviceId)
    {
    	// 년월일시분초 구하기
    	SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
    	Date now = new Date();
    	String strNow = sdfNow.format(now);    	
    	String authToken = String.format("%s|%s", strNow, deviceId);   	
    	// AES알고리즘을 이용하여 인크립션
    	String encodedAuth = "";
    	try {
			encodedAuth = AES.encrypt(authToken);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    	
    	// A trailing '?' gets the parameters directly; otherwise they are appended after '&'.
    	if (addr.charAt(addr.length()-1) == '?'){
    		address = String.format("%sconsumerkey=%s&authToken=%s", addr, AES.CONSUMER_KEY, encodedAuth);    	    	
    	}
    	else{
    		address = String.format("%s&consumerkey=%s&authToken=%s", addr, AES.CONSUMER_KEY, encodedAuth);
    	}
    	
        result = "";
        httpHandler = handler;    	
    }

    public void run() {
	    StringBuilder html = new StringBuilder();
	    try {
	        // connection 생성
	    	URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        if (conn != null) { // 연결되었으면.
	            conn.setConnectTimeout(10000);
	            conn.setUseCaches(false);
	            // Any other status leaves `result` empty.
	            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                while (true) {
	                    String line = br.readLine();
	                    if (line == null) break;
	                    html.append(line + '\n');
	                }
	                br.close();
	                result = html.toString();
	                Log.d("HttpDownThread", result);
	            }
	            conn.disconnect();
	        }

	    } catch (Exception ex) {
	        Log.d("HttpDownThread", ex.toString());
	    }
	    // Sent whether the request succeeded or threw.
	    httpHandler.sendEmptyMessage(0);
    }
}
