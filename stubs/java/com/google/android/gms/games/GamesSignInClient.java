// Stand-in for Play Games Services v2's GamesSignInClient (no registry serves it). Written from
// this app's callers only. Answers come from the in-process GamesService.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
  private final GamesService service;

  GamesSignInClient(GamesService service) {
    this.service = service;
  }

  /** Succeeds either way; the result says whether the player is signed in. */
  public Task<AuthenticationResult> isAuthenticated() {
    return Tasks.forResult(new AuthenticationResult(service.isAuthenticated()));
  }

  public Task<AuthenticationResult> signIn() {
    return Tasks.forResult(new AuthenticationResult(service.signIn()));
  }
}
