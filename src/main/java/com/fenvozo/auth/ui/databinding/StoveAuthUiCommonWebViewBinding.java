/*
 * Binds the shared web-view screen by hand: inflate builds the tree, the private constructor looks
 * up each view once, and the instance then serves the views and the root. No DataBindingComponent
 * or variables are involved, so orientation is applied only when setOrientation is called.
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
 * View binding of layout stove_auth_ui_common_web_view (no data binding): the page, the container
 * its pop-up windows open in, the close button; setOrientation fits the page to the orientation.
 */
public final class StoveAuthUiCommonWebViewBinding implements ViewBinding {
  private final View rootView;
  public final Button closeButton;
  public final WebView webView;
  public final FrameLayout webViewContainer;
  public final StoveAuthUiProgressBinding progress;

  private StoveAuthUiCommonWebViewBinding(View rootView) {
    this.rootView = rootView;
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

  public void setOrientation(int orientation) {
    // Uses the same static helper as the data-bound screens, applied at once to the root instead
    // of on a bindings pass.
    BaseBinding.applyOrientation(rootView, orientation);
  }

  public static StoveAuthUiCommonWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed so the inflater can build fitting layout parameters, but attachToRoot
    // is false, so attachment is decided by the check below.
    View root = inflater.inflate(R.layout.stove_auth_ui_common_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new StoveAuthUiCommonWebViewBinding(root);
  }
}
