/*
 * Shows the preference screen inflated from XML, together with a city auto-complete box fed by
 * AutoCompleteCityAdapter. Picking a suggestion writes that city's coordinates to the
 * LOCATION_PREFERENCES store.
 */
package com.welrotro.itsraining;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

/**
 * Settings: the city box, whose pick stores the location every screen reads, and the temperature
 * unit.
 */
public class SettingsActivity extends PreferenceActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);
      addPreferencesFromResource(R.xml.preferences);

      AutoCompleteTextView cityTextView = (AutoCompleteTextView) findViewById(R.id.city);
      cityTextView.setAdapter(new AutoCompleteCityAdapter(this));
      cityTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are City objects, so the pick already carries its coordinates
            // and needs no further lookup.
            City city = (City) parent.getItemAtPosition(position);
            // The coordinates are narrowed to float because they are kept with putFloat. commit
            // writes synchronously, so the values are saved before any screen that opens next
            // reads them.
            getSharedPreferences("LOCATION_PREFERENCES", MODE_PRIVATE).edit()
                     .putFloat("latitude", (float) city.getLatitude())
                     .putFloat("longitude", (float) city.getLongitude())
                     .commit();
         }
      });
   }
}
