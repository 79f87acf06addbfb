/*
 * Exercises the azan alarm receiver under Robolectric. A fired alarm should hand the event's
 * fields to the player service, remove that event from storage and arm the next one, while boot
 * and reschedule broadcasts only re-arm. Events are built with the JSON helpers shared from
 * SelvoToNativePluginTest, and armedId reads the id extra of the next alarm the shadow
 * AlarmManager holds.
 */
package com.selvoto.prayer;

import static com.selvoto.prayer.SelvoToNativePluginTest.alarm;
import static com.selvoto.prayer.SelvoToNativePluginTest.armedId;
import static com.selvoto.prayer.SelvoToNativePluginTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AzanAlarmReceiverTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * This is a minute ahead so the event counts as future when scheduleNext picks one; dhuhr uses
   * soon + 1 so that fajr is strictly earlier and is armed first.
   */
  private final long soon = System.currentTimeMillis() + 60_000;

  @Test
  public void firedAlarmDismissesEventStartsPlayerAndArmsNext() throws Exception {
    AzanScheduler.saveEvents(context, new JSONArray("[" + event("fajr", soon) + "," + event("dhuhr", soon + 1) + "]"));
    AzanScheduler.scheduleNext(context);
    // Fires the armed fajr alarm; idling the main looper then runs the pending work, so the
    // receiver's effects are visible to the asserts below.
    shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(context));
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(AzanPlayerService.class.getName(), started.getComponent().getClassName());
    assertEquals("fajr", started.getStringExtra("id"));
    assertEquals("fajr", started.getStringExtra("prayer"));
    assertEquals("Fajr fajr", started.getStringExtra("title"));
    assertEquals(soon, started.getLongExtra("time", 0));
    assertEquals(0.5, started.getDoubleExtra("volume", 0), 0);
    assertEquals("asset://a.mp3", started.getStringExtra("audioUrl"));
    // Two stored events minus the dismissed fajr leave one, and that remaining dhuhr is the alarm
    // armed next.
    assertEquals(1, AzanScheduler.readEvents(context).length());
    assertEquals("dhuhr", armedId(context));
  }

  @Test
  public void refusedBackgroundStartStillArmsNext() throws Exception {
    AzanScheduler.saveEvents(context, new JSONArray("[" + event("fajr", soon) + "," + event("dhuhr", soon + 1) + "]"));
    // Wraps the app context so that startForegroundService throws, as Android can when a start
    // comes from the background; the receiver is called directly with this context and must still
    // arm dhuhr.
    Context refusing = new ContextWrapper(context) {
      @Override
      public ComponentName startForegroundService(Intent service) {
        throw new IllegalStateException("background start not allowed");
      }
    };
    new AzanAlarmReceiver().onReceive(refusing,
        new Intent(AzanScheduler.ACTION_AZAN_ALARM).putExtra("id", "fajr").putExtra("time", soon));
    // The wrapper delegates getSystemService to the app context, so the alarm it armed is read
    // back here.
    assertEquals("dhuhr", armedId(context));
  }

  @Test
  public void bootAndRescheduleBroadcastsRearmTheNextEvent() throws Exception {
    // Each pass saves a single event whose id is the action name, so the armed id shows which
    // broadcast re-armed it; setPackage limits delivery to this app.
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, AzanScheduler.ACTION_RESCHEDULE}) {
      AzanScheduler.saveEvents(context, new JSONArray("[" + event(action, soon) + "]"));
      context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(action, armedId(context));
      // No service start is expected, since these broadcasts only re-arm and do not play.
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
  }
}
