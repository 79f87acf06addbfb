/* Stand-in for Capacitor's PluginCall: the call's JSON data, and what the plugin resolves or rejects. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String error;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public JSArray getArray(String name) {
    JSONArray array = data.optJSONArray(name);
    try {
      return array == null ? null : new JSArray(array.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    this.result = result;
  }

  /**
   * This only records the message, whereas Capacitor's PluginCall sends the rejection back to the
   * page.
   */
  public void reject(String message) {
    this.error = message;
  }

  public JSObject getResult() {
    return result;
  }

  public String getError() {
    return error;
  }
}
