/*
 * A Capacitor activity that registers the native plugin and receives OAuth redirect deep links. A
 * code from either accepted redirect form is kept in pending fields, then passed to the web layer
 * by writing it to localStorage and dispatching a window event. Delivery retries on the main
 * looper until the web view shows the app's local origin.
 */
package com.selvoto.prayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String GOOGLE_NATIVE_SCHEME = "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID";
  private String pendingSyncCode;
  private String pendingSyncState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge includes them when it starts.
    registerPlugin(SelvoToNativePlugin.class);
    super.onCreate(savedInstanceState);
    handleAuthIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A redirect that arrives while the activity already exists comes through here rather than
    // through onCreate.
    handleAuthIntent(intent);
  }

  private void handleAuthIntent(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null) return;
    boolean appScheme = "com.selvoto.prayer".equals(uri.getScheme()) && "auth".equals(uri.getHost());
    boolean googleNativeScheme = GOOGLE_NATIVE_SCHEME.equals(uri.getScheme()) && "/oauth2redirect".equals(uri.getPath());
    if (!appScheme && !googleNativeScheme) return;

    String code = uri.getQueryParameter("code");
    if (code == null || code.isEmpty()) return;
    pendingSyncCode = code;
    pendingSyncState = googleNativeScheme ? uri.getQueryParameter("state") : null;
    // A newer code overwrites the pending one, and retries already queued read the fields when
    // they run.
    injectSyncToken(0);
  }

  private void injectSyncToken(int attempt) {
    // Attempts 0 through 30 give at most 31 runs, 350 ms then 500 ms apart, about 15.35 s in
    // total. After that the code stays pending and is not delivered.
    if (pendingSyncCode == null || attempt > 30) return;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      String code = pendingSyncCode;
      String state = pendingSyncState;
      if (code == null) return;
      try {
        if (getBridge() == null || getBridge().getWebView() == null) {
          injectSyncToken(attempt + 1);
          return;
        }
        String currentUrl = getBridge().getWebView().getUrl();
        // The page counts as ready once the web view is on one of Capacitor's local origins.
        boolean appReady = currentUrl != null && (
          currentUrl.startsWith("capacitor://") ||
          currentUrl.startsWith("http://localhost") ||
          currentUrl.startsWith("https://localhost")
        );
        if (!appReady) {
          injectSyncToken(attempt + 1);
          return;
        }
        // quote turns each value into an escaped string literal that is safe to place inside the
        // script.
        String codeJson = JSONObject.quote(code);
        String stateJson = JSONObject.quote(state == null ? "" : state);
        String script =
          "(function(){try{" +
          "window.localStorage.setItem('selvoto-sync-auth-code'," + codeJson + ");" +
          "window.localStorage.setItem('selvoto-sync-auth-state'," + stateJson + ");" +
          "window.dispatchEvent(new Event('selvoto-auth-token'));" +
          "}catch(error){}})();";
        getBridge().getWebView().evaluateJavascript(script, null);
        // Clears the fields only if no newer code arrived while this run was waiting.
        if (code.equals(pendingSyncCode)) {
          pendingSyncCode = null;
          pendingSyncState = null;
        }
      } catch (Exception ignored) {
        injectSyncToken(attempt + 1);
      }
    }, attempt == 0 ? 350 : 500);
  }
}
