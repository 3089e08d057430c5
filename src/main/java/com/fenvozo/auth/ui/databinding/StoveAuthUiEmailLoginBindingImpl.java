/*
 * Concrete binding for the email login screen; it adds no variables or bindings and just forwards
 * its arguments to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_login_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailLoginBindingImpl extends StoveAuthUiEmailLoginBinding {
  public StoveAuthUiEmailLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
