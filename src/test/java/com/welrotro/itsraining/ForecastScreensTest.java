/*
 * Checks how the two list screens render forecasts that are already stored, with no download
 * involved. It saves a location, writes one 3-hourly and one daily Forecast through
 * ForecastDataAdapter, starts the activity and reads the rows with Host.row. It then switches the
 * unit to Fahrenheit in Settings and uses pause and resume to make the screens read it again. The
 * daily screen is checked first, then the 3-hourly one.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {

   private static Forecast forecast(ForecastItem item) {
      Forecast forecast = new Forecast();
      forecast.setForecastItems(new ArrayList<ForecastItem>(Arrays.asList(item)));
      forecast.setDate(new Date().getTime());
      forecast.setCity("Madrid");
      forecast.setCountry("Spain");
      return forecast;
   }

   private static ForecastItem item(double temperature, double min, double max, double rain, String icon) {
      ForecastItem item = new ForecastItem();
      // Item times are epoch seconds, which is why the test multiplies by 1000 when it formats the
      // expected hour and day.
      item.setTime(System.currentTimeMillis() / 1000);
      item.setTemperature(temperature);
      item.setMinTemperature(min);
      item.setMaxTemperature(max);
      item.setRain(rain);
      item.setIcon(icon);
      return item;
   }

   @Test
   public void storedForecastsAreListedByBothScreensInCelsiusThenFahrenheit() {
      Host.saveLocation(40.4168f, -3.7038f);
      ForecastItem hourly = item(21.4, 21.4, 21.4, 0.25, "10d");
      ForecastItem daily = item(20, 1, 30, 2.45, "01n");
      ForecastDataAdapter adapter = new ForecastDataAdapter(RuntimeEnvironment.getApplication());
      adapter.saveForecastData(forecast(hourly));
      adapter.saveDailyForecastData(forecast(daily));
      // The expected labels use the default locale and time zone of the test JVM.
      String hour = new SimpleDateFormat("HH:mm").format(new Date(hourly.getTime() * 1000));
      String day = new SimpleDateFormat("E d").format(new Date(daily.getTime() * 1000));

      ActivityController<ForecastActivity> controller = Robolectric.buildActivity(ForecastActivity.class).setup();
      ForecastActivity activity = controller.get();
      ListView list = (ListView) activity.findViewById(R.id.forecast_list);
      assertEquals("Madrid, Spain", ((TextView) activity.findViewById(R.id.current_location)).getText().toString());
      // Row 0 is the "Today" header, so the single stored item is row 1.
      assertEquals("Today", Host.row(list, 0));
      // The expected texts show 21.4 as 21 and 0.25 mm as 0.3. So the temperature is rounded to a
      // whole degree and the rain to one decimal.
      assertEquals(hour + " | 21ºC | 0.3 mm", Host.row(list, 1));
      ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.forecast_item_icon);
      assertEquals(R.drawable.icon10d, shadowOf(icon.getDrawable()).getCreatedFromResId());

      ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
               .performIdentifierAction(R.id.navigation_item_3, 0);
      shadowOf(Looper.getMainLooper()).idle();
      list = (ListView) activity.findViewById(R.id.forecast_list);
      // A daily row lists temperature, minimum, maximum and rain: 20, 1 and 30, then 2.45 mm shown
      // as 2.5.
      assertEquals(day + " | 20ºC | 1ºC | 30ºC | 2.5 mm", Host.row(list, 0));

      // Fahrenheit, chosen in Settings
      SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
      ((ListPreference) settings.findPreference("temperature_unit_list")).setValue("1");
      // Pausing and resuming is what makes the activity pick up the new unit. list still refers to
      // the daily screen's view, which is rendered again in place.
      controller.pause().resume();
      // Fahrenheit is C × 9/5 + 32: 20 gives 68, 1 gives 33.8 shown as 34, and 30 gives 86.
      assertEquals(day + " | 68ºF | 34ºF | 86ºF | 2.5 mm", Host.row(list, 0));
      ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
               .performIdentifierAction(R.id.navigation_item_1, 0);
      shadowOf(Looper.getMainLooper()).idle();
      list = (ListView) activity.findViewById(R.id.forecast_list);
      // 21.4 °C converts to 70.52 °F, which shows as 71.
      assertEquals(hour + " | 71ºF | 0.3 mm", Host.row(list, 1));
   }
}
