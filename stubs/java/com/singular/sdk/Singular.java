// Stand-in for the Singular attribution SDK's Singular entry point (no registry serves it).
// Written from this app's callers only. It records what it is told (Log.i, tag "Singular"),
// keeps one generated device id (SDID) per install in SharedPreferences, and resolves a link from
// the configured intent's data Uri: deeplink = the Uri, passthrough = its "_p" parameter.
package com.singular.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public final class Singular {
  private static final String TAG = "Singular";
  private static final String PREFS = "singular_standin";

  private static SingularConfig config;
  private static String sdid;
  private static String customUserId;
  private static boolean limitDataSharing;

  private Singular() {}

  public static synchronized boolean init(Context context, SingularConfig cfg) {
    if (context == null || cfg == null) throw new IllegalArgumentException("context or config is null");
    config = cfg;
    if (sdid == null) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      sdid = prefs.getString("sdid", null);
      if (sdid == null) {
        sdid = UUID.randomUUID().toString();
        prefs.edit().putString("sdid", sdid).apply();
      }
    }
    Log.i(TAG, "init: apiKey=" + cfg.apiKey + ", sdid=" + sdid);
    if (cfg.sdidHandler != null) cfg.sdidHandler.sdidReceived(sdid);

    Uri data = cfg.linkIntent != null ? cfg.linkIntent.getData() : null;
    if (data != null && cfg.linkHandler != null) {
      String passthrough = data.isHierarchical() ? data.getQueryParameter("_p") : null;
      Log.i(TAG, "link resolved: " + data);
      cfg.linkHandler.onResolved(new SingularLinkParams(data.toString(), passthrough, false));
    }
    return true;
  }

  public static synchronized void setCustomUserId(String id) {
    customUserId = id;
    Log.i(TAG, "customUserId=" + id);
  }

  public static synchronized void limitDataSharing(boolean limit) {
    limitDataSharing = limit;
    Log.i(TAG, "limitDataSharing=" + limit);
  }

  public static synchronized void revenue(String currency, double amount, Map<String, Object> attributes) {
    Log.i(TAG, "revenue: " + amount + " " + currency + " " + attributes + user());
  }

  /** args are key, value pairs. */
  public static synchronized void event(String name, Object... args) {
    if (args.length % 2 != 0) throw new IllegalArgumentException("event args must be key/value pairs");
    StringBuilder sb = new StringBuilder("event: ").append(name).append(" {");
    for (int i = 0; i < args.length; i += 2) {
      sb.append(i == 0 ? "" : ", ").append(args[i]).append('=').append(args[i + 1]);
    }
    Log.i(TAG, sb.append('}').append(user()).toString());
  }

  private static String user() {
    return " (user=" + customUserId + ", sdid=" + sdid + ", limited=" + limitDataSharing
        + (config == null ? ", before init)" : ")");
  }
}
