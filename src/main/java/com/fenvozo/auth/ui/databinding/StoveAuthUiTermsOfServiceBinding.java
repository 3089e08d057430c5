/*
 * Exposes the terms-of-service screen's close button, web view and progress overlay, found once by
 * id in the constructor. It extends OrientationVariableBinding rather than BaseBinding, as the
 * device-management and small terms bindings do.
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

/** Binding of layout stove_auth_ui_terms_of_service: the views the code reads. */
public abstract class StoveAuthUiTermsOfServiceBinding extends OrientationVariableBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button closeButton;
  public final WebView webView;

  protected StoveAuthUiTermsOfServiceBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    closeButton = root.findViewById(R.id.closeButton);
    // The web view is returned as found; its settings and page load are left to the code holding
    // the binding.
    webView = root.findViewById(R.id.webView);
  }

  public static StoveAuthUiTermsOfServiceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_terms_of_service, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  /**
   * Expects a view inflated from this layout; a binding of any other type makes the cast throw.
   */
  public static StoveAuthUiTermsOfServiceBinding bind(View view) {
    return (StoveAuthUiTermsOfServiceBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_terms_of_service);
  }
}
