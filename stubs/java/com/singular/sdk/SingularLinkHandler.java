// Stand-in for the Singular SDK's SingularLinkHandler (no registry serves it). Written from this
// app's callers only.
package com.singular.sdk;

public interface SingularLinkHandler {
  void onResolved(SingularLinkParams params);
}
