// Stand-in for Play Games Services v2's AuthenticationResult (no registry serves it). Written
// from this app's callers only.
package com.google.android.gms.games;

public final class AuthenticationResult {
  private final boolean authenticated;

  AuthenticationResult(boolean authenticated) {
    this.authenticated = authenticated;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }
}
