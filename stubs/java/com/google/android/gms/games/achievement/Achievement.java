// Stand-in for Play Games Services v2's Achievement (no registry serves it). Written from this
// app's callers only. A snapshot of one achievement of the in-process games service.
package com.google.android.gms.games.achievement;

public final class Achievement {
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_REVEALED = 1;

  private final String id;
  private final int state;
  private final int currentSteps;
  private final int totalSteps;

  public Achievement(String id, int state, int currentSteps, int totalSteps) {
    this.id = id;
    this.state = state;
    this.currentSteps = currentSteps;
    this.totalSteps = totalSteps;
  }

  public String getAchievementId() {
    return id;
  }

  public int getState() {
    return state;
  }

  @Override
  public String toString() {
    return id + " state=" + state + " steps=" + currentSteps + "/" + totalSteps;
  }
}
