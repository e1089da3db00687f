/*
 * For each map screen in the drawer, checks that its WebView loads the matching asset page, which
 * must be non-empty. The WebView also exposes a JavaScript object named android, and the test
 * reflects on its getLatitude and getLongitude. With no saved location they return empty strings.
 * After a location is saved, pause and resume reload the page once and the getters return the new
 * coordinates as text.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

   @Test
   public void eachMapLoadsItsPageWithTheSavedLocationAndReloadsWhenItChanges() throws Exception {
      ActivityController<ForecastActivity> controller = Robolectric.buildActivity(ForecastActivity.class).setup();
      ForecastActivity activity = controller.get();
      int[] items = {R.id.navigation_item_2, R.id.navigation_item_4};
      String[] pages = {"precipitations_map.html", "temperature_map.html"};

      for (int i = 0; i < items.length; i++) {
         ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                  .performIdentifierAction(items[i], 0);
         shadowOf(Looper.getMainLooper()).idle();
         ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
         assertEquals("file:///android_asset/" + pages[i], webView.getLastLoadedUrl());
         try (InputStream page = activity.getAssets().open(pages[i])) {
            // read() returns -1 for an empty file, so a positive first byte shows the page has
            // content.
            assertTrue(page.read() > 0);
         }
         Object android = webView.getJavascriptInterface("android");
         assertEquals("", android.getClass().getMethod("getLatitude").invoke(android));
         assertEquals("", android.getClass().getMethod("getLongitude").invoke(android));

         // Back from Settings with a location
         Host.saveLocation(51.5074f, -0.1278f);
         controller.pause().resume();
         // The count is kept by this WebView's shadow, so exactly one reload must follow the
         // resume.
         assertEquals(1, webView.getReloadInvocations());
         // The float is widened to double before it becomes text, so the expected string is the
         // double value of 51.5074f, whose digits differ from "51.5074".
         assertEquals(String.valueOf((double) 51.5074f), android.getClass().getMethod("getLatitude").invoke(android));
         assertEquals(String.valueOf((double) -0.1278f), android.getClass().getMethod("getLongitude").invoke(android));
         // Clearing the store lets the next map start from the empty-location state again.
         activity.getSharedPreferences("LOCATION_PREFERENCES", 0).edit().clear().commit();
      }
   }
}
