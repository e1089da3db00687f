/*
 * Gives read access to a SQLite table of cities that is built from a bundled CSV asset the first
 * time the database file is created. open() must run before fetchCitiesByName, because it creates
 * the helper and the readable database that queries use. close() releases them through the helper.
 * The nested helper creates the table and inserts one row per CSV line; later opens reuse the
 * stored rows without reading the asset again.
 */
package com.welrotro.itsraining;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The cities table, created and filled on first open from the cities.csv asset (name, country,
 * latitude, longitude).
 */
public class CitiesDBAdapter {
   private static final String DATABASE_NAME = "cities.db";
   /**
    * SQLiteOpenHelper calls onUpgrade when this number rises above the stored one. That method has
    * an empty body, so raising it keeps the existing rows as they are.
    */
   private static final int DATABASE_VERSION = 1;
   private static final String TABLE_CITIES = "cities";
   private static final String CITIES_FILE = "cities.csv";

   private final Context _context;
   private DatabaseHelper _dbHelper;
   private SQLiteDatabase _db;

   private static class DatabaseHelper extends SQLiteOpenHelper {
      private final Context _context;

      DatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
         _context = context;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // SQLiteOpenHelper runs onCreate only when the database file has no version yet, so the
         // CSV is read once, not on every open.
         db.execSQL("CREATE TABLE " + TABLE_CITIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + "name TEXT NOT NULL, country TEXT NOT NULL, latitude REAL, longitude REAL)");
         try (BufferedReader reader = new BufferedReader(
                  new InputStreamReader(_context.getAssets().open(CITIES_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
               // This is a plain comma split, so each line needs at least four fields in the order
               // name, country, latitude, longitude. For example, "X,Y,1.5,2.5" stores name X,
               // country Y and latitude 1.5. With fewer fields, indexing throws
               // ArrayIndexOutOfBoundsException. A non-numeric coordinate throws
               // NumberFormatException.
               String[] fields = line.split(",");
               ContentValues values = new ContentValues();
               values.put("name", fields[0]);
               values.put("country", fields[1]);
               values.put("latitude", Double.parseDouble(fields[2]));
               values.put("longitude", Double.parseDouble(fields[3]));
               db.insert(TABLE_CITIES, null, values);
            }
         } catch (IOException e) {
            // Throwing out of onCreate leaves the transaction that SQLiteOpenHelper wraps it in
            // uncommitted, so the open call fails and a later open tries the load again.
            throw new IllegalStateException("Cities not loaded", e);
         }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
   }

   public CitiesDBAdapter(Context context) {
      _context = context;
   }

   public void open() {
      _dbHelper = new DatabaseHelper(_context);
      // The first call on a fresh install triggers onCreate here, so this is where the CSV load
      // happens.
      _db = _dbHelper.getReadableDatabase();
   }

   public void close() {
      _dbHelper.close();
   }

   /**
    * The cities whose name starts with the given text, in any case, at most max of them.
    */
   public ArrayList<City> fetchCitiesByName(String name, int max) {
      ArrayList<City> cities = new ArrayList<City>();
      // The text is bound as a parameter with % appended, so the query matches prefixes. SQLite's
      // LIKE ignores case for ASCII letters, so "mAd" finds "Madrid". Rows are sorted by name and
      // capped by max as the LIMIT text.
      Cursor cursor = _db.query(TABLE_CITIES,
               new String[] {"_id", "name", "country", "latitude", "longitude"}, "name LIKE ?",
               new String[] {name + "%"}, null, null, "name", String.valueOf(max));
      while (cursor.moveToNext()) {
         // Column indexes 0 to 4 follow the order of the projection array above.
         cities.add(new City(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                  cursor.getDouble(3), cursor.getDouble(4)));
      }
      cursor.close();
      return cities;
   }
}
