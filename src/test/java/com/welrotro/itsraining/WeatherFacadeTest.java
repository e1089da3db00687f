/*
 * Feeds canned forecast rows through Host.serve, then checks what WeatherFacade returns for
 * London's coordinates: the slot count, the rewritten icons and a six-hour rain sum.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherFacadeTest {

   @Test
   public void forecastKeepsEightSlotsADayAndTurnsLightShowersIntoClouds() throws Exception {
      Host.serve("0,9,0.05,520,09d", "3,9,0.051,520,09n", "6,9,0,500,10d", "9,9,0.02,500,10n",
               "12,9,0.06,500,10d", "15,9,0,800,01n", "18,9,0,800,01d", "21,9,0,800,01d", "24,9,0,800,01d");

      List<ForecastItem> items = new WeatherFacade().getForecast(51.5074, -0.1278, 1);
      assertEquals(8, items.size());
      // The expected icons pin the boundary: the 0.05 shower becomes 03d while 0.051 keeps 09n,
      // and the dry 10d and 0.02 10n slots become 02d and 02n.
      String[] icons = {"03d", "09n", "02d", "02n", "10d", "01n"};
      for (int i = 0; i < icons.length; i++) {
         assertEquals(icons[i], items.get(i).getIcon());
      }
   }

   @Test
   public void dailyForecastTurnsLightRainIntoClouds() throws Exception {
      Host.serve("0,9,0.03,500,10n");

      assertEquals("02n", new WeatherFacade().getDailyForecast(51.5074, -0.1278, 14).get(0).getIcon());
   }

   @Test
   public void precipitationsIn6HoursSumTheTwoSlotsAfterTheCurrentOne() throws Exception {
      // Only 0.5 and 0.25 count, giving 0.75; the current slot's 5 and the later 7 are left out.
      Host.serve("0,9,5,501,10d", "3,9,0.5,500,10d", "6,9,0.25,500,10d", "9,9,7,501,10d");

      assertEquals(0.75, new WeatherFacade().getTotalPrecipitationsIn6hours(51.5074, -0.1278), 1e-9);
   }
}
