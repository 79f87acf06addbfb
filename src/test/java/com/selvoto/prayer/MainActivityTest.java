/*
 * Checks MainActivity on the bridge: the page starts at the local origin with the SelvoToNative
 * plugin callable. OAuth redirect links received at launch or through onNewIntent must become a
 * script run in the web view. That script stores the code and state under selvoto-sync-auth-code
 * and selvoto-sync-auth-state and dispatches a selvoto-auth-token event.
 */
package com.selvoto.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  /**
   * Advances the main looper by one second so delayed injection can run, then returns the last
   * script the web view evaluated, or null if there was none.
   */
  private static String injected(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  @Test
  public void startsOnLocalOriginWithPluginRegistered() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("http://localhost/", activity.getBridge().getWebView().getUrl());
    // A null error shows the plugin is registered under that name, since the bridge rejects an
    // unknown plugin or method.
    assertNull(activity.getBridge().call("SelvoToNative", "canScheduleExactAlarms", "{}").getError());
  }

  @Test
  public void redirectCodeReachesPageAtStartAndWhileRunning() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, link("com.selvoto.prayer://auth?code=abc")).setup();
    String script = injected(controller.get());
    assertTrue(script.contains("'selvoto-sync-auth-code',\"abc\""));
    // A link without a state parameter is expected to pass an empty JSON string as the state.
    assertTrue(script.contains("'selvoto-sync-auth-state',\"\""));
    assertTrue(script.contains("new Event('selvoto-auth-token')"));

    controller.newIntent(link("com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect?code=g1&state=s1"));
    script = injected(controller.get());
    assertTrue(script.contains("'selvoto-sync-auth-code',\"g1\""));
    assertTrue(script.contains("'selvoto-sync-auth-state',\"s1\""));
  }

  @Test
  public void otherLinksAndEmptyCodesInjectNothing() {
    // A foreign scheme or host, a different path, and an empty code must each inject nothing.
    for (String uri : new String[] {
        "https://example.com/auth?code=abc", "com.selvoto.prayer://other?code=abc",
        "com.selvoto.prayer://auth?code=", "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/other?code=abc"}) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, link(uri)).setup().get();
      assertNull(uri, injected(activity));
    }
  }

  @Test
  public void codeWaitsUntilPageShowsLocalOrigin() {
    MainActivity activity =
        Robolectric.buildActivity(MainActivity.class, link("com.selvoto.prayer://auth?code=late")).setup().get();
    // The code must be held while the page is on a foreign origin and injected once the web view
    // reaches a localhost page, here under the capacitor scheme.
    activity.getBridge().getWebView().loadUrl("https://example.com/");
    assertNull(injected(activity));
    activity.getBridge().getWebView().loadUrl("capacitor://localhost/");
    assertTrue(injected(activity).contains("\"late\""));
  }
}
