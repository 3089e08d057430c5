/*
 * Concrete portrait binding for the email login layout. It inherits all lookups unchanged and is
 * itself extended by the landscape class.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_email_login_0 (LandImpl: layout-land). */
public class GuidStoveAuthUiEmailLoginBindingImpl extends GuidStoveAuthUiEmailLoginBinding {
  public GuidStoveAuthUiEmailLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
