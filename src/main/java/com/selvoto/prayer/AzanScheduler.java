/*
 * Stores azan events as a JSON array in private shared preferences and keeps one AlarmManager
 * alarm armed for the earliest future event. dismissEvent removes a fired event by id and time,
 * nextEvent picks the earliest upcoming one, and scheduleNext cancels the current alarm and arms
 * that event with its fields as extras for AzanAlarmReceiver. Every alarm uses the same action and
 * request code, so at most one is pending. The receiver dismisses the fired event before calling
 * scheduleNext so that event is not armed again.
 */
package com.selvoto.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AzanScheduler {
  public static final String ACTION_AZAN_ALARM = "com.selvoto.prayer.AZAN_ALARM";
  public static final String ACTION_RESCHEDULE = "com.selvoto.prayer.RESCHEDULE_AZAN";
  private static final String PREFS = "selvoto_native";
  private static final String EVENTS_KEY = "azan_events_json";
  /**
   * One shared request code makes each alarm PendingIntent match, and so replace, the previous
   * one.
   */
  private static final int ALARM_REQUEST_CODE = 4101;

  private AzanScheduler() {}

  public static void saveEvents(Context context, JSONArray events) {
    prefs(context).edit().putString(EVENTS_KEY, events.toString()).apply();
  }

  public static JSONArray readEvents(Context context) {
    try {
      // Missing or corrupt JSON yields an empty array, so callers never see a parse failure.
      return new JSONArray(prefs(context).getString(EVENTS_KEY, "[]"));
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Only an entry matching both id and time is removed, so the same id at a different time
   * survives. Non-object entries are dropped, and the list is rewritten only when something was
   * removed.
   */
  public static void dismissEvent(Context context, String id, long time) {
    JSONArray events = readEvents(context);
    JSONArray kept = new JSONArray();
    boolean changed = false;
    for (int index = 0; index < events.length(); index += 1) {
      JSONObject event = events.optJSONObject(index);
      if (event != null && id.equals(event.optString("id", "")) && event.optLong("time", 0) == time) {
        changed = true;
        continue;
      }
      if (event != null) kept.put(event);
    }
    if (changed) saveEvents(context, kept);
  }

  /**
   * Returns the event with the smallest time strictly after now, or null. On ties the first entry
   * wins, and entries without a time default to 0 and are never chosen.
   */
  public static JSONObject nextEvent(Context context) {
    JSONArray events = readEvents(context);
    long now = System.currentTimeMillis();
    JSONObject next = null;
    long nextTime = Long.MAX_VALUE;
    for (int index = 0; index < events.length(); index += 1) {
      JSONObject event = events.optJSONObject(index);
      if (event == null) continue;
      long time = event.optLong("time", 0);
      if (time > now && time < nextTime) {
        next = event;
        nextTime = time;
      }
    }
    return next;
  }

  public static void scheduleNext(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;

    // Cancellation matches on action, component and request code but ignores extras, so this
    // extras-free intent cancels whichever alarm is armed.
    PendingIntent pendingIntent = alarmPendingIntent(context, null);
    alarmManager.cancel(pendingIntent);

    JSONObject next = nextEvent(context);
    if (next == null) return;

    long triggerAt = next.optLong("time", 0);
    if (triggerAt <= 0) return;

    Intent showIntent = new Intent(context, MainActivity.class);
    showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // AlarmClockInfo uses this intent when the user taps the system's upcoming-alarm indicator.
    PendingIntent showOpenPending = PendingIntent.getActivity(
        context,
        4102,
        showIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with this event's
    // data.
    PendingIntent alarmPending = alarmPendingIntent(context, next);
    // Use an alarm clock when exact alarms are permitted, otherwise an inexact idle-safe alarm.
    if (canScheduleExact(context)) {
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showOpenPending), alarmPending);
    } else {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPending);
    }
  }

  public static boolean canScheduleExact(Context context) {
    // Below API 31 exact alarms need no user grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true;
    }
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return alarmManager != null && alarmManager.canScheduleExactAlarms();
  }

  /**
   * With a null event the intent carries no extras and serves only to cancel the armed alarm.
   * Missing fields fall back to the defaults given here.
   */
  private static PendingIntent alarmPendingIntent(Context context, JSONObject event) {
    Intent intent = new Intent(context, AzanAlarmReceiver.class);
    intent.setAction(ACTION_AZAN_ALARM);
    if (event != null) {
      intent.putExtra("id", event.optString("id", "azan"));
      intent.putExtra("prayer", event.optString("prayer", "prayer"));
      intent.putExtra("title", event.optString("title", "SelvoTo Azan"));
      intent.putExtra("time", event.optLong("time", 0));
      intent.putExtra("volume", event.optDouble("volume", 0.82d));
      intent.putExtra("audioUrl", event.optString("audioUrl", ""));
    }
    return PendingIntent.getBroadcast(
        context,
        ALARM_REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
