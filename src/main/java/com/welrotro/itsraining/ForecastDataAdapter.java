package com.welrotro.itsraining;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and loads the 3-hourly and the daily forecast, each in its own file among the app's
 * private files.
 */
public class ForecastDataAdapter {
   private static final String FORECAST_FILE = "forecast.dat";
   /**
    * Separate files, so saving one forecast never replaces the other.
    */
   private static final String DAILY_FORECAST_FILE = "daily_forecast.dat";

   private Context _context;

   public ForecastDataAdapter(Context context) {
      _context = context;
   }

   public void saveForecastData(Forecast forecast) {
      save(FORECAST_FILE, forecast);
   }

   public Forecast loadForecastData() {
      return load(FORECAST_FILE);
   }

   public void saveDailyForecastData(Forecast forecast) {
      save(DAILY_FORECAST_FILE, forecast);
   }

   public Forecast loadDailyForecastData() {
      return load(DAILY_FORECAST_FILE);
   }

   private void save(String fileName, Forecast forecast) {
      try (ObjectOutputStream out = new ObjectOutputStream(
               _context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
         out.writeObject(forecast);
      } catch (IOException e) {
         // The caller isn't told of a failure. A write that breaks off can leave a partial file,
         // which load then returns as null.
         Log.e("DBG", "Forecast not saved", e);
      }
   }

   /**
    * Returns null when nothing was stored yet or the file can't be read.
    */
   private Forecast load(String fileName) {
      try (ObjectInputStream in = new ObjectInputStream(_context.openFileInput(fileName))) {
         // Only IO and missing-class errors map to null. Any other exception from reading or
         // casting reaches the caller.
         return (Forecast) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
         return null;
      }
   }
}
