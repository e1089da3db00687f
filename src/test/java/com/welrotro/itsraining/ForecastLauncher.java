/*
 * Drives the app as a JUnit test and writes what is visible to standard output. start optionally
 * stores the given location and taps Refresh, then polls until the fetching spinner is no longer
 * visible. After that it prints the title and hands the container to print, which walks the view
 * tree recursively. Lists are printed item by item, horizontal rows as one line each, and other
 * texts line by line.
 */
package com.welrotro.itsraining;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this host: runs ForecastActivity through its lifecycle in Robolectric and
 * prints the texts that the screen shows. Given -Dlatitude and -Dlongitude, it saves that location
 * and taps Refresh first; WeatherFacade asks the server that -Dopenweathermap.url names.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastLauncher {

   @Test
   public void start() throws InterruptedException {
      ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
      // Both properties must be given together: if latitude is set and longitude is absent,
      // Float.parseFloat receives null and throws.
      if (System.getProperty("latitude") != null) {
         activity.getSharedPreferences("LOCATION_PREFERENCES", 0).edit()
                  .putFloat("latitude", Float.parseFloat(System.getProperty("latitude")))
                  .putFloat("longitude", Float.parseFloat(System.getProperty("longitude")))
                  .commit();
         shadowOf(activity).clickMenuItem(R.id.action_refresh);
         View fetchingStatus = activity.findViewById(R.id.fetching_status);
         // Polls at most 200 times with a 50 ms sleep, about ten seconds in all. Each pass drains
         // the main looper so the download's result can be posted. The loop stops early once the
         // spinner is no longer VISIBLE.
         for (int i = 0; i < 200 && fetchingStatus.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
         }
      }
      System.out.println("== " + activity.getTitle());
      print(activity.findViewById(R.id.container));
   }

   private static void print(View view) {
      // A hidden view is skipped together with all of its children.
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      if (view instanceof ListView) {
         ListView list = (ListView) view;
         // Rows are built from the adapter with getView instead of being read from the list's
         // children, so every item prints whether or not it was laid out. A list without an
         // adapter prints nothing.
         for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            print(list.getAdapter().getView(i, null, list));
         }
      } else if (view instanceof LinearLayout
               && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
         // A forecast row: its texts on one line
         StringBuilder row = new StringBuilder();
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof TextView) {
               row.append(((TextView) ((ViewGroup) view).getChildAt(i)).getText()).append("  ");
            }
         }
         // Texts are joined with two spaces and trim drops the trailing pair. For example, "12:00"
         // and "15ºC" print as "12:00  15ºC".
         System.out.println(row.toString().trim());
      } else if (view instanceof ViewGroup) {
         // Other containers, including vertical LinearLayouts, are walked child by child. A leaf
         // TextView prints only when it is non-empty, and other leaf views such as images print
         // nothing.
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
         }
      } else if (view instanceof TextView && ((TextView) view).length() > 0) {
         System.out.println(((TextView) view).getText());
      }
   }
}
