/*
 * Finds, in the local airbus_station table, the station nearest a given position among those
 * served in the chosen direction, and reports progress through a Handler. toWhere 0 checks
 * numToAirport and any other value checks numToOther; a row counts only if that number is above
 * zero. resultItem holds a copy of the nearest qualifying row when message 0 is sent, and stays
 * null if no row qualifies.
 */
package mobileis.airbus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.Hashtable;

class BusstopSearchThread implements Runnable {
	/**
	 * lati and longi are in microdegrees, as GeoPoint uses.
	 */
	int lati;
	int longi;
	Handler resultHandler;
	DBHelper dbHelper;
	BusstopSearchThread(Context target, Handler handler, int ilati, int ilongi, int toWhere){
		resultHandler = handler;
		lati = ilati;
		longi = ilongi;
		dbHelper = new DBHelper(target);
		toW = toWhere;
	}
	ListItem resultItem = null;
	int toW;
	
	public void run() {
		try{
			if(!Thread.currentThread().isInterrupted()){
				
				SQLiteDatabase db = dbHelper.getReadableDatabase();
		    	Cursor cursor = db.rawQuery("SELECT * FROM airbus_station", null);
		    	// Squared distance in km²; the start value is far larger than any real distance,
		    	// so the first qualifying row always replaces it.
		    	double minLen = 1E9;
		    	
				while(cursor.moveToNext()){
					ListItem data = new ListItem();
        			for(int i = 0; i < cursor.getColumnCount(); i++){
        				// Column 0 is not copied into the item.
        				if(i==0) continue;
        				String key = cursor.getColumnName(i);
        				String value = cursor.getString(i);
            			if(key != null && value != null) data.put(key, value);
        			}
        			boolean check = false;
        			String numToAirport = (String)data.get("numToAirport");
        			String numToOther = (String)data.get("numToOther");
        			if(toW==0){
        				// A missing or non-numeric count throws NumberFormatException, which ends
        				// the scan with message -2.
        				int num = Integer.parseInt(numToAirport);
        				if(num>0) check = true;
        			}else{
        				int num = Integer.parseInt(numToOther);
        				if(num>0) check = true;
        			}
        			if(check){
	        			String latitude = (String)data.get("stationGpsY");
	                	String longitude = (String)data.get("stationGpsX");
	                	double dlat = Double.parseDouble(latitude);
	        			double dlong = Double.parseDouble(longitude);
	                	double deltalat = lati*1E-6-dlat;
	                	double deltalong = longi*1E-6-dlong;
	                	
	                	// 위도 1도 = 111km, 경도 1도 = 88km (북위 37.5도)
	                	deltalat *= 111;
	                	// Scales degrees to approximate km, e.g. 0.01° in both gives 1.11 and
	                	// 0.88, so lenSqr is about 2.0065.
	                	deltalong *= 88;
	                	double lenSqr = deltalat*deltalat+deltalong*deltalong;
	                	// Strict less-than keeps the first of equally near rows.
	                	if(lenSqr<minLen){
	                		minLen = lenSqr;
	                		if(resultItem !=null) resultItem.clear();
	                		resultItem = (ListItem)data.clone();
	                	}
        			}
				}
				cursor.close();
				dbHelper.close();
				Thread.sleep(100);
			
				resultHandler.sendEmptyMessage(0);
			
			}
		}catch(InterruptedException e){
			// Interruption during the sleep reports -1 instead of 0.
			resultHandler.sendEmptyMessage(-1);
		}catch(Exception e){
			resultHandler.sendEmptyMessage(-2);
		}finally{
			// -3 is sent after 0, -1 or -2, and also when the thread was interrupted before
			// starting; 1 then follows it.
			resultHandler.sendEmptyMessage(-3);
		}
		
		resultHandler.sendEmptyMessage(1);
	}
	class ListItem extends Hashtable{}
}
