package com.welrotro.itsraining;

/**
 * A row of the cities table.
 */
public class City {
   /**
    * Immutable: every field is set once, in the constructor.
    */
   private final long _id;
   private final String _name;
   private final String _country;
   private final double _latitude;
   private final double _longitude;

   /**
    * id is the table's _id.
    */
   public City(long id, String name, String country, double latitude, double longitude) {
      _id = id;
      _name = name;
      _country = country;
      _latitude = latitude;
      _longitude = longitude;
   }

   public long getId() {
      return _id;
   }

   public String getName() {
      return _name;
   }

   public String getCountry() {
      return _country;
   }

   public double getLatitude() {
      return _latitude;
   }

   public double getLongitude() {
      return _longitude;
   }

   /**
    * The auto-complete box shows this text once a city is picked.
    */
   @Override
   public String toString() {
      // The auto-complete box converts the picked item to text this way, so it must stay the plain
      // name.
      return _name;
   }
}
