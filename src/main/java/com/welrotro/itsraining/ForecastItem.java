/*
 * A serializable data holder for one forecast entry: time, temperatures, rain, icon and type.
 */
package com.welrotro.itsraining;

import java.io.Serializable;

/**
 * A weather item that contains the information for a precise moment.
 */
public class ForecastItem implements Serializable {
   private double _maxTemperature;
   private double _minTemperature;
   private double _rain;
   private String _icon;
   private double _temperature;
   private int _type;
   /**
    * Read as seconds since the epoch: ForecastFragment multiplies it by 1000 before passing it to
    * Calendar and Date, and groups items by weekday.
    */
   private long _time;

   public String getIcon() {
      return _icon;
   }

   public double getMaxTemperature() {
      return _maxTemperature;
   }

   public double getMinTemperature() {
      return _minTemperature;
   }

   public double getRain() {
      return _rain;
   }

   public double getTemperature() {
      return _temperature;
   }

   public long getTime() {
      return _time;
   }

   public int getType() {
      return _type;
   }

   public void setIcon(String icon) {
      _icon = icon;
   }

   public void setMaxTemperature(double temperature) {
      _maxTemperature = temperature;
   }

   public void setMinTemperature(double temperature) {
      _minTemperature = temperature;
   }

   public void setRain(double rain) {
      _rain = rain;
   }

   public void setTemperature(double temperature) {
      _temperature = temperature;
   }

   public void setTime(long time) {
      _time = time;
   }

   public void setType(int type) {
      _type = type;
   }
}
