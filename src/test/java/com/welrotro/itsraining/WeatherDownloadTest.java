/*
 * Runs downloads against a server process that serves rows chosen by each test, with the geocoder
 * answering London. The refresh helper taps Refresh and waits until the spinner is gone, then
 * reads every row of the current list. The tests check the 3-hourly list, and that a failed
 * download keeps that list and shows an error toast. They also check the daily list after the
 * activity is recreated, that a daily download still saves after the screen changes, and that
 * without a location nothing is asked or stored.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostGeocoder.class)
public class WeatherDownloadTest {
   /**
    * Start of the current 3-hour slot in epoch seconds. 10800 s is three hours and integer
    * division truncates, so 10799 gives 0 and 10800 gives 10800. The row offsets Host serves count
    * hours from this slot.
    */
   private final long _slot = System.currentTimeMillis() / 1000 / 10800 * 10800;

   @Before
   public void setUp() {
      Host.answerPlace("London", "United Kingdom");
   }

   private static List<String> refresh(ForecastActivity activity) {
      shadowOf(activity).clickMenuItem(R.id.action_refresh);
      // The download runs on a worker thread; the spinner goes when its result is shown.
      Host.waitFor(() -> activity.findViewById(R.id.fetching_status).getVisibility() == View.GONE);
      ListView list = (ListView) activity.findViewById(R.id.forecast_list);
      List<String> rows = new ArrayList<String>();
      // A list with no adapter yields an empty result rather than failing.
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
         rows.add(Host.row(list, i));
      }
      return rows;
   }

   private static String text(ForecastActivity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   @Test
   public void refreshListsThe3HourlyForecastAndAFailedOneKeepsIt() throws Exception {
      Host.serve("0,12.1,0,804,04d", "3,14.6,2.4,501,10d", "6,15.3,0,800,01d");
      Host.saveLocation(51.5074f, -0.1278f);
      ForecastActivity activity = Robolectric.setupActivity(ForecastActivity.class);

      List<String> rows = refresh(activity);
      assertEquals("Today", rows.get(0));
      // The slot three hours ahead has 14.6 °C and 2.4 mm, so its row reads 15ºC and 2.4 mm.
      assertTrue(rows.contains(new SimpleDateFormat("HH:mm").format(new Date((_slot + 3 * 3600) * 1000))
               + " | 15ºC | 2.4 mm"));
      // Only item rows end in " mm", so this counts the three served slots and leaves out headers
      // such as "Today".
      assertEquals(3, rows.stream().filter(row -> row.endsWith(" mm")).count());
      assertEquals("London, United Kingdom", text(activity, R.id.current_location));
      assertFalse(Host.HostGeocoder.onMainThread);
      assertTrue(text(activity, R.id.last_update_date).startsWith("Updated: "));

      // A row that does not parse as slot data makes the next download fail.
      Host.serve("an error");
      // After the failure the list is unchanged, the error toast shows and the place name stays.
      assertEquals(rows, refresh(activity));
      assertEquals(activity.getString(R.string.error_downloading_data), ShadowToast.getTextOfLatestToast());
      assertEquals("London, United Kingdom", text(activity, R.id.current_location));
   }

   @Test
   public void dailyRefreshListsADayPerRowInCelsius() throws Exception {
      // Two rows share slot 0 and one lies 24 hours later, so the daily screen should group them
      // into two days.
      Host.serve("0,10,0,800,01d", "0,14,0.4,500,10d", "24,20,1.5,501,10n");
      Host.saveLocation(51.5074f, -0.1278f);
      ActivityController<ForecastActivity> controller = Robolectric.buildActivity(ForecastActivity.class).setup();
      ((NavigationView) controller.get().findViewById(R.id.navigation_view)).getMenu()
               .performIdentifierAction(R.id.navigation_item_3, 0);
      shadowOf(Looper.getMainLooper()).idle();
      // Turned, the activity keeps the daily screen, which refresh then updates.
      ForecastActivity activity = controller.recreate().get();
      assertEquals("Daily forecast", activity.getTitle().toString());

      SimpleDateFormat day = new SimpleDateFormat("E d");
      List<String> rows = refresh(activity);
      assertEquals(2, rows.size());
      // Day one merges 10 and 14 °C. It shows 12 (their mean) as temperature, 10 as minimum and 14
      // as maximum, and rain of 0 + 0.4 = 0.4 mm.
      assertEquals(day.format(new Date(_slot * 1000)) + " | 12ºC | 10ºC | 14ºC | 0.4 mm", rows.get(0));
      // A day with one item shows that item's 20 °C for all three temperatures.
      assertEquals(day.format(new Date((_slot + 24 * 3600) * 1000)) + " | 20ºC | 20ºC | 20ºC | 1.5 mm", rows.get(1));
      assertEquals("London, United Kingdom", text(activity, R.id.current_location));
      assertFalse(Host.HostGeocoder.onMainThread);

      // Switching screen while a daily download runs
      long updated = new ForecastDataAdapter(activity).loadDailyForecastData().getDate();
      shadowOf(activity).clickMenuItem(R.id.action_refresh);
      ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
               .performIdentifierAction(R.id.navigation_item_1, 0);
      Host.waitFor(() -> new ForecastDataAdapter(activity).loadDailyForecastData().getDate() != updated);
      assertEquals("Forecast", activity.getTitle().toString());
   }

   @Test
   public void withoutALocationRefreshAsksNothing() throws Exception {
      Host.serve("0,12.1,0,804,04d");
      ForecastActivity activity = Robolectric.setupActivity(ForecastActivity.class);

      // No rows, no toast and no stored file show that Refresh sent no request without a location.
      assertEquals(0, refresh(activity).size());
      assertEquals(activity.getString(R.string.no_location_data), text(activity, R.id.no_forecast_data_text));
      assertEquals(0, ShadowToast.shownToastCount());
      assertEquals(null, new ForecastDataAdapter(activity).loadForecastData());
   }
}
