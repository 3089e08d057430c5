/*
 * Holds the identity-verification screen's close button, web view and progress overlay, each
 * resolved by id when the binding is constructed. A new instance comes from inflate for a fresh
 * view tree, or from bind for a view already inflated from this layout.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_identity_verification: the views the code reads. */
public abstract class StoveAuthUiIdentityVerificationBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button closeButton;
  public final WebView webView;

  protected StoveAuthUiIdentityVerificationBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The progress view is the root of an included layout and gets its own binding, so its inner
    // views are reached through that object.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    closeButton = root.findViewById(R.id.closeButton);
    webView = root.findViewById(R.id.webView);
  }

  public static StoveAuthUiIdentityVerificationBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_identity_verification, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiIdentityVerificationBinding bind(View view) {
    return (StoveAuthUiIdentityVerificationBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_identity_verification);
  }
}
