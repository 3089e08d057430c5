/*
 * Concrete binding for the another-email verification screen; it adds no variables or bindings and
 * passes its arguments straight to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_another_verify_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailAnotherVerifyBindingImpl extends StoveAuthUiEmailAnotherVerifyBinding {
  public StoveAuthUiEmailAnotherVerifyBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
