/*
 * Concrete binding for the reset-password screen; it declares no variables or bindings and passes
 * its arguments straight to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_reset_password_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailResetPasswordBindingImpl extends StoveAuthUiEmailResetPasswordBinding {
  public StoveAuthUiEmailResetPasswordBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
