/*
 * Keeps the app's local SQLite store "AirBus.db", holding bookmarks, recent route and stop
 * searches, a version record and the airbus_* route and timetable tables. Bookmarks share the bus
 * table and are told apart by a type code: "0" for a route, "1" for a stop, "2" for a
 * stop-and-route pair. The line and busstop search tables use a check-then-add-or-update path so
 * that a repeated search refreshes its row. Most methods open the database through the helper and
 * call close() before returning. The airbus_* add methods instead write into a database handle the
 * caller passes in and leave it open.
 */
package mobileis.airbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class DBHelper extends SQLiteOpenHelper {
    static String dbVersion = "";
    static String dbUpdateDate = "";
    static boolean dbUpdate = false;
    
    /**
     * Schema version 2 is passed to SQLiteOpenHelper; a device holding an older version runs
     * onUpgrade on first open, and a new install runs onCreate.
     */
    public DBHelper(Context context) {
        super(context, "AirBus.db", null, 2);
    }
    
    /**
     * Builds all nine tables on first open. Every column except _id is TEXT, so numbers such as
     * hour, seq or routePrice are stored and compared as strings.
     */
    public void onCreate(SQLiteDatabase db) {
        
        String mySQL = "CREATE TABLE bus ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, hash TEXT, routeNo TEXT, stationNo TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE line ( _id INTEGER PRIMARY KEY AUTOINCREMENT, routeNo TEXT, routeType TEXT, hash TEXT, addDate TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE busstop ( _id INTEGER PRIMARY KEY AUTOINCREMENT, stationNo TEXT, stationName TEXT, hash TEXT, addDate TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE version ( _id INTEGER PRIMARY KEY AUTOINCREMENT, programVersion TEXT, agreementVersion TEXT, databaseVersion TEXT);";
        db.execSQL(mySQL);
        
        mySQL = "CREATE TABLE airbus_station ( _id INTEGER PRIMARY KEY AUTOINCREMENT, stationId TEXT, stationName TEXT, stationNo TEXT, stationGpsX TEXT, stationGpsY TEXT, sectionId TEXT, numToAirport TEXT, numToOther TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE airbus_route ( _id INTEGER PRIMARY KEY AUTOINCREMENT, routeId TEXT, routeNo TEXT, routeGrade TEXT, startStationName TEXT, endStationName TEXT, firstBusTime TEXT, lastBusTime TEXT, routeLength TEXT, routeType TEXT, busInterval TEXT, routeDesc TEXT, routePrice TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE airbus_relation ( _id INTEGER PRIMARY KEY AUTOINCREMENT, routeId TEXT, stationId TEXT, seq TEXT, direction TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE airbus_dispatchtime ( _id INTEGER PRIMARY KEY AUTOINCREMENT, routeId TEXT, hour TEXT, minuteToAirport TEXT, minuteToSeoul TEXT);";
        db.execSQL(mySQL);
        mySQL = "CREATE TABLE airbus_stationtime ( _id INTEGER PRIMARY KEY AUTOINCREMENT, stationId TEXT, routeId TEXT, hour TEXT, minute TEXT);";
        db.execSQL(mySQL);

        // Seeds the single version row that the Update*Version and get*Version methods rely on;
        // without it their updates change nothing and their reads return "".
        mySQL = "INSERT INTO version (programVersion, agreementVersion, databaseVersion) VALUES ";
        mySQL += "('20110428_1','0','0');";
        
        db.execSQL(mySQL);
    }
    
    /**
     * Drops every table and rebuilds through onCreate, so any version change wipes saved bookmarks
     * and search history as well as timetable data, and resets the version row to its seed values.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS bus");
        db.execSQL("DROP TABLE IF EXISTS line");
        db.execSQL("DROP TABLE IF EXISTS busstop");
        db.execSQL("DROP TABLE IF EXISTS version");
        
        db.execSQL("DROP TABLE IF EXISTS airbus");
        db.execSQL("DROP TABLE IF EXISTS airbus_station");
        db.execSQL("DROP TABLE IF EXISTS airbus_route");
        db.execSQL("DROP TABLE IF EXISTS airbus_relation");
        db.execSQL("DROP TABLE IF EXISTS airbus_dispatchtime");
        db.execSQL("DROP TABLE IF EXISTS airbus_stationtime");
        
        onCreate(db);
    }
    
/*
 * Bookmark (북마크) 관리 함수
 */  
    /**
     * 특정 노선을 북마크 탭에 추가하기 위한 함수
     * @param routeNo 버스노선번호
     * @param hash 북마크 탭에 보여질 전체 데이터
     */
    public long AddBookmarkByRouteNo(String routeNo, Hashtable hash) {
        // Inserts a route bookmark tagged type "0" and stores the whole hash in its toString()
        // form, e.g. {routeNo=6001, ...}. No duplicate check is made, so two calls leave two rows.
        // Returns the new row id, or -1 if SQLite rejected the insert.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("type", "0");
        cv.put("hash", hash.toString());
        cv.put("routeNo", routeNo);
        long rowId = db.insert("bus", null, cv);
        close();
        return rowId;
    }
    
    /**
     * Returns true when at least one type "0" row has this routeNo. A null routeNo returns false
     * without opening the database.
     */
    public boolean IsBookmarkByRouteNo(String routeNo) {
        boolean flag = false;
        if (routeNo != null) {
            SQLiteDatabase db = getReadableDatabase();
            String mySQL = "select * from bus where routeNo=? and type=?";
            String[] params = {
                routeNo,
                "0" 
            };
            Cursor c = db.rawQuery(mySQL, params);
            
            if (c.moveToNext()) { // 데이터가 있는 경우
                flag = true;
                close();
            }
            else { // 데이터가 없는 경우
                close();
            }
            c.close();
        }
        return flag;
    }
    
    /**
     * Removes every type "0" row with this routeNo, including duplicates left by repeated
     * AddBookmarkByRouteNo calls; null does nothing.
     */
    public void DeleteBookmarkByRouteNo(String routeNo) {
        if (routeNo != null) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = "routeNo=? and type=?";
            String[] whereArgs = {
                routeNo,
                "0" 
            };
            db.delete("bus", whereClause, whereArgs);
            close();
        }
    }
    
    /**
     * 특정 정류장을 북마크 탭에 추가하기 위한 함수
     * @param stationNo 정류장번호
     * @param hash 북마크 탭에 보여질 전체 데이터
     */
    public long AddBookmarkByStationNo(String stationNo, Hashtable hash) {
        // Same as the route version but tagged type "1" and keyed on stationNo; routeNo stays NULL
        // in this row.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("type", "1");
        cv.put("hash", hash.toString());
        cv.put("stationNo", stationNo);
        long rowId = db.insert("bus", null, cv);
        close();
        return rowId;
    }
    
    /**
     * The type filter keeps a stop bookmark separate from a type "2" pair bookmark that shares the
     * same stationNo.
     */
    public boolean IsBookmarkByStationNo(String stationNo) {
        boolean flag = false;
        if (stationNo != null) {
            SQLiteDatabase db = getReadableDatabase();
            String mySQL = "select * from bus where stationNo=? and type=?";
            String[] params = {
                stationNo,
                "1" 
            };
            Cursor c = db.rawQuery(mySQL, params);
            
            if (c.moveToNext()) { // 데이터가 있는 경우
                flag = true;
                close();
            }
            else { // 데이터가 없는 경우
                close();
            }
            c.close();
        }
        return flag;
    }
    
    /**
     * Deletes only type "1" rows, so pair bookmarks for the same stop survive.
     */
    public void DeleteBookmarkByStationNo(String stationNo) {
        if (stationNo != null) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = "stationNo=? and type=?";
            String[] whereArgs = {
                stationNo, 
                "1" 
            };
            db.delete("bus", whereClause, whereArgs);
            close();
        }
    }
    
    /**
     * 정류장/버스 번호 검색 정보를 북마크 탭에 추가하기 위한 함수
     * @param stationNo 정류장번호
     * @param routeNo 버스노선번호
     * @param hash 북마크 탭에 보여질 전체 데이터
     */
    public long AddBookmarkByStationNoAndRouteNo(String stationNo, String routeNo, Hashtable hash) {
        // Type "2" rows carry both stationNo and routeNo, and the Is and Delete methods below
        // match on both together with the type.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("type", "2");
        cv.put("hash", hash.toString());
        cv.put("stationNo", stationNo);
        cv.put("routeNo", routeNo);
        long rowId = db.insert("bus", null, cv);
        close();
        return rowId;
    }
    
    /**
     * 정류장/버스 번호 검색 정보가 북마크 탭에 추가되어 있는지 검색하기 위한 함수
     * @param stationNo 정류장번호
     * @param routeNo 버스노선번호
     * @return true/false
     */
    public boolean IsBookmarkByStationNoAndRouteNo(String stationNo, String routeNo) {
        boolean flag = false;
        // Both keys must be non-null; if either is null the method returns false without a query.
        if ((stationNo != null) && (routeNo != null)) {
            SQLiteDatabase db = getReadableDatabase();
            String mySQL = "select * from bus where stationNo=? and routeNo=? and type=?";
            String[] params = {
                stationNo,
                routeNo,
                "2" 
            };
            Cursor c = db.rawQuery(mySQL, params);
            
            if (c.moveToNext()) { // 데이터가 있는 경우
                flag = true;
                close();
            }
            else { // 데이터가 없는 경우
                close();
            }
            c.close();
        }
        return flag;
    }
    
    /**
     * 정류장/버스 번호 검색 정보를 북마크 탭에서 삭제하기 위한 함수
     * @param stationNo 정류장번호
     * @param routeNo 버스노선번호
     */
    public void DeleteBookmarkByStationNoAndRouteNo(String stationNo, String routeNo) {
        if ((stationNo != null) && (routeNo != null)) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = "stationNo=? and routeNo=? and type=?";
            String[] whereArgs = {
                stationNo,
                routeNo,
                "2" 
            };
            db.delete("bus", whereClause, whereArgs);
            close();
        }
    }
    
    /** 
     * Line 검색 정보 추가 또는 업데이트를 위한 함수
     * @param hash 노선 검색 정보
     */
    public void InsertBookmarkOnLine(Hashtable hash) {
        // Upsert by routeNo: IsBookmarkOnLine opens and closes the helper, then Update or Add
        // opens it again. The check and the write therefore run as separate openings, not in one
        // transaction.
        if (IsBookmarkOnLine(hash) == true) {
            UpdateBookmarkOnLine(hash); // 이미 등록 되어 있는 경우 업데이트
        } else {
            AddBookmarkOnLine(hash); // 등록 되어 있지 않은 경우 추가
        }
    }
    
    /**
     * 특정 노선을 추가하기 위한 함수
     * @param hash 노선 검색 정보
     */
    public long AddBookmarkOnLine(Hashtable hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // routeNo and routeType are cast from the hash, so a value that is present but not a
        // String throws ClassCastException. A missing key stores NULL in that column.
        cv.put("routeNo", (String)hash.get("routeNo"));
        cv.put("routeType", (String)hash.get("routeType"));
        cv.put("hash", hash.toString());
        
        // The timestamp has only month, day, hour and minute, with no year, e.g. "03/05 14:07".
        SimpleDateFormat dataFormat = new SimpleDateFormat("MM/dd HH:mm");
        Date date = new Date(); 
        cv.put("addDate", dataFormat.format(date));
        
        long rowId = db.insert("line", null, cv);
        close();
        return rowId;
    }
    
    /**
     * 특정 노선이 등록되어 있는지 확인하기 위한 함수
     * @param hash 노선 검색 정보
     * @return true/false
     */
    public boolean IsBookmarkOnLine(Hashtable hash) {
        // Looks up by routeNo alone. routeType and the rest of the hash take no part in the match.
        boolean flag = false;
        SQLiteDatabase db = getReadableDatabase();
        String mySQL = "select * from line where routeNo=?";
        String[] params = {
            (String)hash.get("routeNo")
        };
        Cursor c = db.rawQuery(mySQL, params);
        
        if (c.moveToNext()) { // 데이터가 있는 경우
            flag = true;
            close();
        }
        else { // 데이터가 없는 경우
            close();
        }
        c.close();
        return flag;
    }
    
    /**
     * 등록된 특정 노선을 삭제하기 위한 함수
     * @param hash 노선 검색 정보
     */
    public void DeleteBookmarkOnLine(Hashtable hash) {
        SQLiteDatabase db = getWritableDatabase();
        // Matches on routeNo only, so every line row with that number is removed.
        String whereClause = "routeNo=?";
        String[] whereArgs = {
            (String)hash.get("routeNo")
        };
        db.delete("line", whereClause, whereArgs);
    }
    
    /**
     * Line 정보를 업데이트 하기 위한 함수
     * @param hash 노선 검색 정보
     */
    public void UpdateBookmarkOnLine(Hashtable hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Only hash and addDate are rewritten. routeType keeps the value stored when the row was
        // first added.
        cv.put("hash", hash.toString());
        SimpleDateFormat dataFormat = new SimpleDateFormat("MM/dd HH:mm");
        Date date = new Date(); 
        cv.put("addDate", dataFormat.format(date));
        
        String whereClause = "routeNo=?";
        String[] whereArgs = {
            (String)hash.get("routeNo")
        };
        db.update("line", cv, whereClause, whereArgs);
        close();
    }

    /**
     * Busstop 검색 정보 추가 또는 업데이트를 위한 함수
     * @param hash 정류장 검색 정보
     */
    public void InsertBookmarkOnBusstop(Hashtable hash) {
        // Upsert for stops, matched on the pair stationName and stationNo rather than on the
        // number alone.
        if (IsBookmarkOnBusstop(hash) == true) {
            UpdateBookmarkOnBusstop(hash); // 이미 등록 되어 있는 경우 업데이트
        } else {
            AddBookmarkOnBusstop(hash); // 등록 되어 있지 않은 경우 추가
        }
    }
    
    /**
     * 특정 정류장을 추가하기 위한 함수
     * @param hash 정류장 검색 정보
     */
    public long AddBookmarkOnBusstop(Hashtable hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A missing stationNo or stationName key stores NULL in that column.
        cv.put("stationNo", (String)hash.get("stationNo"));
        cv.put("stationName", (String)hash.get("stationName"));
        cv.put("hash", hash.toString());
        
        SimpleDateFormat dataFormat = new SimpleDateFormat("MM/dd HH:mm");
        Date date = new Date(); 
        cv.put("addDate", dataFormat.format(date));
        
        long rowId = db.insert("busstop", null, cv);
        close();
        return rowId;
    }
    
    /**
     * 특정 정류장이 등록되어 있는지 확인하기 위한 함수
     * @param hash 정류장 검색 정보
     * @return true/false
     */
    public boolean IsBookmarkOnBusstop(Hashtable hash) {
        boolean flag = false;
        SQLiteDatabase db = getReadableDatabase();
        // Both stationName and stationNo must match, so the same number under a different name
        // counts as a new entry.
        String mySQL = "select * from busstop where stationName=? and stationNo=?";
        String[] params = {
            (String)hash.get("stationName"),
            (String)hash.get("stationNo") 
        };
        Cursor c = db.rawQuery(mySQL, params);
        
        if (c.moveToNext()) { // 데이터가 있는 경우
            flag = true;
            close();
        }
        else { // 데이터가 없는 경우
            close();
        }
        c.close();
        return flag;
    }
    
    /**
     * 등록된 특정 정류장을 삭제하기 위한 함수
     * @param hash 정류장 검색 정보
     */
    public void DeleteBookmarkOnBusstop(Hashtable hash) {
        SQLiteDatabase db = getReadableDatabase();
        // Uses the same two-key match as IsBookmarkOnBusstop and removes all rows that fit it.
        String whereClause = "stationName=? and stationNo=?";
        String[] whereArgs = {
            (String)hash.get("stationName"),
            (String)hash.get("stationNo")
        };
        db.delete("busstop", whereClause, whereArgs);
    }
    
    /**
     * Busstop 정보를 업데이트 하기 위한 함수
     * @param hash 정류장 검색 정보
     */
    public void UpdateBookmarkOnBusstop(Hashtable hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hash", hash.toString());
        SimpleDateFormat dataFormat = new SimpleDateFormat("MM/dd HH:mm");
        Date date = new Date(); 
        cv.put("addDate", dataFormat.format(date));
        
        // Every busstop row matching both keys gets the new hash and timestamp; stationName and
        // stationNo themselves are left as they were.
        String whereClause = "stationName=? and stationNo=?";
        String[] whereArgs = {
            (String)hash.get("stationName"),
            (String)hash.get("stationNo")
        };
        db.update("busstop", cv, whereClause, whereArgs);
        close();
    }
    
    
    
    /**
     * Checks only the bus (bookmark) table; rows in line or busstop do not make this return false.
     * Fetching one row is enough to decide, and the cursor is closed on both paths.
     */
    public boolean isEmptyBookmarkData() {
        SQLiteDatabase db = getReadableDatabase();
        String mySQL = "select * from bus";
        Cursor c = db.rawQuery(mySQL, null);
        
        if (c.moveToNext()) {
            c.close();
            return false;
        }
        c.close();
        
        return true;
    }
    
    /**
     * A null where clause updates every row of version. onCreate seeds exactly one row, so this
     * sets the single stored value.
     */
    public void UpdateDatabaseVersion(String version) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("databaseVersion", version);
        db.update("version", cv, null, null);
        close();
    }
    
    /**
     * Same pattern as UpdateDatabaseVersion, for the agreementVersion column.
     */
    public void UpdateAgreementVersion(String version) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("agreementVersion", version);
        db.update("version", cv, null, null);
        close();
    }
    
    /**
     * Same pattern again, for programVersion; onUpgrade resets it to the seed value written in
     * onCreate.
     */
    public void UpdateProgramVersion(String version) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("programVersion", version);
        db.update("version", cv, null, null);
        close();
    }
    
    /**
     * Reads the first row the query returns. The seeded value is "0", which differs from the ""
     * returned when the table is empty.
     */
    public String getDatabaseVersion() {
        String str    = "";
        SQLiteDatabase db = getReadableDatabase();
        String mySQL = "SELECT databaseVersion FROM version";
        Cursor c = db.rawQuery(mySQL, null);
        
        // Returns "" only when version has no row. When a row exists, the helper stays open.
        if (c.moveToNext()) {
            str = c.getString(0);
            c.close();
        } else {
            c.close();
            close();
        }
        
        return str;
    }
    
    /**
     * Same read pattern as getDatabaseVersion, for agreementVersion.
     */
    public String getAgreementVersion() {
        String str    = "";
        SQLiteDatabase db = getReadableDatabase();
        String mySQL = "SELECT agreementVersion FROM version";
        Cursor c = db.rawQuery(mySQL, null);
        
        if (c.moveToNext()) {
            str = c.getString(0);
            c.close();
        } else {
            c.close();
            close();
        }
        
        return str;
    }
    
    /**
     * Same read pattern again, for programVersion.
     */
    public String getProgramVersion() {
        String str    = "";
        SQLiteDatabase db = getReadableDatabase();
        String mySQL = "SELECT programVersion FROM version";
        Cursor c = db.rawQuery(mySQL, null);
        
        if (c.moveToNext()) {
            str = c.getString(0);
            c.close();
        } else {
            c.close();
            close();
        }
        
        return str;
    }
    
    /**
     * Empties all five airbus_* tables but keeps their definitions. Bookmark, search and version
     * tables are not touched.
     */
    void deleteAirbusTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("airbus_station", null, null);
        db.delete("airbus_route", null, null);
        db.delete("airbus_relation", null, null);
        db.delete("airbus_dispatchtime", null, null);
        db.delete("airbus_stationtime", null, null);
        close();
    }
    
    /**
     * Copies every key of the item into a column of the same name, so item keys must match
     * airbus_station column names. An unknown key makes the insert fail and no row is added. The
     * caller owns db and must keep it open across the call.
     */
    public void addAirbusStationTable(SQLiteDatabase db, DatabaseActivity.ListItem stationItem) {
        ContentValues cv = new ContentValues();

        Enumeration enumKey = stationItem.keys();
        while(enumKey.hasMoreElements()){
            String key = (String)enumKey.nextElement();
            cv.put(key, (String)stationItem.get(key));
        }
        
        // Each row gets its own short transaction, and a caught SQLException leaves the
        // transaction unmarked so endTransaction rolls it back.
        try {
            db.beginTransaction();
            db.insert("airbus_station", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Copies the route item the same way as the station table, with two values rewritten before
     * they are stored.
     */
    public void addAirbusRouteTable(SQLiteDatabase db, DatabaseActivity.ListItem routeItem) {
        ContentValues cv = new ContentValues();

        Enumeration enumKey = routeItem.keys();
        while(enumKey.hasMoreElements()){
            String key = (String)enumKey.nextElement();
            String str = (String)routeItem.get(key);
            
            // Whatever type the item carries, the stored routeType is always "0".
            if (key.equals("routeType"))
                str = "0";
            // Only the first comma is replaced, e.g. "12,000" becomes "12#000" and "1,000,500"
            // becomes "1#000,500". A null routePrice value would throw NullPointerException here.
            if (key.equals("routePrice"))
                str = str.replaceFirst(",", "#");
            
            cv.put(key, str);
        }
        
        try {
            db.beginTransaction();
            db.insert("airbus_route", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Plain key-to-column copy into airbus_relation, with no rewriting of values.
     */
    public void addAirbusRelationTable(SQLiteDatabase db, DatabaseActivity.ListItem relationItem) {
        ContentValues cv = new ContentValues();

        Enumeration enumKey = relationItem.keys();
        while(enumKey.hasMoreElements()){
            String key = (String)enumKey.nextElement();
            cv.put(key, (String)relationItem.get(key));
        }
        
        try {
            db.beginTransaction();
            db.insert("airbus_relation", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Copies a dispatch-time item into airbus_dispatchtime, rewriting the hour before it is
     * stored.
     */
    public void addAirbusDispatchTimeTable(SQLiteDatabase db, DatabaseActivity.ListItem dispatchTimeItem) {
        
        ContentValues cv = new ContentValues();

        Enumeration enumKey = dispatchTimeItem.keys();
        while(enumKey.hasMoreElements()){
            String key = (String)enumKey.nextElement();
            String str = (String)dispatchTimeItem.get(key);
            // Pads the hour to two digits so stored text hours sort and compare in order, e.g. "7"
            // becomes "07" while "13" stays "13". A non-numeric hour throws NumberFormatException,
            // which the SQLException catch below does not cover.
            if (key.equals("hour")) {
                int val = Integer.parseInt(str);
                str = String.format("%02d", val);
            }
            
            cv.put(key, str);
        }
        
        try {
            db.beginTransaction();
            db.insert("airbus_dispatchtime", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            
        } finally {
            db.endTransaction();
        }
        
    }
    
    /**
     * Copies a stop-time item into airbus_stationtime, applying the same two-digit hour padding as
     * the dispatch table.
     */
    public void addAirbusStationTimeTable(SQLiteDatabase db, DatabaseActivity.ListItem stationTimeItem) {
        
        ContentValues cv = new ContentValues();

        Enumeration enumKey = stationTimeItem.keys();
        while(enumKey.hasMoreElements()){
            String key = (String)enumKey.nextElement();
            String str = (String)stationTimeItem.get(key);
            // Same two-digit padding as the dispatch table, e.g. "9" becomes "09".
            if (key.equals("hour")) {
                int val = Integer.parseInt(str);
                str = String.format("%02d", val);
            }
            
            cv.put(key, str);
        }
        
        try {
            db.beginTransaction();
            db.insert("airbus_stationtime", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            
        } finally {
            db.endTransaction();
        }
        
    }
    
    /**
     * Returns true when airbus_stationtime holds at least one time for this route at this stop. A
     * null for either id returns false before the database is opened.
     */
    public boolean checkBustimeTable(String stationId, String routeId) {
        boolean ret = false;
        
        if (stationId == null || routeId == null)
            return ret;
        
        SQLiteDatabase db = getReadableDatabase();
        String mySql = "SELECT * FROM airbus_stationtime WHERE routeId=? AND stationId=?";
        String[] params = {
            routeId,
            stationId
        };
        
        Cursor c = db.rawQuery(mySql, params);
        if (c.moveToNext()) { // 데이터가 있는 경우
            ret = true;
            close();
        }
        else { // 데이터가 없는 경우
            close();
        }
        c.close();
        
        return ret;
    }
}
