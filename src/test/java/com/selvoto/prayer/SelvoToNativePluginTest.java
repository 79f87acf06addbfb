/*
 * Calls the SelvoToNative plugin through the bridge, as the page does, and checks the alarm it
 * arms, the rejection when events are missing, the exact-alarm report and the stop request. It
 * also holds the static helpers that the other test classes import. event builds one event's JSON,
 * alarm peeks the next alarm the shadow AlarmManager holds, and armedId reads that alarm's id
 * extra.
 */
package com.selvoto.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SelvoToNativePluginTest {
  /**
   * Every event gets the same prayer, volume 0.5 and asset audio, plus a title of Fajr followed by
   * the id, so tests tell events apart only by id and time.
   */
  static String event(String id, long time) {
    return "{\"id\":\"" + id + "\",\"prayer\":\"fajr\",\"title\":\"Fajr " + id + "\",\"time\":" + time
        + ",\"volume\":0.5,\"audioUrl\":\"asset://a.mp3\"}";
  }

  static ScheduledAlarm alarm(Context context) {
    return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
  }

  static String armedId(Context context) {
    // This throws when no alarm is armed, so a test that expects none checks alarm for null
    // instead.
    return shadowOf(alarm(context).operation).getSavedIntent().getStringExtra("id");
  }

  @Test
  public void pageSchedulesEventsAndStopsAzanThroughBridge() throws Exception {
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    long soon = System.currentTimeMillis() + 60_000;
    // The later event comes first in the list, so arming early shows the choice goes by time, not
    // by position.
    PluginCall call = bridge.call("SelvoToNative", "scheduleAzanEvents",
        "{\"events\":[" + event("late", soon + 60_000) + "," + event("early", soon) + "]}");
    assertNull(call.getError());
    ScheduledAlarm alarm = alarm(bridge.getActivity());
    assertEquals(soon, alarm.triggerAtTime);
    // The PendingIntent's saved intent carries each event field as an extra, and the receiver test
    // shows these reaching the player.
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(AzanScheduler.ACTION_AZAN_ALARM, fired.getAction());
    assertEquals("early", fired.getStringExtra("id"));
    assertEquals("Fajr early", fired.getStringExtra("title"));
    assertEquals(soon, fired.getLongExtra("time", 0));
    assertEquals(0.5, fired.getDoubleExtra("volume", 0), 0);
    assertEquals("asset://a.mp3", fired.getStringExtra("audioUrl"));

    assertNull(bridge.call("SelvoToNative", "stopAzan", "{}").getError());
    // stopAzan uses plain startService, so the stop intent is the next started service recorded on
    // the application.
    Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(AzanPlayerService.ACTION_STOP, stop.getAction());
    assertEquals(AzanPlayerService.class.getName(), stop.getComponent().getClassName());
  }

  @Test
  public void callWithoutEventsIsRejectedAndStoresNothing() throws Exception {
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    // Without an events key, getArray gives null, and the plugin rejects the call before saving or
    // arming anything.
    assertNotNull(bridge.call("SelvoToNative", "scheduleAzanEvents", "{}").getError());
    assertEquals(0, AzanScheduler.readEvents(bridge.getActivity()).length());
    assertNull(alarm(bridge.getActivity()));
  }

  @Test
  public void exactAlarmPermissionIsReportedAndChoosesAlarmKind() throws Exception {
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    Context context = bridge.getActivity();
    AzanScheduler.saveEvents(context, new JSONArray("[" + event("a", System.currentTimeMillis() + 60_000) + "]"));
    for (boolean allowed : new boolean[] {true, false}) {
      // When exact alarms are allowed, the scheduler is expected to arm an alarm-clock alarm that
      // carries AlarmClockInfo; when they are not, it arms one without that info.
      ShadowAlarmManager.setCanScheduleExactAlarms(allowed);
      assertEquals(allowed,
          bridge.call("SelvoToNative", "canScheduleExactAlarms", "{}").getResult().getBoolean("value"));
      AzanScheduler.scheduleNext(context);
      assertEquals(allowed, alarm(context).getAlarmClockInfo() != null);
    }
  }
}
