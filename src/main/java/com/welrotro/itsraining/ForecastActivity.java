/*
 * Downloads weather forecasts in the background, saves them through ForecastDataAdapter, and hosts
 * the four drawer screens: the general forecast, the daily forecast and two maps. A refresh from
 * the options menu starts a task only for the forecast screen that is showing, and only when no
 * task of that kind is already running. Each task reads the stored location, fetches items and
 * looks up a place name off the main thread, then saves the result on the main thread. It
 * refreshes its fragment only if that screen is still selected. The selected index and title
 * survive recreation through the saved instance state, and onCreate also schedules a repeating
 * rainfall alarm.
 */
package com.welrotro.itsraining;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ForecastActivity extends AppCompatActivity
{
   /**
    * Interval of the repeating rainfall alarm in milliseconds: 1000 * 60 * 30 = 1,800,000, which
    * is 30 minutes.
    */
   public static long ALARM_INTERVAL = 1000 * 60 * 30;
   // Number of forecast days to receive
   private static final int NUM_DAYS = 14;
   // Possible menu items
   private static final int MENU_FORECAST = 0;
   /**
    * These indices are stored in _selectedDrawerItem and passed to selectItem; their order does
    * not follow the drawer layout, where navigation_item_2 maps to the precipitation map.
    */
   private static final int MENU_PRECIPITATIONS_MAP = 1;
   private static final int MENU_DAILY_FORECAST = 2;
   private static final int MENU_TEMPERATURE_MAP = 3;
   // Keys of the saved instance state
   private static final String SELECTED_DRAWER_ITEM = "selectedDrawerItem";
   /**
    * Both keys are written in onSaveInstanceState and read back in onCreate, so they must stay in
    * step.
    */
   private static final String TITLE = "title";
   // Options menu
   private MenuItem _generalForecastMenuItem;
   /**
    * Set in initView from fixed positions in the navigation menu.
    */
   private MenuItem _dailyForecastMenuItem;
   private MenuItem _precipitationsMapMenuItem;
   private MenuItem _temperatureMapMenuItem;
   // Index of selected menu item
   private int           _selectedDrawerItem;
   /**
    * Views found in initView, which needs setContentView to have run first.
    */
   private DrawerLayout _drawerLayout;
   private ActionBarDrawerToggle _drawerToggle;
   private NavigationView _navigationView;
   private Toolbar       _toolbar;
   // Asynchronous tasks for updating weather forecasts
   private FetchForecastTask _fetchForecastTask;
   /**
    * A non-null task field means a download of that kind is in progress; the field is cleared in
    * onPostExecute and onCancelled, and updateForecast checks it to avoid starting a second task.
    */
   private FetchDailyForecastTask _fetchDailyForecastTask;
   private AlarmManager _alarmManager;
   private PendingIntent _alarmIntent;
   /**
    * Set to the activity at the start of onCreate, before any task can run, because both tasks use
    * it for toasts, the Geocoder and ForecastDataAdapter.
    */
   private Context _context;

   /**
    * Fragments are created lazily in selectItem and reused on later switches; after recreation,
    * onCreate recovers the one in the container. While a field is null, task results are saved but
    * not shown.
    */
   private ForecastFragment _forecastFragment = null;
   private DailyForecastFragment _dailyForecastFragment = null;
   private PrecipitationsMapFragment _precipitationsMapFragment = null;
   private TemperatureMapFragment _temperatureMapFragment = null;

   /**
    * Runs a refresh only for the screen that is showing, so on a map screen it does nothing. On
    * the general forecast with no task running, it starts FetchForecastTask and shows the
    * fragment's progress bar.
    */
   private void updateForecast(){
      if (_selectedDrawerItem == MENU_FORECAST && _fetchForecastTask == null) {
         _fetchForecastTask = new FetchForecastTask ();
         _fetchForecastTask.execute();
         if (_forecastFragment != null) {
            _forecastFragment.showProgress(true);
         }
      }
      if (_selectedDrawerItem == MENU_DAILY_FORECAST && _fetchDailyForecastTask == null) {
         _fetchDailyForecastTask = new FetchDailyForecastTask ();
         _fetchDailyForecastTask.execute();
         if (_dailyForecastFragment != null) {
            _dailyForecastFragment.showProgress(true);
         }
      }
   }

   /**
    * Asynchronous task that downloads weather forecasts in background.
    *
    * doInBackground is executed in background and getForecast from WeatherFacade is
    * going to connect with the server.
    * OnPostExecute is executed in the main thread and updates weather data Fragment
    * depending on the results obtained in doInBackground.
    */
   public class FetchForecastTask extends AsyncTask<Void, Void, Boolean> {

      /**
       * Copied from preferences in doInBackground so that onPostExecute can tell a missing
       * location (latitude above 180) apart from a failed download.
       */
      private double _latitude;
      private double _longitude;
      private ArrayList<ForecastItem> _items;
      private List<Address> _addresses;

      @Override
      protected Boolean doInBackground(Void... params) {
         WeatherFacade weather = new WeatherFacade();

         SharedPreferences preferences = getSharedPreferences("LOCATION_PREFERENCES", MODE_PRIVATE);
         // The fallback of 200 is outside any valid latitude, so a value above 180 means no
         // location has been saved yet.
         _latitude = preferences.getFloat("latitude", 200);
         _longitude = preferences.getFloat("longitude", 200);

         if (_latitude > 180) {
            return false;
         }

         // Fetches NUM_DAYS (14) days of items; a null or empty list is treated as a failure
         // below.
         _items = weather
                  .getForecast(_latitude, _longitude, NUM_DAYS);

         // Check if items were obtained
         if (_items != null && !_items.isEmpty()) {
            // The geocoder lookup may wait on the network, so it runs here and not on the main
            // thread. A lookup failure only costs the place name; the forecast is still saved.
            Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
            try {
               // Obatin address with latitude and longitude
               _addresses = geocoder.getFromLocation(_latitude, _longitude, 1);
            } catch (IOException e) {
               // A failed lookup leaves _addresses null, so the forecast is saved with an empty
               // city and country.
               e.printStackTrace();
            }
            return true;
         } else {
            return false;
         }
      }

      /**
       * Runs on the main thread instead of onPostExecute if the task is cancelled; it hides the
       * progress bar and clears the task field so a later refresh can start again.
       */
      @Override
      protected void onCancelled() {
         // Any connection error when downloading data.
         Toast.makeText(_context, _context.getString(R.string.error_downloading_data), Toast.LENGTH_LONG)
                  .show();
         if (_forecastFragment != null) {
            _forecastFragment.showProgress(false);
         }
         _fetchForecastTask = null;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         // OnPostExecute is executed in the main thread once that
         // doInBackGround has been launched.

         Forecast forecast = new Forecast();

         // The address comes from doInBackground's geocoder lookup.
         if (result) {
            // Set forecast items to our object
            forecast.setForecastItems(_items);

            // The fetch time is stored in milliseconds and later shown by ForecastFragment as the
            // "updated" date.
            forecast.setDate(new Date().getTime());
            List<Address> addresses = _addresses;

            // The first address gives the city by fallback: sub-locality, then locality, then
            // sub-admin area, then admin area. For example, an address with no sub-locality but
            // the locality "Lyon" stores "Lyon".
            if (addresses != null && addresses.size() > 0) {
               // Set city and country to our object
               forecast.setCountry(addresses.get(0).getCountryName());

               if (addresses.get(0).getSubLocality() != null) {
                  forecast.setCity(addresses.get(0).getSubLocality());
               } else {
                  if (addresses.get(0).getLocality() != null) {
                     forecast.setCity(addresses.get(0).getLocality());
                  } else {
                     if (addresses.get(0).getSubAdminArea() != null) {
                        forecast.setCity(addresses.get(0).getSubAdminArea());
                     } else {
                        // This is the last fallback, so the city can still be null here if the
                        // admin area is also missing.
                        forecast.setCity(addresses.get(0).getAdminArea());
                     }
                  }
               }

            } else {
               // Set null city and Country
               forecast.setCountry("");
               // With an empty country, ForecastFragment shows no place text at all.
               forecast.setCity("");
            }
            // Once the data is obtained, they are saved by using ForecastDataAdapter
            ForecastDataAdapter fda = new ForecastDataAdapter(_context);
            // Saving replaces what the general forecast screen reads back in updateForecastData.
            fda.saveForecastData(forecast);

         } else {
            // It did not obtain the latitud and longitude or network problems
            if (_latitude > 180) {
               forecast.setCountry("");
               forecast.setCity("");
            } else {
               // A location is stored, so the failure came from the download or returned no items;
               // nothing is saved and the earlier stored forecast stays.
               Toast.makeText(_context, _context.getString(R.string.error_downloading_data),
                        Toast.LENGTH_LONG).show();
            }
         }

         // The fragment is refreshed only while its screen is selected, because it may not be
         // attached otherwise; the data is saved either way and shows on its next onResume.
         if (_selectedDrawerItem == MENU_FORECAST && _forecastFragment != null) {
            _forecastFragment.updateForecastData();
            _forecastFragment.showProgress(false);
         }
         // Clearing the field allows the next refresh to start a new task.
         _fetchForecastTask = null;
      }
   }

   /**
    * Asynchronous task that downloads a daily weather forecast in background
    * depending on the latitude and longitude obtained from the settings
    */
   public class FetchDailyForecastTask extends AsyncTask<Void, Void, Boolean> {

      /**
       * Same role as in FetchForecastTask: the latitude is kept so onPostExecute can detect a
       * missing location.
       */
      private double _latitude;
      private double _longitude;
      private ArrayList<ForecastItem> _dailyItems;
      private List<Address> _addresses;

      @Override
      protected Boolean doInBackground(Void... params) {

         WeatherFacade weather = new WeatherFacade();

         SharedPreferences preferences = getSharedPreferences("LOCATION_PREFERENCES", MODE_PRIVATE);
         _latitude = preferences.getFloat("latitude", 200);
         _longitude = preferences.getFloat("longitude", 200);

         if (_latitude > 180) {
            return false;
         }

         // Fetches the daily items, which are stored separately from the general forecast through
         // saveDailyForecastData.
         _dailyItems = weather.getDailyForecast(_latitude, _longitude, NUM_DAYS);

         // Check if items were obtained
         if (_dailyItems != null && !_dailyItems.isEmpty()) {
            Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
            // Obtain location information using latitude and longitude, off the main thread
            try {
               _addresses = geocoder.getFromLocation(_latitude, _longitude, 1);
            } catch (IOException e) {
               e.printStackTrace();
            }
            return true;
         } else {
            return false;
         }
      }

      @Override
      protected void onCancelled() {
         // Executed when the download is cancelled
         Toast.makeText(_context, _context.getString(R.string.error_downloading_data), Toast.LENGTH_LONG)
                  .show();
         if (_dailyForecastFragment != null) {
            _dailyForecastFragment.showProgress(false);
         }
         // Clearing the field lets updateForecast start the daily download again.
         _fetchDailyForecastTask = null;
      }

      @Override
      protected void onPostExecute(Boolean result) {

         Forecast forecast = new Forecast();

         if (result) {
            // Set forecast items to our object
            forecast.setForecastItems(_dailyItems);
            // Store acquisition date
            forecast.setDate(new Date().getTime());

            List<Address> addresses = _addresses;

            // Same place-name fallback as the general task: sub-locality, locality, sub-admin
            // area, then admin area.
            if (addresses != null && addresses.size() > 0) {
               // Set city and country to our object
               forecast.setCountry(addresses.get(0).getCountryName());

               if (addresses.get(0).getSubLocality() != null) {
                  forecast.setCity(addresses.get(0).getSubLocality());
               } else {
                  if (addresses.get(0).getLocality() != null) {
                     forecast.setCity(addresses.get(0).getLocality());
                  } else {
                     if (addresses.get(0).getSubAdminArea() != null) {
                        forecast.setCity(addresses.get(0).getSubAdminArea());
                     } else {
                        forecast.setCity(addresses.get(0).getAdminArea());
                     }
                  }
               }
            } else {
               // Set null city and Country
               forecast.setCountry("");
               forecast.setCity("");
            }
            // Data is saved
            ForecastDataAdapter fda = new ForecastDataAdapter(_context);
            // Saved under the daily forecast key, so the general forecast data is left untouched.
            fda.saveDailyForecastData(forecast);
         } else {
            // In case of network or location error
            if (_latitude > 180) {
               forecast.setCountry("");
               forecast.setCity("");
            } else {
               Toast.makeText(_context, _context.getString(R.string.error_downloading_data),
                        Toast.LENGTH_LONG).show();
            }
         }

         // As in the general task, the fragment is refreshed only while it is selected, because it
         // may not be attached otherwise.
         if (_selectedDrawerItem == MENU_DAILY_FORECAST && _dailyForecastFragment != null) {
            _dailyForecastFragment.updateForecastData();
            _dailyForecastFragment.showProgress(false);
         }
         // Cleared on every completion path, success or failure, so refresh is never blocked.
         _fetchDailyForecastTask = null;
      }

   }

   /**
    * Get component views of interface menu.
    */
   private void initView() {

      _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      _toolbar = (Toolbar)findViewById(R.id.toolbar);
      _navigationView = (NavigationView)findViewById(R.id.navigation_view);
      // The navigation menu is expected to hold two groups, each with a submenu of two entries:
      // forecasts first, then maps.
      _generalForecastMenuItem = _navigationView.getMenu().getItem(0).getSubMenu().getItem(0);
      _dailyForecastMenuItem = _navigationView.getMenu().getItem(0).getSubMenu().getItem(1);
      _precipitationsMapMenuItem = _navigationView.getMenu().getItem(1).getSubMenu().getItem(0);
      _temperatureMapMenuItem = _navigationView.getMenu().getItem(1).getSubMenu().getItem(1);
      _generalForecastMenuItem.setCheckable(false);
      _dailyForecastMenuItem.setCheckable(false);
      _precipitationsMapMenuItem.setCheckable(false);
      _temperatureMapMenuItem.setCheckable(false);
      _generalForecastMenuItem.setChecked(true);

      // Setting the toolbar as the action bar must come before the getSupportActionBar calls
      // below.
      if(_toolbar != null) {
         setSupportActionBar(_toolbar);
      }

      // Invalidating the options menu when the drawer opens or closes makes onPrepareOptionsMenu
      // run again and hide or show the refresh and settings actions.
      _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.drawer_open,
               R.string.drawer_close){
         @Override
         public void onDrawerClosed(View drawerView){
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu();
         }

         @Override
         public void onDrawerOpened(View drawerView){
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
         }
      };

      _drawerLayout.setDrawerListener(_drawerToggle);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      // Syncs the toggle icon with the drawer's current open or closed state.
      _drawerToggle.syncState();
      // The first screen is the general forecast; onCreate overwrites this value when restoring
      // saved state.
      _selectedDrawerItem = MENU_FORECAST;
      setTitle(getString(R.string.forecast));

      _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            _drawerLayout.openDrawer(GravityCompat.START);
         }
      });

      _navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
         @Override
         public boolean onNavigationItemSelected(MenuItem menuItem) {
            // Maps drawer item ids to screen indices; an unknown id selects nothing but is still
            // reported as handled.
            switch(menuItem.getItemId()) {
               case R.id.navigation_item_1:
                  selectItem(MENU_FORECAST);
                  break;
               case R.id.navigation_item_2:
                  selectItem(MENU_PRECIPITATIONS_MAP);
                  break;
               case R.id.navigation_item_3:
                  selectItem(MENU_DAILY_FORECAST);
                  break;
               case R.id.navigation_item_4:
                  selectItem(MENU_TEMPERATURE_MAP);
                  break;
            }
            return true;
         }
      });
   }

   /**
    * Uncheck all the menu items.
    */
   private void uncheckAllMenuItems() {
      // Only clears the check marks on the four drawer entries; the screen shown does not change.
      _generalForecastMenuItem.setChecked(false);
      _dailyForecastMenuItem.setChecked(false);
      _precipitationsMapMenuItem.setChecked(false);
      _temperatureMapMenuItem.setChecked(false);
   }


   /**
    * Records the new index before replacing the container, so a task finishing afterwards sees the
    * new selection. All four known indices are non-negative, so the drawer always closes after a
    * switch.
    */
   private void selectItem(int position){
      if(position == MENU_FORECAST){
         _selectedDrawerItem = MENU_FORECAST;
         if(_forecastFragment == null) {
            _forecastFragment = new ForecastFragment();
         }
         // Replacing, not adding, keeps a single fragment in the container, which onCreate relies
         // on when it restores.
         getSupportFragmentManager().beginTransaction()
                  .replace(R.id.container, _forecastFragment).commit();
         setTitle(getString(R.string.forecast));
      }
      if(position == MENU_PRECIPITATIONS_MAP){
         _selectedDrawerItem = MENU_PRECIPITATIONS_MAP;
         if(_precipitationsMapFragment == null) {
            _precipitationsMapFragment = new PrecipitationsMapFragment();
         }
         getSupportFragmentManager().beginTransaction()
                  .replace(R.id.container, _precipitationsMapFragment).commit();
         setTitle(getString(R.string.precipitations_map));
      }
      if(position == MENU_DAILY_FORECAST){
         _selectedDrawerItem = MENU_DAILY_FORECAST;
         if(_dailyForecastFragment == null) {
            _dailyForecastFragment = new DailyForecastFragment();
         }
         getSupportFragmentManager().beginTransaction()
                  .replace(R.id.container, _dailyForecastFragment).commit();
         setTitle(getString(R.string.daily_forecast));
      }
      if(position == MENU_TEMPERATURE_MAP){
         _selectedDrawerItem = MENU_TEMPERATURE_MAP;
         if(_temperatureMapFragment == null) {
            _temperatureMapFragment = new TemperatureMapFragment();
         }
         getSupportFragmentManager().beginTransaction()
                  .replace(R.id.container, _temperatureMapFragment).commit();
         setTitle(getString(R.string.temperature_map));
      }

      if(position >= 0) {
         // Close the drawer
         _drawerLayout.closeDrawer(GravityCompat.START);
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // With the drawer open, both actions are hidden. Otherwise both are shown, except that the
      // map screens hide refresh because updateForecast would do nothing there.
      boolean drawerOpen = _drawerLayout.isDrawerOpen(GravityCompat.START);
      if(drawerOpen){
         menu.findItem(R.id.action_refresh).setVisible(false);
         menu.findItem(R.id.action_settings).setVisible(false);
      }else{
         menu.findItem(R.id.action_refresh).setVisible(true);
         menu.findItem(R.id.action_settings).setVisible(true);
         if(_selectedDrawerItem == MENU_PRECIPITATIONS_MAP) {
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(true);
         }
         if(_selectedDrawerItem == MENU_TEMPERATURE_MAP) {
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(true);
         }
      }
      // The return value decides whether the menu is displayed.
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The title starts empty; initView and the restore branch below set the real title.
      setTitle("");
      _context = this;

      // Schedule the rainfall alert alarm if it is not already set
      boolean alarmUp = (PendingIntent.getBroadcast(this, 0, new Intent(this, RainfallAlertReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
      // FLAG_NO_CREATE returns null when no matching broadcast exists, so the alarm is scheduled
      // only once and not again on each onCreate.
      if(!alarmUp) {
         _alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
         _alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, RainfallAlertReceiver.class), 0);
         // Elapsed-time trigger 0 is already in the past, so the first alarm fires as soon as
         // possible and then about every 30 minutes.
         _alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, ALARM_INTERVAL, _alarmIntent);
      }

      // The layout must be set before initView looks up its views.
      setContentView(R.layout.activity_forecast);
      // Load the view components
      initView();

      // On first creation the general forecast fragment is added. After recreation the framework
      // has already restored the shown fragment, so adding one again would stack a second
      // fragment.
      if (savedInstanceState == null) {
         // In case of the first time the screen is orientated
         _forecastFragment = new ForecastFragment();
         getSupportFragmentManager().beginTransaction()
                  .add(R.id.container, _forecastFragment).commit();
      } else {
         // The restored fragment is the screen that was showing: refresh and the title follow it.
         _selectedDrawerItem = savedInstanceState.getInt(SELECTED_DRAWER_ITEM);
         setTitle(savedInstanceState.getCharSequence(TITLE));
         // The field references are fresh after recreation, so the restored fragment is looked up
         // and kept if it is a forecast screen, since only those receive task updates.
         Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
         if (restored instanceof ForecastFragment) {
            _forecastFragment = (ForecastFragment) restored;
         }
         if (restored instanceof DailyForecastFragment) {
            _dailyForecastFragment = (DailyForecastFragment) restored;
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Read back in onCreate so the selected screen and title survive rotation.
      outState.putInt(SELECTED_DRAWER_ITEM, _selectedDrawerItem);
      outState.putCharSequence(TITLE, getTitle());
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate on the menu; it will add element in actionBar if it is present.
      getMenuInflater().inflate(R.menu.forecast, menu);
      // Returning true makes the inflated menu visible.
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      int id = item.getItemId();
      boolean result;

      // The settings action opens SettingsActivity; the refresh action goes through
      // updateForecast, which does nothing on the map screens.
      if (id == R.id.action_settings) {
         // Initialise settings activity
         Intent intent = new Intent(this, SettingsActivity.class);
         startActivity(intent);
         result = true;
      } else if (id == R.id.action_refresh) {
         // It tries to update the forecast
         updateForecast();
         result = true;
      } else {
         // For other transactions the default function is called.
         result = super.onOptionsItemSelected(item);
      }

      // True means this activity consumed the selection.
      return result;
   }

}
