/*
 * Concrete binding for the find-password screen; it holds no variables of its own and only
 * forwards its arguments to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_find_password_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailFindPasswordBindingImpl extends StoveAuthUiEmailFindPasswordBinding {
  public StoveAuthUiEmailFindPasswordBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
