/*
 * Concrete binding for the confirm-password screen; it adds no variables or bindings and passes
 * its arguments straight to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_confirm_password_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailConfirmPasswordBindingImpl extends StoveAuthUiEmailConfirmPasswordBinding {
  public StoveAuthUiEmailConfirmPasswordBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
