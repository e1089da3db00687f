/*
 * Robolectric tests of the main activity's frame when no location is saved. The first test checks
 * that the first start shows the no-location message with a Settings button that opens
 * SettingsActivity, and schedules a repeating alarm. The second checks that each navigation drawer
 * item swaps the fragment in the container, changes the title and sets whether Refresh shows. Each
 * test builds its own activity with setupActivity, which runs it through create, start and resume.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {

   @Test
   public void startShowsNoLocationMessageWithSettingsAndSchedulesTheAlarm() {
      ForecastActivity activity = Robolectric.setupActivity(ForecastActivity.class);

      assertEquals("Forecast", activity.getTitle().toString());
      assertEquals(activity.getString(R.string.no_location_data),
               ((TextView) activity.findViewById(R.id.no_forecast_data_text)).getText().toString());
      Button settings = (Button) activity.findViewById(R.id.settings_button);
      assertEquals(View.VISIBLE, settings.getVisibility());
      assertEquals("SETTINGS", settings.getText().toString());
      // Under Robolectric the click only records the intent; getNextStartedActivity reads it back
      // without running SettingsActivity.
      settings.performClick();
      assertEquals(SettingsActivity.class.getName(),
               shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

      ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class))
               .peekNextScheduledAlarm();
      // The repeating interval is 30 minutes, that is 1,800,000 ms, and the alarm's PendingIntent
      // targets RainfallAlertReceiver.
      assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
      assertEquals(RainfallAlertReceiver.class.getName(),
               shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
   }

   @Test
   public void drawerSwitchesScreenAndTitleAndHidesRefreshOnTheMaps() {
      ForecastActivity activity = Robolectric.setupActivity(ForecastActivity.class);
      Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
      Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
      // Each row holds the drawer item id, the expected title, the fragment class in the container
      // and whether Refresh shows. The order visits both maps before ending on the forecast
      // screen, so Refresh must reappear after being hidden.
      Object[][] screens = {
               {R.id.navigation_item_3, "Daily forecast", DailyForecastFragment.class, true},
               {R.id.navigation_item_2, "Precipitations map", PrecipitationsMapFragment.class, false},
               {R.id.navigation_item_4, "Temperature map", TemperatureMapFragment.class, false},
               {R.id.navigation_item_1, "Forecast", ForecastFragment.class, true}};

      for (Object[] screen : screens) {
         drawer.performIdentifierAction((Integer) screen[0], 0);
         // The app redraws its options menu when the drawer closes.
         activity.invalidateOptionsMenu();
         // Runs the queued main-thread work, such as the fragment transaction and the menu
         // rebuild, before the checks read the result.
         shadowOf(Looper.getMainLooper()).idle();

         assertEquals(screen[1], activity.getTitle().toString());
         assertTrue(((Class<?>) screen[2]).isInstance(
                  activity.getSupportFragmentManager().findFragmentById(R.id.container)));
         assertEquals(screen[3], options.findItem(R.id.action_refresh).isVisible());
         // Settings stays visible on every screen, whatever Refresh does.
         assertTrue(options.findItem(R.id.action_settings).isVisible());
      }
   }
}
