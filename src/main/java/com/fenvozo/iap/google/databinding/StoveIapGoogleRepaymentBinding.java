/*
 * Wraps the inflated repayment layout: the private constructor finds the web view and the progress
 * overlay once by id, so inflate is the way to build one.
 */
package com.fenvozo.iap.google.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenvozo.iap.google.R;

/**
 * View binding of layout stove_iap_google_repayment (no data binding): the repayment page and the
 * included progress overlay.
 */
public final class StoveIapGoogleRepaymentBinding implements ViewBinding {
  private final View rootView;
  public final WebView webView;
  public final ViewBinding progress;

  private StoveIapGoogleRepaymentBinding(View rootView) {
    this.rootView = rootView;
    webView = rootView.findViewById(R.id.webView);
    View progressView = rootView.findViewById(R.id.progress);
    // The overlay is exposed as a ViewBinding whose getRoot returns the found view.
    progress = () -> progressView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  public static StoveIapGoogleRepaymentBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent, so the caller attaches the root itself.
    return new StoveIapGoogleRepaymentBinding(inflater.inflate(R.layout.stove_iap_google_repayment, null, false));
  }
}
