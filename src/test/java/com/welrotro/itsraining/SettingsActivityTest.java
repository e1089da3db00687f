/*
 * Drives the city auto-complete in Settings against the bundled cities table. Typing a prefix
 * fills at most ten suggestions, matched without regard to case. Running only the worker half of
 * filtering must not change the rows shown. Committing the first suggestion puts its name in the
 * box and stores its coordinates. A ForecastActivity started afterwards finds that location, so it
 * shows the no-forecast message and hides the Settings button.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

   @Test
   public void typedPrefixSuggestsCitiesAndAPickStoresTheLocation() throws Exception {
      SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
      final AutoCompleteTextView cityTextView = (AutoCompleteTextView) settings.findViewById(R.id.city);
      // With focus, the drop-down can show when filtering completes.
      cityTextView.requestFocus();

      // Eleven cities start with M: the suggestions stop at ten.
      cityTextView.setText("m");
      Host.waitFor(() -> cityTextView.getAdapter().getCount() == 10);
      // Android filters on a worker thread (here it all runs at once): that half must leave the
      // list that the rows read to the publishing on the main thread.
      Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
      performFiltering.setAccessible(true);
      performFiltering.invoke(((Filterable) cityTextView.getAdapter()).getFilter(), "mAd");
      // The count is still ten: performFiltering ran but publishResults did not, so the rows shown
      // are unchanged.
      assertEquals(10, cityTextView.getAdapter().getCount());
      cityTextView.setText("mAd");
      Host.waitFor(() -> cityTextView.getAdapter().getCount() == 1);
      // The mixed-case "mAd" still finds "Madrid".
      assertEquals("Madrid", ((City) cityTextView.getAdapter().getItem(0)).getName());
      // The pick: the first suggestion of the drop-down
      cityTextView.showDropDown();
      shadowOf(Looper.getMainLooper()).idle();
      // A CompletionInfo at position 0 commits the first suggestion as a tap would, which reaches
      // the activity's item-click listener.
      cityTextView.onCommitCompletion(new CompletionInfo(0, 0, null));
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals("Madrid", cityTextView.getText().toString());
      SharedPreferences location = settings.getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
      // The default 200 lies outside the latitude range, so a missing key fails the check. A delta
      // of 0 demands exactly the float that was stored.
      assertEquals(40.4168f, location.getFloat("latitude", 200), 0);
      assertEquals(-3.7038f, location.getFloat("longitude", 200), 0);

      ForecastActivity activity = Robolectric.setupActivity(ForecastActivity.class);
      assertEquals(activity.getString(R.string.no_forecast_data),
               ((TextView) activity.findViewById(R.id.no_forecast_data_text)).getText().toString());
      // With a location saved, the activity no longer offers the way to Settings.
      assertEquals(View.GONE, activity.findViewById(R.id.settings_button).getVisibility());
   }
}
