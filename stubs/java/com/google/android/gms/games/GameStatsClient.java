// Stand-in for Play Games Services v2's GameStatsClient (no registry serves it). Written from
// this app's callers only. Recorded events wait in the GamesService until an upload clears them.
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GameStatsClient {
  private final GamesService service;

  GameStatsClient(GamesService service) {
    this.service = service;
  }

  public Task<Void> recordEvent(PlayerGameEvent event) {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    service.record(event.toString());
    return Tasks.forResult(null);
  }

  /** Answers how many recorded events were uploaded (and cleared). */
  public Task<Integer> requestEventsUpload() {
    if (!service.isAuthenticated()) return Tasks.forException(GamesService.signInRequired());
    return Tasks.forResult(service.upload());
  }
}
