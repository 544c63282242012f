/*
 * SQLite store for a daily program schedule: one table of program name and time rows, each stamped
 * with the date it was inserted. Every method opens the database through the static
 * MainActivity.db rather than through this, so MainActivity.onCreate must have created it. The
 * write methods close the database after their statement, while getAllTodayRecords returns an open
 * Cursor that the caller must close.
 */
package com.zalrotra.obrazradio23.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrotra.obrazradio23.MainActivity;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context)
    {
       // Database name and schema version 1; onUpgrade does nothing.
       super(context, "obrazSchedule", null, 1);
    }
    
    public void onCreate(SQLiteDatabase db

    					 ) 
    {
       db.execSQL("create table schedule ("
                  +"id integer primary key autoincrement,"
                  +"sc_date date,"
                  +"programName text,"
                  +"programTime text);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    }
    
    public void insertRecord(String pName, String pTime) {
		SQLiteDatabase db = MainActivity.db.getWritableDatabase();
		
        // SQLite fills in the date as date('now'), a UTC YYYY-MM-DD string, and the two values are
        // bound to the placeholders.
        String insertQuery = "INSERT INTO schedule(sc_date, programName, programTime) VALUES "
				+ "(date('now'), ?, ?)";
        
        // A null name or time throws NullPointerException from toString.
        db.execSQL(insertQuery, new Object[] { pName.toString(), pTime.toString() });
        db.close();
    }
    
    public Cursor getAllTodayRecords() {
        SQLiteDatabase db = MainActivity.db.getReadableDatabase();
        
        // Matches only rows inserted on the current UTC date.
        String query = "SELECT sc_date, programName, programTime FROM schedule where sc_date = date('now')";
        return db.rawQuery(query, null);
     }
    
    public void clearTable() {
		SQLiteDatabase db = MainActivity.db.getWritableDatabase();
       
		db.execSQL("delete from " + "schedule");
        db.close();
    }
    
    public void deleteOldRecords() {
		SQLiteDatabase db = MainActivity.db.getWritableDatabase();
       
		// Keeps only today's rows.
		db.execSQL("delete from " + "schedule" + " where sc_date <> date('now')");
        db.close();
    }
    
}
