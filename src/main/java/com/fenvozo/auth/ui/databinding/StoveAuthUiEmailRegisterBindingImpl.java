/*
 * Concrete binding for the email registration screen; it adds no variables or bindings and
 * forwards its arguments to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_register_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailRegisterBindingImpl extends StoveAuthUiEmailRegisterBinding {
  public StoveAuthUiEmailRegisterBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
