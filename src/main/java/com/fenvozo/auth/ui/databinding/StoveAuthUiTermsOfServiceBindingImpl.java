/*
 * Concrete terms-of-service binding; its constructor forwards and it adds no view logic of its
 * own.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_terms_of_service_0. */
public class StoveAuthUiTermsOfServiceBindingImpl extends StoveAuthUiTermsOfServiceBinding {
  public StoveAuthUiTermsOfServiceBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
