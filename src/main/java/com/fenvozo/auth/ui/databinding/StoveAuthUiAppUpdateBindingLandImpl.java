package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/stove_auth_ui_app_update_0: the same views and variables as the portrait layout. */
public class StoveAuthUiAppUpdateBindingLandImpl extends StoveAuthUiAppUpdateBindingImpl {
  public StoveAuthUiAppUpdateBindingLandImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
