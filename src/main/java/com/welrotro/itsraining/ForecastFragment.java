package com.welrotro.itsraining;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Contains a list of weather forecast items as stored by ForecastDataAdapter.
 */

public class ForecastFragment extends Fragment {

   /**
    * Values passed to showMessage; any other value leaves the message text unchanged.
    */
   public static final int NO_LOCATION_MESSAGE = 0;
   public static final int NO_DATA_MESSAGE = 1;

   private List<ListViewItem> _forecastItems = new ArrayList<ListViewItem>();
   private ListView _forecastListView;
   private ListViewWithHeadersArrayAdapter _forecastListItemAdapter;
   private View _fetchingStatusView;
   private TextView _noDataTextView;
   private TextView _updateDateTextView;
   private TextView _locationTextView;
   private Button _settingsButton;
   private LinearLayout _noDataLayout;

   /**
    * Detects and selects the error message depending on location error,weather data
    * or successful reteving.
    * In case of NO_LOCATION_MESSAGE, the latitude or longitude is greater than 180.
    * In case of NO_DATA_MESSAGE, the weather data could not be obtained.
    */
   public void enableAppropriateMessage(){
      // If the fragment is attached to an activity
      if (getActivity() != null) {
         SharedPreferences preferences = getActivity().getSharedPreferences(
                  "LOCATION_PREFERENCES", Context.MODE_PRIVATE);
         // 200 is the "no location saved" default also used by the download tasks in
         // ForecastActivity.
         double lat = preferences.getFloat("latitude", 200);
         double lng = preferences.getFloat("longitude", 200);
         Log.d("DBG", "latitude: " + lat);
         Log.d("DBG", "longitude: " + lng);
         // A latitude or longitude above 180 means no location has been set, so the user is
         // pointed to settings instead of being told no data exists.
         if (lat <= 180 && lng <= 180) {
            showMessage(NO_DATA_MESSAGE);
         } else {
            showMessage(NO_LOCATION_MESSAGE);
         }
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Obtaining View components
      _forecastListView = (ListView) getActivity().findViewById(R.id.forecast_list);
      _fetchingStatusView = getActivity().findViewById(R.id.fetching_status);
      _noDataTextView = (TextView) getActivity().findViewById(R.id.no_forecast_data_text);
      _updateDateTextView = (TextView) getActivity().findViewById(R.id.last_update_date);
      _locationTextView = (TextView) getActivity().findViewById(R.id.current_location);
      _settingsButton = (Button) getActivity().findViewById(R.id.settings_button);
      _noDataLayout = (LinearLayout) getActivity().findViewById(R.id.no_forecast_data);

      AdView adMobView = (AdView) getActivity().findViewById(R.id.adView);
      adMobView.loadAd(new AdRequest.Builder().addTestDevice("").build());
      adMobView.setVisibility(View.VISIBLE);

      _settingsButton.setText(_settingsButton.getText().toString().toUpperCase());
      // Open Settings Activity
      _settingsButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
         }
      });

      // Update forecast data
      updateForecastData();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_forecast, container, false);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Update forecast data
      updateForecastData();
   }

   /**
    * Show the appropriate screen.
    *
    * @param whichMessage NO_LOCATION_MESSAGE si no hay datos de localizacion
    *                     NO_DATA_MESSAGE si no hay datos descargados.
    */
   public void showMessage(int whichMessage) {
      // The  location information is cleared every time the screen changes.
      _locationTextView.setText("");
      // The loading progress bar is hidden
      _fetchingStatusView.setVisibility(View.GONE);
      // The weather list is hidden
      _forecastListView.setVisibility(View.GONE);
      // The settings button is hidden
      _settingsButton.setVisibility(View.GONE);
      // Error message view is enable disabling the rest
      _noDataLayout.setVisibility(View.VISIBLE);
      // The appropriate message is shown
      switch (whichMessage) {
         case NO_LOCATION_MESSAGE:
            _noDataTextView.setText(getString(R.string.no_location_data));
            _settingsButton.setVisibility(View.VISIBLE);
            break;
         case NO_DATA_MESSAGE:
            _noDataTextView.setText(getString(R.string.no_forecast_data));
            _settingsButton.setVisibility(View.GONE);
            break;
      }
   }

   /**
    * It shows a progress bar while the asynchronous task is running and it receives data.
    */
   public void showProgress(boolean show) {
      // Show the waiting progress bar while we are fetching data from the internet
      if (show) {
         _fetchingStatusView.setVisibility(View.VISIBLE);
         _noDataLayout.setVisibility(View.GONE);
         _settingsButton.setVisibility(View.GONE);
         _forecastListView.setVisibility(View.GONE);
      } else {
         _fetchingStatusView.setVisibility(View.GONE);
      }
   }

   /**
    * Update the screen with the forecast data loaded through ForecastDataAdapter.
    * First, it checks if has the data. If it has not, it shows the appropriate message.
    */
   public void updateForecastData() {
      // Load the stored data
      ForecastDataAdapter fda = new ForecastDataAdapter(getActivity());
      Forecast forecast = fda.loadForecastData();
      // At the beginning the list is cleared
      _forecastItems.clear();
      if (forecast != null) {

         ArrayList<ForecastItem> items = forecast.getForecastItems();

         // In this activity instead of inserting the current item is inserted a header "Today"
         if (items != null && items.size() > 0) {

            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

            // We store the long date of the position with time 0 to avoid unnecesary headers
            calendar.setTimeInMillis(items.get(0).getTime() * 1000);

            // Check if first item is from today
            if (calendar.get(Calendar.DAY_OF_WEEK) == currentDay) {
               // Header "Today"
               _forecastItems.add(new ForecastListViewHeader(getActivity().getResources().getString(
                        R.string.today)));
            }

            for (int i = 0; i < items.size(); i++) {
               // We will now chech if that is a new Day
               calendar.setTimeInMillis(items.get(i).getTime() * 1000);
               int eventDay = calendar.get(Calendar.DAY_OF_WEEK);
               // Only the weekday is compared, so two items exactly seven days apart with nothing
               // in between would share a header. With 14 days of data, that can only happen if
               // whole days are missing.
               if (currentDay != eventDay) {
                  currentDay = eventDay;
                  // we introduce a brand new header
                  _forecastItems.add(new ForecastListViewHeader(new SimpleDateFormat("EEEE d").format(
                           new Date(items.get(i).getTime() * 1000))));
               }
               // we introduce the elment
               _forecastItems.add(new ForecastListViewItem(getActivity(), items.get(i)));
            }

            _forecastListItemAdapter = new ListViewWithHeadersArrayAdapter(getActivity(),
                     _forecastItems);

            _forecastListView.setAdapter(_forecastListItemAdapter);

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(forecast.getDate());

            _updateDateTextView.setText(getString(R.string.updated) + " "
                     + sdf.format(calendar.getTime()));

            String place;
            // Place reads "City, Country", or just the country, or nothing when the country is
            // empty; a city without a country is not shown.
            if (forecast.getCountry() != null && !forecast.getCountry().equals("")) {
               // The location text view is updated
               if (forecast.getCity() != null && !forecast.getCity().equals("")) {
                  place = forecast.getCity() + ", " + forecast.getCountry();
               } else {
                  place = forecast.getCountry();
               }
            } else {
               place = "";
            }
            _locationTextView.setText(place);

            // Only show the list view
            _fetchingStatusView.setVisibility(View.GONE);
            _forecastListView.setVisibility(View.VISIBLE);
            _noDataLayout.setVisibility(View.GONE);
         } else {
            enableAppropriateMessage();
         }
      } else {
         enableAppropriateMessage();
      }
   }
}
