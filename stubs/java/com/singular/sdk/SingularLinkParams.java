// Stand-in for the Singular SDK's SingularLinkParams (no registry serves it). Written from this
// app's callers only: what a resolved link carries.
package com.singular.sdk;

public final class SingularLinkParams {
  private final String deeplink;
  private final String passthrough;
  private final boolean deferred;

  SingularLinkParams(String deeplink, String passthrough, boolean deferred) {
    this.deeplink = deeplink;
    this.passthrough = passthrough;
    this.deferred = deferred;
  }

  public String getDeeplink() {
    return deeplink;
  }

  public String getPassthrough() {
    return passthrough;
  }

  public boolean isDeferred() {
    return deferred;
  }
}
