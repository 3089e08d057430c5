// Stand-in for Play Games Services v2's PlayGamesSdk (no registry serves it). Written from this
// app's callers only (SuperApplication reaches initialize(Context) by reflection).
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public final class PlayGamesSdk {
  private PlayGamesSdk() {}

  /** Brings up the in-process games service; the player is still signed out afterwards. */
  public static void initialize(Context context) {
    if (context == null) throw new IllegalArgumentException("context is null");
    GamesService.get();
    Log.i(GamesService.TAG, "PlayGamesSdk initialized for " + context.getPackageName());
  }
}
