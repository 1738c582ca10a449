/*
 * Posts an XML body with a SOAPAction header and sends an empty message 0 to the handler when
 * finished. `result` holds the response on 200 and stays empty otherwise.
 */
package mobileis.airbus;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpSoapActionThread extends Thread {
	
    String address, result, soapAction, xmlData;
    Handler httpHandler;      // 완료 통지 핸들러
    
    HttpSoapActionThread(String addr, String action, String data, Handler handler)
    {
		address  = addr;
		soapAction = action;
		xmlData = data;
        result = "";
        httpHandler = handler;    	
    }
    
   	public void run()
    {
    	try{
	    	URL url = new URL(address);
		
			// 데이터 length구하기...
			String strDataLength = String.format("%d", xmlData.length());		
		
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
			// The SOAPAction header carries the action given to the constructor.
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setRequestProperty("Cotent-Length", strDataLength);
						
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(xmlData);
			wr.flush();   
						
			StringBuilder html = new StringBuilder();
			// Any other status leaves `result` empty.
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
			{    			
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while(true)
				{
    		        String line = br.readLine();
				    if (line == null) break;
				    html.append(line + '\n');
				}
				br.close();
				result = html.toString();
				Log.d("HttpSoapActionThread result=", result);
			}
			conn.disconnect();
    	}
    	catch(Exception ex)
    	{
	        Log.d("HttpSoapActionThread", ex.toString());
    	}
        // Sent after success or failure alike.
        httpHandler.sendEmptyMessage(0);
    }
}
