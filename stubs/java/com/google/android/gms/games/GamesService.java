// Stand-in for Play Games Services v2 (no registry serves it): the in-process games service that
// the client stand-ins share. Written from this app's callers only; not the vendor's code.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One per process. The player starts signed out; signIn() is answered by the sign-in service
 * stand-in, which always accepts. Achievements are kept per id in memory: any id is accepted; an
 * id only ever unlocked is a standard achievement (total 1 step), an id that has been incremented
 * is incremental with {@link #INCREMENTAL_TOTAL_STEPS} total steps and unlocks on reaching it.
 */
final class GamesService {
  static final String TAG = "PlayGamesStandIn";
  static final int INCREMENTAL_TOTAL_STEPS = 100;

  private static GamesService instance;

  private boolean authenticated;
  private String playerId;
  private final Map<String, int[]> achievements = new LinkedHashMap<>(); // id -> {steps, total}
  private final List<String> pendingEvents = new ArrayList<>();

  static synchronized GamesService get() {
    if (instance == null) instance = new GamesService();
    return instance;
  }

  static ApiException signInRequired() {
    return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
  }

  synchronized boolean isAuthenticated() {
    return authenticated;
  }

  /** The sign-in service stand-in: accepts and gives the player an id for this process. */
  synchronized boolean signIn() {
    if (!authenticated) {
      authenticated = true;
      playerId = "standin-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
      Log.i(TAG, "signed in: playerId=" + playerId);
    }
    return true;
  }

  synchronized String playerId() {
    return playerId;
  }

  synchronized void unlock(String id) {
    int[] a = entry(id, 1);
    a[0] = a[1];
    Log.i(TAG, "achievement unlocked: " + id);
  }

  synchronized void increment(String id, int steps) {
    int[] a = entry(id, INCREMENTAL_TOTAL_STEPS);
    a[0] = Math.min(a[1], a[0] + Math.max(0, steps));
    Log.i(TAG, "achievement incremented: " + id + " " + a[0] + "/" + a[1]);
  }

  synchronized List<Achievement> snapshot() {
    List<Achievement> list = new ArrayList<>();
    for (Map.Entry<String, int[]> e : achievements.entrySet()) {
      int[] a = e.getValue();
      int state = a[0] >= a[1] ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
      list.add(new Achievement(e.getKey(), state, a[0], a[1]));
    }
    return list;
  }

  synchronized void record(String event) {
    pendingEvents.add(event);
    Log.i(TAG, "game event recorded: " + event);
  }

  synchronized int upload() {
    int n = pendingEvents.size();
    pendingEvents.clear();
    Log.i(TAG, "game events uploaded: " + n);
    return n;
  }

  private int[] entry(String id, int total) {
    int[] a = achievements.get(id);
    if (a == null) {
      a = new int[] {0, total};
      achievements.put(id, a);
    }
    return a;
  }
}
