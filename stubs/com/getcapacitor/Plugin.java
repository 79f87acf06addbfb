/* Stand-in for Capacitor's Plugin base class: gives a plugin its bridge's activity as context. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  protected Bridge bridge;

  public Context getContext() {
    return bridge.getActivity();
  }
}
