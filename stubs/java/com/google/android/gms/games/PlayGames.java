// Stand-in for Play Games Services v2's PlayGames entry point (no registry serves it). Written
// from this app's callers only; every client talks to the one in-process GamesService.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
  private PlayGames() {}

  public static GamesSignInClient getGamesSignInClient(Activity activity) {
    return new GamesSignInClient(GamesService.get());
  }

  public static AchievementsClient getAchievementsClient(Activity activity) {
    return new AchievementsClient(GamesService.get());
  }

  public static GameStatsClient getGameStatsClient(Activity activity) {
    return new GameStatsClient(GamesService.get());
  }

  public static PlayersClient getPlayersClient(Activity activity) {
    return new PlayersClient(GamesService.get());
  }
}
