// Stand-in for the Singular SDK's SDIDAccessorHandler (no registry serves it). Written from this
// app's callers only (SuperActivity overrides both methods).
package com.singular.sdk;

public interface SDIDAccessorHandler {
  /** Called by init with the device id the stand-in generated (or had kept) for this device. */
  void sdidReceived(String sdid);

  /** Called when the app sets its own device id; this stand-in's callers never do. */
  void didSetSdid(String sdid);
}
