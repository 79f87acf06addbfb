/*
 * Handles the fired azan alarm by dropping that event from the stored list, starting the playback
 * service with the event's details, and then arming the alarm for the next stored event.
 */
package com.selvoto.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AzanAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (AzanScheduler.ACTION_AZAN_ALARM.equals(action)) {
      String id = intent.getStringExtra("id");
      long time = intent.getLongExtra("time", 0);
      // A null id becomes "" because dismissEvent calls equals on it.
      AzanScheduler.dismissEvent(context, id == null ? "" : id, time);

      Intent serviceIntent = new Intent(context, AzanPlayerService.class);
      serviceIntent.putExtra("id", id);
      serviceIntent.putExtra("prayer", intent.getStringExtra("prayer"));
      serviceIntent.putExtra("title", intent.getStringExtra("title"));
      serviceIntent.putExtra("time", time);
      serviceIntent.putExtra("volume", intent.getDoubleExtra("volume", 0.82d));
      serviceIntent.putExtra("audioUrl", intent.getStringExtra("audioUrl"));
      // From API 26 a background start must use startForegroundService, and the service then
      // promptly calls startForeground in onStartCommand. From API 31 Android refuses that start
      // when the alarm was the inexact fallback; the azan can't play then, but the next alarm is
      // still armed below.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent);
        } else {
          context.startService(serviceIntent);
        }
      } catch (IllegalStateException ignored) {
      }
    }
    // This runs whatever the action is, so any broadcast reaching this receiver re-arms the next
    // alarm.
    AzanScheduler.scheduleNext(context);
  }
}
