/* Stand-in for Capacitor's JSArray: a JSONArray as the page sends it. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
  public JSArray(String json) throws JSONException {
    super(json);
  }
}
