package com.welrotro.itsraining;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the host gives the app in the tests: the geocoder's answer, the OpenWeatherMap stand-in
 * and its data, a saved location; and ways to read the screen.
 */
public final class Host {
   /**
    * Relative to the working directory; each serve call rewrites it.
    */
   private static final Path DATA = Paths.get("target/stand-forecast.csv");
   /**
    * Every row starts with the latitude and longitude that the tests save.
    */
   static final String PLACE = "51.5074,-0.1278,";

   /** The app makes a new Geocoder each time, so the answer is kept here. */
   @Implements(Geocoder.class)
   public static class HostGeocoder {
      /**
       * Static, so the answer outlives each Geocoder the app makes.
       */
      static List<Address> addresses = new ArrayList<Address>();
      /** Whether a lookup since answerPlace ran on the main thread, which a slow network freezes. */
      static boolean onMainThread;

      @Implementation
      protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
         // |= keeps a main-thread lookup recorded until answerPlace resets it.
         onMainThread |= Looper.getMainLooper().isCurrentThread();
         return addresses;
      }
   }

   static void answerPlace(String city, String country) {
      // Only locality and country are set; the screen joins them as "London, United Kingdom".
      Address address = new Address(Locale.UK);
      address.setLocality(city);
      address.setCountryName(country);
      HostGeocoder.addresses = Arrays.asList(address);
      HostGeocoder.onMainThread = false;
   }

   static void saveLocation(float latitude, float longitude) {
      RuntimeEnvironment.getApplication().getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE)
               .edit().putFloat("latitude", latitude).putFloat("longitude", longitude).commit();
   }

   /**
    * Has stubs/OpenWeatherMapStub.java serve these data rows (hours after the current 3-hour slot,
    * °C, mm, weather id, icon) for the place, starting it once on the port that WeatherFacade asks.
    */
   static void serve(String... slots) throws Exception {
      List<String> rows = new ArrayList<String>();
      for (String slot : slots) {
         rows.add(PLACE + slot);
      }
      // Rewritten on every call, even when the port already answers, for the next download to
      // read.
      Files.write(DATA, rows);
      // openweathermap.url must be set, with an explicit port.
      int port = URI.create(System.getProperty("openweathermap.url")).getPort();
      if (!answers(port)) {
         // Runs the source file with this JVM's java launcher; the path is relative to the working
         // directory.
         Process stand = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                  "stubs/OpenWeatherMapStub.java", String.valueOf(port), DATA.toString()).inheritIO().start();
         // Ends the process when the test JVM exits.
         Runtime.getRuntime().addShutdownHook(new Thread(stand::destroy));
         waitFor(() -> answers(port));
      }
   }

   private static boolean answers(int port) {
      // An accepted connection means something already listens on the port.
      try (Socket socket = new Socket("localhost", port)) {
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** Runs the main looper until the condition holds, for work done on other threads. */
   static void waitFor(BooleanSupplier condition) {
      // Up to 300 × 50 ms = 15 s. Idling each round runs results that other threads posted to the
      // main thread.
      for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            // An interrupt fails the test instead of ending the wait early.
            throw new AssertionError(e);
         }
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Checked again after the last idle, which may have made it true.
      if (!condition.getAsBoolean()) {
         throw new AssertionError("timed out");
      }
   }

   /** The texts of a list's row, joined by " | ". */
   static String row(ListView list, int position) {
      // getView builds a fresh row. A plain TextView row such as "Today" is returned whole;
      // otherwise only direct TextView children are joined.
      View view = list.getAdapter().getView(position, null, list);
      if (view instanceof TextView) {
         return ((TextView) view).getText().toString();
      }
      List<String> texts = new ArrayList<String>();
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
         if (((ViewGroup) view).getChildAt(i) instanceof TextView) {
            texts.add(((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString());
         }
      }
      return String.join(" | ", texts);
   }
}
