/*
 * Keeps a table of favorites, each identified by a fileid and type pair and carrying a name,
 * thumb, info and icon. The add method inserts a favorite, check tests whether a pair exists, and
 * update rewrites the fields of matching rows. The list method returns all favorites in insertion
 * order, and delete removes them by fileid alone. The last SQLException message from add or update
 * is kept in a field that getError returns.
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

public class FavoriteDB extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private String errorMsg = "";
	
	public FavoriteDB(Context ctx) {
		// Uses a database file of its own, named from the package name plus _favorite.db.
		super(ctx, ctx.getApplicationContext().getPackageName() + "_favorite.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	       db.execSQL("CREATE TABLE favorite (" +
	               "id INTEGER PRIMARY KEY AUTOINCREMENT," +
	         	   "fileid TEXT," +
	         	   "type TEXT," +
	         	   "name TEXT," +
	         	   "thumb TEXT," +
	         	   "info TEXT," +
	         	   "icon TEXT"+
	         	   ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	       db.execSQL("DROP TABLE IF EXISTS favorite");
	       onCreate(db);
	}
	
	/**
	 * Returns false only when an SQLException is thrown, with its message kept for getError().
	 * Nothing here stops the same pair from being added twice.
	 */
	public boolean add(String id, String type, String name, String thumb, String info, String icon) {
		try {
	        SQLiteDatabase database = this.getWritableDatabase();

	        ContentValues values = new ContentValues();
	        values.put("fileid", id);
	        values.put("type", type);
	        values.put("name", name);
	        values.put("thumb", thumb);
	        values.put("info", info);
	        values.put("icon", icon);

	        database.insert("favorite", null, values);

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
	 * Tests whether any row has both this fileid and this type; because AUTOINCREMENT ids start at
	 * 1, a found row always passes the rowId > 0 test.
	 */
	public boolean check(String id, String type) {
		 SQLiteDatabase database = this.getReadableDatabase();
		 
		 Cursor cursor = null;

		 try {
			 cursor = database.rawQuery("SELECT id FROM favorite WHERE fileid = ? AND type = ? LIMIT 1", new String[]{String.valueOf(id), String.valueOf(type)});
			 if (cursor != null && cursor.moveToFirst()) {
				 int rowId = cursor.getInt(0);

				 if (rowId > 0)
					 return true;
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
	 * Rewrites name, thumb, info and icon on every row matching the fileid and type. It returns
	 * true even when no row matched, because execSQL does not report how many rows changed.
	 */
	public boolean update(String id, String type, String name, String thumb, String info, String icon) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Null arguments become the text null through String.valueOf, so update(…, null, …)
            // stores that text and does not clear the column.
            db.execSQL("UPDATE favorite SET name = ?, thumb = ?, info = ?, icon = ?" +
                       " WHERE fileid = ? AND type = ?",
                       new Object[]{String.valueOf(name), String.valueOf(thumb), String.valueOf(info), String.valueOf(icon), String.valueOf(id), String.valueOf(type)});

            return true;
        } 
        catch (SQLException e) {
        	errorMsg = e.getMessage();
        }
        return false;
	}
	
	public int count() {
		// Unlike DownloadDB.getCount, this lets any SQLException from the count reach the caller.
		return (int)DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "favorite");
	}
	
    /**
     * Returns favorites oldest first, by ascending id; the id itself is not included in the maps.
     */
    public ArrayList<HashMap<String, String>> list() {
     String selectQuery = "SELECT * FROM favorite ORDER BY id ASC"; 

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = null;

	    ArrayList<HashMap<String, String>> favoriteListItems = new ArrayList<>();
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
	                    favoriteListItems.add(map);
		            cursor.moveToNext();
	            }
	    	   }
           }
        finally {
	       if (cursor != null) {
	    	   cursor.close();
	       }
       }

        return favoriteListItems;
    }

    /**
     * Matches on fileid only, so it removes the favorites of every type that share this fileid.
     */
    public void delete(String fileid) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("DELETE FROM favorite WHERE fileid = ?", new Object[]{String.valueOf(fileid)});
    }
}
