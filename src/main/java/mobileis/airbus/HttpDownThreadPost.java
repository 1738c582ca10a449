/*
 * Sends a form of string pairs from a Hashtable as an HTTP POST. It always notifies the handler
 * with an empty message 0 when done. `result` holds the response body on 200 and stays empty
 * otherwise.
 */
package mobileis.airbus;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

class HttpDownThreadPost extends Thread {
    String address, result;
    Handler httpHandler;  
    
    Hashtable dataTable;
    
    HttpDownThreadPost(String addr, Hashtable data, Handler handler)
    {
        address = addr;
        result = "";
        httpHandler = handler;
        dataTable = data;
    }

    public void run() 
    {

    	String data="";
        // Fields follow the Hashtable's key order. Each pair ends with '&', so {a: "x y"} becomes
        // "a=x+y&".
        Enumeration<String> enumerationKey = dataTable.keys();
        while(enumerationKey.hasMoreElements())
        {
        	String keyStr = enumerationKey.nextElement();
        	String valueStr = (String)dataTable.get(keyStr);
        	try {
        		// Values are URL-encoded as EUC-KR. If that encoding is unsupported, the pair is
        		// left out and only logged.
        		data += String.format("%s=%s",keyStr, URLEncoder.encode(valueStr,"euc_kr"))+"&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	
           Log.d("HttpDownThreadPost",data);
        }     
        
	    try {
	    	URL url = new URL(address);
	    	HttpURLConnection conn = (HttpURLConnection)url.openConnection();

	    			conn.setDefaultUseCaches(false);
	    	
	    			conn.setConnectTimeout(10000);
	    			
	    			conn.setDoInput(true);
	    			conn.setDoOutput(true);
	    			conn.setRequestMethod("POST");
	    			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
	    			
	    			// The writer uses the platform charset, but the URL-encoded body is plain
	    			// ASCII.
	    			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	    			wr.write(data);
	    			wr.flush();   
	    			
	    			StringBuilder html = new StringBuilder();
	    			
	    			// Reading the response code completes the request.
	    			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){

	    				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

	    				while(true){
	    					String line = br.readLine(); 
	    					if (line == null) break;
    						html.append(line + '\n');
	    				}
	    				br.close();
	    				result = html.toString();
	    				Log.d("HttpDownThreadPost",result);
	    			}
	    			conn.disconnect();

	    } catch (Exception ex) {
	        // toString is never null (Log.d throws on a null message, which would skip the final
	        // notification).
	        Log.d("HttpDownThreadPost", ex.toString());
	    }
	    // Sent on success and on failure, so the receiver tells them apart by whether `result` is
	    // empty.
	    httpHandler.sendEmptyMessage(0);
    }
}
