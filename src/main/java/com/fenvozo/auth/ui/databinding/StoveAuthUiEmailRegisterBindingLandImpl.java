package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/stove_auth_ui_email_register_0: the same views and variables as the portrait layout. */
public class StoveAuthUiEmailRegisterBindingLandImpl extends StoveAuthUiEmailRegisterBindingImpl {
  public StoveAuthUiEmailRegisterBindingLandImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
