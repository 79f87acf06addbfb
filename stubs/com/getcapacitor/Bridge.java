/*
 * Stand-in for Capacitor's Bridge: holds the web view and one instance of each registered plugin,
 * and dispatches a call by plugin name and method name to its @PluginMethod, as the page would.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  /** Runs the call and hands it back, resolved or rejected. */
  public PluginCall call(String pluginName, String methodName, String data) throws JSONException {
    PluginCall call = new PluginCall(new JSObject(data));
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException ignored) {
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
      return call;
    }
    try {
      method.invoke(plugin, call);
    } catch (IllegalAccessException | InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    }
    return call;
  }
}
