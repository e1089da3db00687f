/*
 * Runs when the alarm broadcast arrives and refreshes weather data for the saved location in the
 * background. onReceive keeps the broadcast alive with goAsync and starts three tasks: one stores
 * the hourly forecast, one stores the daily forecast, and one fetches the next six hours of
 * precipitation and may post a rain notification. Each task reads the location from the same
 * preferences and treats a latitude above 180 as no location. Each task calls taskEnded from
 * onPostExecute, so whichever finishes third releases the broadcast.
 */
package com.welrotro.itsraining;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RainfallAlertReceiver extends BroadcastReceiver {
	/**
	 * 6 * 3600 * 1000 = 21,600,000 ms, six hours, well within int range.
	 */
	private static final int TIME_BETWEEN_ALARMS = 6 * 3600 * 1000; //In milliseconds
	private static final int NUM_DAYS = 14; //Number of days of forecast to retrieve.
	private static final int NOTIFICATION_ID = 1; 
	
	/**
	 * Written by the precipitation task in the background and read in its onPostExecute and in
	 * showNotification.
	 */
	private double _precipitations;
	private Context _context;
	/**
	 * Keeps the broadcast, and so the process, alive until the three tasks have ended.
	 */
	private PendingResult _pendingResult;
	/**
	 * Counts tasks still running; set to 3 in onReceive before any task starts.
	 */
	private int _runningTasks;

	/**
	 * Runs on the main thread at the end of each task; the last one finishes the broadcast.
	 */
	private void taskEnded() {
		// All decrements run on the main thread from onPostExecute; the third call brings the
		// count to 0 and finishes the broadcast.
		if (--_runningTasks == 0) {
			_pendingResult.finish();
		}
	}
	
	private void showNotification() {
		Intent resultIntent = new Intent(_context, ForecastActivity.class);
		// Touching the notification opens ForecastActivity; FLAG_UPDATE_CURRENT updates an
		// existing PendingIntent with the same request code 0 instead of creating another.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Format the estimated precipitation with a maximum of two decimal points.
		DecimalFormat df = new DecimalFormat("#.##");
		// For example, 1.234 mm shows as "1.23" and 3.0 as "3".
		df.setRoundingMode(RoundingMode.HALF_UP);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(_context.getResources().getString(R.string.do_not_forget_umbrella))
				.setContentText(_context.getResources().getString(R.string.estimated_precipitation) + " " + df.format(_precipitations) +  " mm")
				.setVibrate(new long[]{100, 250, 100, 250})
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true); //Notification is removed when the user touches it
		

		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	private long timeSinceTheLastAlarm() {
		long lastAlarmTime = 0;
		SharedPreferences settings = _context.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
		lastAlarmTime = settings.getLong("LAST_ALARM_TIME", 0);
		
		// With no stored time the default 0 makes the result the current epoch time, far above six
		// hours, so the first alert is allowed.
		return System.currentTimeMillis() - lastAlarmTime;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		_context = context;
		// goAsync lets onReceive return while the tasks run; the PendingResult is finished by
		// taskEnded once the count reaches 0.
		_pendingResult = goAsync();
		// Must equal the number of tasks started below, or finish comes too early or never.
		_runningTasks = 3;

		Log.d("DBG", "Acaba de sonar la alarma");

		FetchForecastTask fetchForecastTask = new FetchForecastTask();
		fetchForecastTask.execute();

		FetchDailyForecastTask fetchDailyForecastTask = new FetchDailyForecastTask();
		fetchDailyForecastTask.execute();

		FetchPrecipitationsTask fetchPrecipitationsTask =  new FetchPrecipitationsTask();
		fetchPrecipitationsTask.execute();
	}

	public class FetchPrecipitationsTask extends AsyncTask<Void, Void, Boolean> {

		public FetchPrecipitationsTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			SharedPreferences settings = _context.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
			double latitude = settings.getFloat("latitude", 200.0f);
			double longitude = settings.getFloat("longitude", 200.0f);

			Log.d("DBG", "Precipitations. Latitud: " + latitude
					+ " longitude: " + longitude);

			// The 200 default marks no saved location; returning false skips the notification
			// check but still ends the task.
			if (latitude > 180.0f) {
				return false;
			}

			WeatherFacade wf = new WeatherFacade();
			_precipitations = wf.getTotalPrecipitationsIn6hours(latitude,	longitude);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.d("DBG", "Time since last alarm: " + timeSinceTheLastAlarm());

				// Alarm doesn't check the date of the forecast data. We act as if the estimated next precipitations
				// were true even if the timestamp of the data is older than 6 hours.
				if (_precipitations >= 0.005 && timeSinceTheLastAlarm() > TIME_BETWEEN_ALARMS) {
					// Save when a notification was issued
					SharedPreferences.Editor editor = _context.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE).edit();
					// The time is saved before the notification is posted, so the next alarm
					// measures six hours from this one.
					editor.putLong("LAST_ALARM_TIME", System.currentTimeMillis());
					editor.commit();

					showNotification();
				}
			} 
			// Runs whether or not rain was found, so this task always counts down.
			taskEnded();
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class FetchForecastTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<ForecastItem> _items = null;
		private List<Address> _addresses = null;
		private double _latitude;
		private double _longitude;

		public FetchForecastTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			SharedPreferences settings = _context.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
			_latitude = settings.getFloat("latitude", 200.0f);
			_longitude = settings.getFloat("longitude", 200.0f);

			Log.d("DBG", "Forecast. Latitud: " + _latitude + " longitude: " + _longitude);

			Boolean resultCorrectly = true;

			// Same 200 marker check as the precipitation task.
			if (_latitude > 180.0f) {
				resultCorrectly = false;
			} else {
				WeatherFacade wf = new WeatherFacade();
				// Up to 14 days of forecast are requested; a null or empty result fails the task
				// and nothing is saved.
				_items = wf.getForecast(_latitude, _longitude, NUM_DAYS);

				// If no forecast items are returned we consider the task failed.
				if (_items == null || _items.isEmpty()) {
					resultCorrectly = false;
				} else {
					// Geocoding may wait on the network, so it runs here and not on the main thread.
					Geocoder gcd = new Geocoder(_context, Locale.getDefault());
					try {
						// Only the first address is requested; an IOException leaves _addresses
						// null, so the forecast is saved with empty place names.
						_addresses = gcd.getFromLocation(_latitude, _longitude, 1);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			return resultCorrectly;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (result) {
				// Saves the forecast data in the database.
				ForecastDataAdapter adapter;
				Forecast forecast = new Forecast();
				List<Address> addresses = _addresses;

				forecast.setForecastItems(_items);
				// Save current time
				forecast.setDate(new Date().getTime());

				// The city uses the first non-null value among sub-locality, locality and
				// sub-admin area, and otherwise the admin area.
				if (addresses != null && addresses.size() > 0) {
					forecast.setCountry(addresses.get(0).getCountryName());
					if (addresses.get(0).getSubLocality() != null) {
						forecast.setCity(addresses.get(0).getSubLocality());
					} else if (addresses.get(0).getLocality() != null) {
						forecast.setCity(addresses.get(0).getLocality());
					} else if (addresses.get(0).getSubAdminArea() != null) {
						forecast.setCity(addresses.get(0).getSubAdminArea());
					} else {
						forecast.setCity(addresses.get(0).getAdminArea());
					}
				} else {
					// Empty strings stand for an unknown place when geocoding gave nothing.
					forecast.setCountry("");
					forecast.setCity("");
				}

				adapter = new ForecastDataAdapter(_context);
				// Stored as the hourly forecast; the daily task uses saveDailyForecastData
				// instead.
				adapter.saveForecastData(forecast);
			}
			taskEnded();
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class FetchDailyForecastTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<ForecastItem> _dailyItems;
		private List<Address> _addresses;
		private double _latitude;
		private double _longitude;

		@Override
		protected Boolean doInBackground(Void... params) {
			WeatherFacade wf = new WeatherFacade();
			SharedPreferences settings = _context.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
			_latitude = settings.getFloat("latitude", 200.0f);
			_longitude = settings.getFloat("longitude", 200.0f);


			Boolean resultCorrectly = true;

			if (_latitude > 180.0f) {
				resultCorrectly = false;
			} else {
				// Daily forecast for the same 14 days; geocoding follows only when items came
				// back.
				_dailyItems = wf.getDailyForecast(_latitude, _longitude, NUM_DAYS);


				// If no forecast items are returned we consider the task failed.
				if (_dailyItems == null || _dailyItems.isEmpty()) {
					resultCorrectly = false;
				} else {
					Geocoder gcd = new Geocoder(_context, Locale.getDefault());
					try {
						_addresses = gcd.getFromLocation(_latitude, _longitude, 1);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			return resultCorrectly;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Saves the forecast data in the database
			ForecastDataAdapter adapter;
			Forecast dailyForecast = new Forecast();


			if (result) {
				List<Address> addresses = _addresses;

				dailyForecast.setForecastItems(_dailyItems);
				// Save current time
				dailyForecast.setDate(new Date().getTime()); 

				// Place names are chosen the same way as in the hourly task.
				if (addresses != null && addresses.size() > 0) {
					dailyForecast.setCountry(addresses.get(0).getCountryName());
					if (addresses.get(0).getSubLocality() != null) {
						dailyForecast.setCity(addresses.get(0).getSubLocality());
					} else if (addresses.get(0).getLocality() != null) {
						dailyForecast.setCity(addresses.get(0).getLocality());
					} else if (addresses.get(0).getSubAdminArea() != null) {
						dailyForecast.setCity(addresses.get(0).getSubAdminArea());
					} else {
						dailyForecast.setCity(addresses.get(0).getAdminArea());
					}
				} else {
					dailyForecast.setCountry("");
					dailyForecast.setCity("");
				}

				adapter = new ForecastDataAdapter(_context);
				adapter.saveDailyForecastData(dailyForecast);
			}
			// Called even when the fetch failed, so the broadcast is still released.
			taskEnded();
		}

		@Override
		protected void onCancelled() {
		}
	}


}
