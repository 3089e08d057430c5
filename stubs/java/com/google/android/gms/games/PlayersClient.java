// Stand-in for Play Games Services v2's PlayersClient (no registry serves it). Written from this
// app's callers only (SuperGooglePlayGameServices.verifyCurrentPlayer).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
  private final GamesService service;

  PlayersClient(GamesService service) {
    this.service = service;
  }

  public Task<Player> getCurrentPlayer() {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    String id = service.playerId();
    return Tasks.forResult(new Player(id, "Player " + id.substring(id.length() - 4)));
  }
}
