package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/guid_stove_auth_ui_app_update_0: the same views and variables as the portrait layout. */
public class GuidStoveAuthUiAppUpdateBindingLandImpl extends GuidStoveAuthUiAppUpdateBindingImpl {
  public GuidStoveAuthUiAppUpdateBindingLandImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
