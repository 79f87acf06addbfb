/*
 * The start: does the host's part for MainActivity under Robolectric. It launches the activity
 * with the deep link -Dlink (and -Dlink2 through onNewIntent), makes the plugin call -Dcall with
 * the JSON -Ddata, and prints the web view's URL, the script that reached the page and the result.
 */
package com.selvoto.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static Intent link(String uri) {
    return uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  private static void printPage(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    System.out.println("url: " + activity.getBridge().getWebView().getUrl());
    System.out.println("script: " + shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
  }

  @Test
  public void start() throws Exception {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, link(System.getProperty("link"))).setup();
    printPage(controller.get());
    if (System.getProperty("link2") != null) {
      controller.newIntent(link(System.getProperty("link2")));
      printPage(controller.get());
    }
    String method = System.getProperty("call");
    if (method != null) {
      PluginCall call = controller.get().getBridge().call("SelvoToNative", method, System.getProperty("data", "{}"));
      System.out.println(call.getError() == null ? "resolved: " + call.getResult() : "rejected: " + call.getError());
    }
  }
}
