/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor is not served as a Maven artifact here): keeps
 * the plugin classes given to registerPlugin and, in onCreate, builds the Bridge with a real
 * WebView shown as the content and loaded with the local origin.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, initialPlugins);
    webView.loadUrl("http://localhost/");
  }

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    initialPlugins.add(pluginClass);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
