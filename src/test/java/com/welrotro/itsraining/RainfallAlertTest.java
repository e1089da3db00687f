/*
 * Runs the rain alert end to end. A server process serves chosen forecast rows and the activity
 * schedules the alarm. alarm() then fires it, finds the registered RainfallAlertReceiver and runs
 * its queued AsyncTask work on a separate thread until the broadcast's pending result finishes.
 * One test expects a single notification with the summed rain and both forecasts stored, then no
 * notification on a second alarm. The other expects no notification when the near slots are nearly
 * dry or when no location is saved.
 */
package com.welrotro.itsraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostGeocoder.class)
public class RainfallAlertTest {
   private final Context _context = RuntimeEnvironment.getApplication();
   private final NotificationManager _notifications =
            (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

   private final List<Runnable> _tasks = new ArrayList<Runnable>();

   @Before
   public void setUp() {
      // AsyncTask work is collected in _tasks instead of running, so alarm() decides when it runs
      // and on which thread.
      ShadowPausedAsyncTask.overrideExecutor(_tasks::add);
      // The geocoder answers London for any coordinates, and the onMainThread flag starts false.
      Host.answerPlace("London", "United Kingdom");
   }

   /**
    * Delivers the alarm that ForecastActivity schedules, then runs the receiver's tasks on a worker
    * thread: the broadcast has to last until they have ended.
    */
   private void alarm() throws Exception {
      shadowOf((AlarmManager) _context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
      shadowOf(Looper.getMainLooper()).idle();
      BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
               .map(wrapper -> wrapper.broadcastReceiver).filter(RainfallAlertReceiver.class::isInstance)
               .findFirst().get();
      Future<?> broadcast = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
      // At this point the receiver's pending result must still be open, because its work has not
      // run yet.
      assertFalse(broadcast.isDone());
      // The list is copied and then cleared, so anything queued while the copy runs lands in the
      // emptied list.
      List<Runnable> tasks = new ArrayList<Runnable>(_tasks);
      _tasks.clear();
      // A plain thread, not the main looper, runs the tasks, so a geocoder lookup inside them
      // leaves onMainThread false.
      new Thread(() -> tasks.forEach(Runnable::run)).start();
      Host.waitFor(broadcast::isDone);
   }

   @Test
   public void rainInTheNextTwoSlotsNotifiesAtMostOnceInSixHours() throws Exception {
      // Each row gives hours after the current slot, °C, mm, weather id and icon. The expected
      // text shows 0.004 + 0.003 = 0.007 mm rounded to 0.01.
      Host.serve("0,9,0,804,04d", "3,9,0.004,500,10d", "6,9,0.003,500,10d");
      Host.saveLocation(51.5074f, -0.1278f);
      Robolectric.setupActivity(ForecastActivity.class);

      alarm();
      Notification notification = shadowOf(_notifications).getNotification(1);
      assertEquals("Don't forget your umbrella!", shadowOf(notification).getContentTitle());
      assertEquals("Estimated precipitation in the next 6 hours: 0.01 mm", shadowOf(notification).getContentText());
      assertEquals(ForecastActivity.class.getName(),
               shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
      ForecastDataAdapter adapter = new ForecastDataAdapter(_context);
      // All three served rows are stored, not just the ones the alert reads.
      assertEquals(3, adapter.loadForecastData().getForecastItems().size());
      assertEquals("London", adapter.loadDailyForecastData().getCity());
      // The place lookup ran off the main thread.
      assertFalse(Host.HostGeocoder.onMainThread);

      _notifications.cancelAll();
      alarm();
      // The second alarm comes right after the first, inside six hours, so nothing is shown even
      // though rain is still forecast.
      assertEquals(0, shadowOf(_notifications).size());
   }

   @Test
   public void noAlertWhenDryInTheNextTwoSlotsOrWithoutALocation() throws Exception {
      // Slots 0 and 9 carry 5 mm each, but the expected result is no notification. The two slots
      // between them hold 0.002 mm each, a 0.004 total that the test expects not to alert.
      Host.serve("0,9,5,501,10d", "3,9,0.002,500,10d", "6,9,0.002,500,10d", "9,9,5,501,10d");
      Robolectric.setupActivity(ForecastActivity.class);

      alarm();
      assertEquals(0, shadowOf(_notifications).size());
      // Without a saved location nothing is downloaded or stored, so the load returns null.
      assertNull(new ForecastDataAdapter(_context).loadForecastData());

      Host.saveLocation(51.5074f, -0.1278f);
      alarm();
      assertEquals(0, shadowOf(_notifications).size());
      // All four rows are stored even though no alert is raised.
      assertEquals(4, new ForecastDataAdapter(_context).loadForecastData().getForecastItems().size());
   }
}
