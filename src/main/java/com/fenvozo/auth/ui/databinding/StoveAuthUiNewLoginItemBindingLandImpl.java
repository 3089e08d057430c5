package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/stove_auth_ui_new_login_item_0: the same views and variables as the portrait layout. */
public class StoveAuthUiNewLoginItemBindingLandImpl extends StoveAuthUiNewLoginItemBindingImpl {
  public StoveAuthUiNewLoginItemBindingLandImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
