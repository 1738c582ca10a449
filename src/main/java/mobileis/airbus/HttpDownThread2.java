/*
 * Fetches a URL that carries an encrypted, time-stamped device token and reports progress to a
 * Handler. A first connection only reports the content length (message 0, arg1 = length). A second
 * connection is read line by line, sending message 1 with the running character count after each
 * line. Message 2 follows the read, message 3 reports an exception, and message 4 is always sent
 * last. The body ends up in `result`.
 */
package mobileis.airbus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

// 지정한 URL에서 파일을 다운로드하여 메시지를 전송한다.
class HttpDownThread2 extends Thread {
    /**
     * `result` stays empty unless the second request answers 200.
     */
    String address, result;
    Handler httpHandler;  

    HttpDownThread2(String addr, Handler handler, String deviceId)
    {
    	// 년월일시분초 구하기
    	SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
    	Date now = new Date();
    	String strNow = sdfNow.format(now);    	
    	// The token is the local time to the second followed by '|' and the device ID. If
    	// encryption throws, the request is still sent with an empty token.
    	String authToken = String.format("%s|%s", strNow, deviceId);   	
    	// AES알고리즘을 이용하여 인크립션
    	String encodedAuth = "";
    	try {
			encodedAuth = AES.encrypt(authToken);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    	
    	// An address ending in '?' gets the parameters added directly; any other address gets them
    	// after '&', so it must already hold a query.
    	if (addr.charAt(addr.length()-1) == '?'){
    		address = String.format("%sconsumerkey=%s&authToken=%s", addr, AES.CONSUMER_KEY, encodedAuth);    	    	
    	}
    	else{
    		address = String.format("%s&consumerkey=%s&authToken=%s", addr, AES.CONSUMER_KEY, encodedAuth);
    	}
    	
        result = "";
        httpHandler = handler;    	
    }

    public void run() 
    {
    	
	    StringBuilder html = new StringBuilder();
	    try {
	        // connection 생성
	    	int size = 0;
	    	URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            if (conn != null) {
                // 전체 데이터 길이를 전송
                int file_size = conn.getContentLength();
                // getContentLength gives -1 when the server sends no length.
                Message msg = Message.obtain(httpHandler, 0, file_size, 0);
                httpHandler.sendMessage(msg);
            }
            // This first connection only serves to report the length.
            conn.disconnect();
            
	    	
	    	url = new URL(address);
            conn = (HttpURLConnection)url.openConnection();
	            
	            if (conn != null) { // 연결되었으면.
	                conn.setConnectTimeout(10000);
	                conn.setUseCaches(false);
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                    while (true) {
	                        String line = br.readLine();
	                        if (line == null) break;
	                        // Counts characters without the line breaks, so the final arg1 can
	                        // differ from the content length in bytes.
	                        size += line.length();
	                        // 중간 중간 데이터 길이를 전송
	                        html.append(line + '\n');
	                        Message msg = Message.obtain(httpHandler, 1, size, 0);
	                        httpHandler.sendMessage(msg);
	                    }
	                    br.close();
	                    result = html.toString();
	                    Log.d("HttpDownThread", result);
	                }
	                conn.disconnect();
	                // 읽기를 완료하였을 경우
	                Message msg = Message.obtain(httpHandler, 2, 0, 0);
	                httpHandler.sendMessage(msg);
	            }

	    } catch (Exception ex) {
	        Log.d("HttpDownThread", ex.toString());
            Message msg = Message.obtain(httpHandler, 3, 0, 0);
            httpHandler.sendMessage(msg);
	    }
	    // 작업 완료
	    Message msg = Message.obtain(httpHandler, 4, 0, 0);
        httpHandler.sendMessage(msg);
    }
}
