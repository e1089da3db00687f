/*
 * Holds one downloaded forecast as a serializable bean: the item list, the time it was obtained
 * and the place name, filled through setters and read back through getters. Being Serializable
 * lets it be written to a file as a whole. The setter stores the list it is given and the getter
 * returns that same list, so callers share it with this object.
 */
package com.welrotro.itsraining;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A downloaded forecast: its items, when it was obtained (ms since the epoch) and where.
 */
public class Forecast implements Serializable {
   private ArrayList<ForecastItem> _forecastItems;
   private long _date;
   private String _city;
   private String _country;

   public ArrayList<ForecastItem> getForecastItems() {
      return _forecastItems;
   }

   public long getDate() {
      return _date;
   }

   public String getCity() {
      return _city;
   }

   public String getCountry() {
      return _country;
   }

   public void setForecastItems(ArrayList<ForecastItem> forecastItems) {
      _forecastItems = forecastItems;
   }

   public void setDate(long date) {
      _date = date;
   }

   public void setCity(String city) {
      _city = city;
   }

   public void setCountry(String country) {
      _country = country;
   }
}
