/*
 * The web layer's native plugin: stores the azan events that the page sends and arms the next
 * alarm, reports whether exact alarms are allowed, and stops a playing azan.
 */
package com.selvoto.prayer;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SelvoToNative")
public class SelvoToNativePlugin extends Plugin {
  @PluginMethod
  public void scheduleAzanEvents(PluginCall call) {
    JSArray events = call.getArray("events");
    if (events == null) {
      call.reject("events is required");
      return;
    }
    AzanScheduler.saveEvents(getContext(), events);
    AzanScheduler.scheduleNext(getContext());
    call.resolve();
  }

  @PluginMethod
  public void canScheduleExactAlarms(PluginCall call) {
    call.resolve(new JSObject().put("value", AzanScheduler.canScheduleExact(getContext())));
  }

  @PluginMethod
  public void stopAzan(PluginCall call) {
    Intent intent = new Intent(getContext(), AzanPlayerService.class);
    intent.setAction(AzanPlayerService.ACTION_STOP);
    getContext().startService(intent);
    call.resolve();
  }
}
