/*
 * Stores one SQLite row per download, keyed in practice by fileid, and holds each file's URL,
 * name, size, location, state, message, type icon and checksum. The add method creates a row in
 * state INITIALIZE, and the update methods then change its state, message or URL. Lookups read
 * single rows back as a String, Long or a HashMap of column texts. The two playlist methods turn
 * rows that are FINISHED into JSON playlists. A playlist entry is made only when the file is still
 * on disk and passes the MD5 check.
 */
package com.brinotra.forshared.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinotra.forshared.utils.MD5File;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDB extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	/**
	 * Keeps the message of the last failed add so getError can report it; it starts empty and only
	 * add writes to it.
	 */
	private String errorMsg = "";

	public DownloadDB(Context ctx) {
		// The database file name is built from the package name, so package a.b stores its data in
		// a.b_download.db, a file apart from the favorite and history files.
		super(ctx, ctx.getApplicationContext().getPackageName() + "_download.db", null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	       // Nothing in this schema makes fileid unique, so two rows may share one; the single-row
	       // readers below then take whichever row SQLite returns first.
	       db.execSQL("CREATE TABLE download (" +
	               "id INTEGER PRIMARY KEY AUTOINCREMENT," +
	               "fileid TEXT," +
	               "url TEXT," +
	               "filename TEXT," +
	               "thumb TEXT," +
	               "size INTEGER," +
	               "icon TEXT," +
	               "filepath TEXT," +
	               "state TEXT," +
	               "msg TEXT," +
	               "mime TEXT," +
	               "md5 TEXT" +
	               ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	       // Raising VERSION runs this, discards every stored download row and makes the table anew.
	       db.execSQL("DROP TABLE IF EXISTS download");
	       onCreate(db);
	}
	
	/**
	 * Returns true after one row is inserted; a constraint failure gives false and leaves its
	 * message for getError, while any other SQLException reaches the caller.
	 */
	public boolean add(String fileid, String url, String filename, String thumb, Long size, String icon, String filepath, String mime, String md5) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
             values.put("fileid", fileid);
             values.put("url", url);
             values.put("filename", filename);
             values.put("thumb", thumb);
             values.put("size", size);
             values.put("icon", icon);
             values.put("filepath", filepath);
             // Every new row starts in state INITIALIZE, and msg stays NULL until updateMsg is
             // called.
             values.put("state", "INITIALIZE");
             values.put("mime", mime);
             values.put("md5", md5);
             // insertOrThrow raises an exception on failure rather than returning -1, which is
             // what lets the catch below detect a constraint failure.
             db.insertOrThrow("download", null, values);

			  return true;

        } catch (SQLiteConstraintException e) {
            errorMsg = "Add " + e.getMessage();
            return false;  
       }
	}
	
	public String getError() {
		// When errorMsg has been set to null, which can happen because getMessage may return null,
		// this returns a fixed placeholder, so callers never get null.
		return (errorMsg != null)?errorMsg:"Error Msg null";
	}
	
	 /**
	  * Returns the state text of the first row with this fileid, or null when there is no such
	  * row.
	  */
	 public String getState(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = null;

		try {
			// String.valueOf turns a null fileid into the text null, so the query then matches
			// only rows whose fileid is that literal text.
			cursor = db.rawQuery("SELECT state FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	    	   return cursor.getString(cursor.getColumnIndex("state"));
	       }

	       return null;
		}
		finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
		}
	}
	
	/**
	 * Returns the stored byte size boxed as a Long, or null when no row matches, so callers must
	 * check for null before unboxing.
	 */
	public Long getSize(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT size FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	    	   return cursor.getLong(cursor.getColumnIndex("size"));
	       }

	       return null;
		}
		finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
		}
	}
	
	/**
	 * AUTOINCREMENT ids start at 1, so any matching row gives an id above 0. In effect this is an
	 * existence test on fileid.
	 */
	public boolean check(String fileid) {
		 SQLiteDatabase database = this.getReadableDatabase();
		 
		 Cursor cursor = null;

		 try {
			 cursor = database.rawQuery("SELECT id FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});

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
	 * Updates every row with this fileid; a null msg is stored as the text null, because
	 * String.valueOf converts it.
	 */
	public void updateMsg(String fileid, String msg) {
         SQLiteDatabase db = this.getWritableDatabase();
	     db.execSQL("UPDATE download SET msg = ? WHERE fileid = ?", new Object[]{String.valueOf(msg), String.valueOf(fileid)});
	}

	public void updateUrl(String fileid, String url) {
         SQLiteDatabase db = this.getWritableDatabase();
	     db.execSQL("UPDATE download SET url = ? WHERE fileid = ?", new Object[]{String.valueOf(url), String.valueOf(fileid)});
	}
                                                                          
	/**
	 * The state comes first and the fileid second here, which is the reverse of the other update
	 * methods.
	 */
	public void updateState(String state, String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE download SET state = ? WHERE fileid = ?", new Object[]{String.valueOf(state), String.valueOf(fileid)});
	}
	
	/**
	 * Copies every column of the first matching row as text, so a size of 2048 comes back as
	 * "2048". The map is empty when no row matches, and callers cannot tell that apart from a row
	 * whose values are all missing except by checking for keys.
	 */
	public HashMap<String, String> getDataDownload(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		
		HashMap<String, String> list = new HashMap<>();

		try {
			cursor = db.rawQuery("SELECT * FROM download WHERE fileid= ?", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	            list.put("id", cursor.getString(cursor.getColumnIndex("id")));
	            list.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
	            list.put("url", cursor.getString(cursor.getColumnIndex("url")));
	            list.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
	            list.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
	            list.put("size", cursor.getString(cursor.getColumnIndex("size")));
	            list.put("icon", cursor.getString(cursor.getColumnIndex("icon")));
	            list.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
	            list.put("state", cursor.getString(cursor.getColumnIndex("state")));
	            list.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
	            list.put("mime", cursor.getString(cursor.getColumnIndex("mime")));
	            list.put("md5", cursor.getString(cursor.getColumnIndex("md5")));
	       }

		}
		
		finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
		}

		return list;
	}
	
	/**
	 * A narrower read for playback that returns only filename, thumb, filepath and mime, or an
	 * empty map when the fileid is absent.
	 */
	public HashMap<String, String> getDataForPlay(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		
		HashMap<String, String> list = new HashMap<>();

		try {
			cursor = db.rawQuery("SELECT filename, thumb, filepath, mime  FROM download WHERE fileid= ?", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	    	    list.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
	    	    list.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
	            list.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
		        list.put("mime", cursor.getString(cursor.getColumnIndex("mime")));
	       }

		}
		
		finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
		}

		return list;
	}
	
	/**
	 * Gives the filename, filepath, size, state and md5 of one row, all as text, or an empty map
	 * when the fileid is absent.
	 */
	public HashMap<String, String> getFilePathSize(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		
		HashMap<String, String> list = new HashMap<>();

		try {
			cursor = db.rawQuery("SELECT filename, filepath, size, state, md5  FROM download WHERE fileid= ?", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	    	    list.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
	            list.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
	            list.put("size", cursor.getString(cursor.getColumnIndex("size")));
	            list.put("state", cursor.getString(cursor.getColumnIndex("state")));
	            list.put("md5", cursor.getString(cursor.getColumnIndex("md5")));
	       }

		}
		finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
		}

		return list;
	}

	/**
	 * Returns the msg of the first matching row; this is null both when no row exists and when msg
	 * was never set.
	 */
	public String getMsg(String fileid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
	       cursor = db.rawQuery("SELECT msg FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
    	   
	       if (cursor != null && cursor.moveToFirst()) {
	    	    return cursor.getString(cursor.getColumnIndex("msg"));
	       }
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
	    return null;
	}
	
	/**
	 * Removes every row with this fileid; only the table row goes, and any file on disk is left
	 * where it is.
	 */
	public void removeDownload(String fileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM download WHERE fileid = ?", new Object[]{String.valueOf(fileid)});
	}
	
	/**
	 * Returns every download with the newest first, by descending id; unlike getDataDownload, each
	 * map leaves out the id key.
	 */
	public ArrayList<HashMap<String, String>> getDownloadList() {
		
		String selectQuery = "SELECT * FROM download ORDER BY id DESC"; 

		   SQLiteDatabase db = this.getReadableDatabase();
	       Cursor cursor = null;

	        ArrayList<HashMap<String, String>> downloadItems = new ArrayList<>();
	        try {
		        cursor = db.rawQuery(selectQuery, null);
	    	   
		       if (cursor != null && cursor.moveToFirst()) {
		            // moveToNext at the end of each pass advances the cursor; without it this loop
		            // would never end.
		            while (!cursor.isAfterLast()) {
	                    HashMap<String, String> value = new HashMap<>();
	                    value.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
	                    value.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
	                    value.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
	                    value.put("size", cursor.getString(cursor.getColumnIndex("size")));
	                    value.put("icon", cursor.getString(cursor.getColumnIndex("icon")));
	                    value.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
	                    value.put("state", cursor.getString(cursor.getColumnIndex("state")));
	                    value.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
	                    value.put("mime", cursor.getString(cursor.getColumnIndex("mime")));
	                    value.put("md5", cursor.getString(cursor.getColumnIndex("md5")));
	                    downloadItems.add(value);
	    	            cursor.moveToNext();
		            }
	    	    }
	        }
	        finally {
	 	       if (cursor != null) {
	 	    	   cursor.close();
	 	       }
	        }

		   return downloadItems;
	}
	
	/**
	 * Returns the total number of rows, or 0 if the count query throws an SQLException.
	 */
	public int getCount() {
	    SQLiteDatabase db = this.getReadableDatabase();
	    int cnt = 0;
	    try {
	        // queryNumEntries returns a long, which is cast down to int here.
	        cnt = (int)DatabaseUtils.queryNumEntries(db, "download");
	    } catch (SQLException e) { }
        return cnt;
	}
	
	/**
	 * Collects the fileid of each row whose state is exactly DOWNLOADING; the list is empty when
	 * none are.
	 */
	public ArrayList<String> onProgress() {
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = null;
	    ArrayList<String> listprogress = new ArrayList<>();
	    try {
	       cursor = db.rawQuery("SELECT fileid FROM download WHERE state = 'DOWNLOADING'", null);
	       if (cursor != null && cursor.moveToFirst()) {
	            while( !cursor.isAfterLast() ) {
	                   listprogress.add(cursor.getString(cursor.getColumnIndex("fileid")));
	            	   cursor.moveToNext();
	            }
	       }
	    }
        finally {
 	       if (cursor != null) {
 	    	   cursor.close();
 	       }
        }
	    return listprogress;
	}
	
	/**
	 * Builds an object of the form {"list":[...]} from FINISHED rows whose icon is file_audio,
	 * newest first, with each entry holding audioUrl, audioThumb and audioTitle.
	 */
	public JSONObject playlist_audio() {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonAll = new JSONObject();

		String selectQuery = "SELECT filename, thumb, filepath, md5 FROM download WHERE state = 'FINISHED' AND icon = 'file_audio' ORDER BY id DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

				     String filename = cursor.getString(cursor.getColumnIndex("filename"));
				     String md5 = cursor.getString(cursor.getColumnIndex("md5"));
				     String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
				     String filepath = cursor.getString(cursor.getColumnIndex("filepath"));

				// The full path is the folder and the name joined by a slash, so filepath /x with
				// filename a.mp3 gives /x/a.mp3.
				File outputFile = new File(filepath + "/" + filename);

				// Because && short-circuits, the checksum runs only for files that exist; a row
				// that is missing or fails the check is skipped without being removed.
				if (outputFile.exists() && MD5File.checkMD5(md5, outputFile)) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("audioUrl", filepath + "/" + filename);
					jsonObj.put("audioThumb", thumb);
					jsonObj.put("audioTitle", filename);
					jsonArray.put(jsonObj);

				}

				cursor.moveToNext();
			}

	        // The list key is added only when the query returned at least one row, and the check
	        // below covers the empty case.
	        jsonAll.put("list", jsonArray);

			}

			} catch (JSONException ignored) {
			
			}
			finally {
			if (cursor != null) {
				cursor.close();
				}
			}

			// Returns null instead of an empty list when no file qualified, even if there were
			// matching rows, so callers must handle null.
			if (jsonArray.length() == 0) {
				jsonAll = null;
			}

		return jsonAll;
	}
	
	/**
	 * Works the same way as playlist_audio, but selects rows whose icon is file_video and uses the
	 * videoUrl, videoThumb and videoTitle keys; it returns null when no file qualifies.
	 */
	public JSONObject playlist_video() {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonAll = new JSONObject();

		String selectQuery = "SELECT filename, thumb, filepath, md5 FROM download WHERE state = 'FINISHED' AND icon = 'file_video' ORDER BY id DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

				    String filename = cursor.getString(cursor.getColumnIndex("filename"));
					String md5 = cursor.getString(cursor.getColumnIndex("md5"));
				    String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
				    String filepath = cursor.getString(cursor.getColumnIndex("filepath"));

				File outputFile = new File(filepath + "/" + filename);

				if (outputFile.exists() && MD5File.checkMD5(md5, outputFile))

				{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("videoUrl", filepath + "/" + filename);
					jsonObj.put("videoThumb", thumb);
					jsonObj.put("videoTitle", filename);
					jsonArray.put(jsonObj);

				}
				cursor.moveToNext();
			}

			jsonAll.put("list", jsonArray);

			}

			} catch (JSONException ignored) {

			}

			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		if (jsonArray.length() == 0) {
			jsonAll = null;
		}

		return jsonAll;
	}


}
