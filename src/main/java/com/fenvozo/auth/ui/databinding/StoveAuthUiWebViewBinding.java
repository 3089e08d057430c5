/*
 * A plain view binding for the web page screen: it keeps the inflated root plus typed references
 * to the navigation buttons, the web view, its container and the progress overlay. It has no data
 * variables, and the private constructor leaves inflate as the only way to build one.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenvozo.auth.ui.R;

/**
 * View binding of layout stove_auth_ui_web_view (no data binding): the page, the container its
 * pop-up windows open in, and the toolbar.
 */
public final class StoveAuthUiWebViewBinding implements ViewBinding {
  private final View rootView;
  public final Button backButton;
  public final Button forwardButton;
  public final Button refreshButton;
  public final Button closeButton;
  public final WebView webView;
  public final FrameLayout webViewContainer;
  public final StoveAuthUiProgressBinding progress;

  /**
   * All references are fixed here from the given root; views missing from the layout leave their
   * fields null.
   */
  private StoveAuthUiWebViewBinding(View rootView) {
    this.rootView = rootView;
    backButton = rootView.findViewById(R.id.backButton);
    forwardButton = rootView.findViewById(R.id.forwardButton);
    refreshButton = rootView.findViewById(R.id.refreshButton);
    closeButton = rootView.findViewById(R.id.closeButton);
    webView = rootView.findViewById(R.id.webView);
    webViewContainer = rootView.findViewById(R.id.webViewContainer);
    progress = StoveAuthUiProgressBinding.bind(rootView.findViewById(R.id.progress));
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  public static StoveAuthUiWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the call returns the new root rather than parent; it is added by hand
    // next, and parent must then be non-null.
    View root = inflater.inflate(R.layout.stove_auth_ui_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new StoveAuthUiWebViewBinding(root);
  }
}
