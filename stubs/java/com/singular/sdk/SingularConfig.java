// Stand-in for the Singular SDK's SingularConfig (no registry serves it). Written from this app's
// callers only: holds what Singular.init reads.
package com.singular.sdk;

import android.content.Intent;

public final class SingularConfig {
  final String apiKey;
  final String secret;
  SDIDAccessorHandler sdidHandler;
  Intent linkIntent;
  SingularLinkHandler linkHandler;

  public SingularConfig(String apiKey, String secret) {
    if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("apiKey is empty");
    if (secret == null || secret.isEmpty()) throw new IllegalArgumentException("secret is empty");
    this.apiKey = apiKey;
    this.secret = secret;
  }

  public SingularConfig withSdidAccessorHandler(SDIDAccessorHandler handler) {
    this.sdidHandler = handler;
    return this;
  }

  public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
    this.linkIntent = intent;
    this.linkHandler = handler;
    return this;
  }
}
