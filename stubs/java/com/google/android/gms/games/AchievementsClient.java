// Stand-in for Play Games Services v2's AchievementsClient (no registry serves it). Written from
// this app's callers only. State lives in the in-process GamesService; signed-out calls fail with
// ApiException(SIGN_IN_REQUIRED).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
  /** Action of the intent getAchievementsIntent answers; names this stand-in. */
  public static final String ACTION_SHOW_ACHIEVEMENTS =
      "com.google.android.gms.games.standin.SHOW_ACHIEVEMENTS";

  private final GamesService service;

  AchievementsClient(GamesService service) {
    this.service = service;
  }

  public Task<Void> unlockImmediate(String id) {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    service.unlock(id);
    return Tasks.forResult(null);
  }

  /** Fire-and-forget, like its caller uses it: dropped (and logged) while signed out. */
  public void increment(String id, int numSteps) {
    if (!service.isAuthenticated()) {
      Log.w(GamesService.TAG, "increment dropped, not signed in: " + id);
      return;
    }
    service.increment(id, numSteps);
  }

  public Task<Intent> getAchievementsIntent() {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
  }

  /** The model is in memory, so forceReload changes nothing. */
  public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(service.snapshot())));
  }
}
