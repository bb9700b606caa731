/*
 * Records viewed items as rows carrying a fileid and type pair, their display fields and a time in
 * seconds since the epoch. Adding a row trims the oldest one once there are more than 100, so the
 * table stays at 100 after that point. The check method also refreshes the time of a pair it
 * finds, which moves the pair to the front of list, since list orders by time, newest first. The
 * clear method empties the whole table.
 */
package com.brinotra.forshared.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryDB extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private String errorMsg = "";
	
	public HistoryDB(Context ctx) {
		super(ctx, ctx.getApplicationContext().getPackageName() + "_history.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	       db.execSQL("CREATE TABLE history (" +
	                       "id INTEGER PRIMARY KEY AUTOINCREMENT," +
	                       "fileid TEXT," +
	                       "type TEXT," +
	                       "name TEXT," +
	                       "thumb TEXT," +
	                       "info TEXT," +
	                       "icon TEXT,"+
	                       "time TEXT" +
	                       ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	       db.execSQL("DROP TABLE IF EXISTS history");
	       onCreate(db);
	}
	
	public boolean add(String fileid, String type, String name, String thumb, String info, String icon) {
	       try {
	    	   // The time is in whole seconds, so two adds within the same second get equal times.
	    	   long timestamp = System.currentTimeMillis() / 1000;
	     	   SQLiteDatabase database = this.getWritableDatabase();

		       ContentValues values = new ContentValues();
		       values.put("fileid", fileid);
	           values.put("type", type);
		       values.put("name", name);
		       values.put("thumb", thumb);
		       values.put("info", info);
		       values.put("icon", icon);
		       // The long is stored in a TEXT column and becomes decimal text, the same form that
		       // updateTime writes.
		       values.put("time", timestamp);

		       database.insert("history", null, values);

		       // drop the oldest entry once the history grows past 100
		       if (this.count() > 100)
		    	   deleteOld();
		       
		       return true;
		 } 
		 catch (SQLException e) {
			 errorMsg = e.getMessage();
		 }
	     return false;
	}
	
	public String getError() {
		return errorMsg;
	}
	
	/**
	 * Has a side effect: when the pair exists, its time is set to now through updateTime before
	 * true is returned. Calling check for an existing pair therefore moves it to the top of list.
	 */
	public boolean check(String fileid, String type) {
		 SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;

		try {
			 cursor = db.rawQuery("SELECT id FROM history WHERE fileid = ? AND type = ? LIMIT 1", new String[]{String.valueOf(fileid), String.valueOf(type)});
			 if (cursor != null && cursor.moveToFirst()) {
				 int rowId = cursor.getInt(0);
				 if (rowId > 0) {
					 updateTime(fileid, type);
					 return true;
				 }
			 }
		 }
		 finally {
			 if (cursor != null) {
				 cursor.close();
			 }
		 }

		return false;
	}
	
	/**
	 * Sets the time of every row matching the fileid and type to the current second; an
	 * SQLException is ignored, so the old time may silently stay.
	 */
	public void updateTime(String fileid, String type) {
		long timestamp = System.currentTimeMillis() / 1000;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.execSQL("UPDATE history SET time = ? WHERE fileid = ? AND type = ?", new Object[]{String.valueOf(timestamp), String.valueOf(fileid), String.valueOf(type)});
		}
		catch (SQLException ignored) {
			
		}
	}
	
	public int count() {
		return (int)DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "history");
	}
	
	/**
	 * Deletes the single row with the smallest time, which add calls after each insert. With 101
	 * rows, this takes the count back to 100.
	 */
	public void deleteOld() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// When several rows share the oldest time, LIMIT 1 removes just one of them, and SQLite
		// chooses which.
		db.execSQL("DELETE FROM history WHERE id IN (SELECT id FROM history ORDER BY time ASC LIMIT 1)");
	}
	
    public ArrayList<HashMap<String, String>> list() {
	    // Returns entries newest first by time, and the maps leave out the id and time columns.
	    String selectQuery = "SELECT * FROM history ORDER BY time DESC"; 

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = null;

	    ArrayList<HashMap<String, String>> historyListItems = new ArrayList<>();
        try {
	        cursor = db.rawQuery(selectQuery, null);
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	                    HashMap<String, String> map = new HashMap<>();
	                    map.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
	                    map.put("type", cursor.getString(cursor.getColumnIndex("type")));
	                    map.put("name", cursor.getString(cursor.getColumnIndex("name")));
	                    map.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
	                    map.put("info", cursor.getString(cursor.getColumnIndex("info")));
	                    map.put("icon", cursor.getString(cursor.getColumnIndex("icon")));
	                    historyListItems.add(map);
		            cursor.moveToNext();
	            }
	    	   }
	        }
	        finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
	        }
       
	    return historyListItems;
    }
    
    /**
     * Removes every row at once; because the id is AUTOINCREMENT, new rows keep taking higher ids
     * than any used before.
     */
    public void clear() {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("delete from history");
    }
}
