package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/guid_stove_auth_ui_withdraw_0: the same views and variables as the portrait layout. */
public class GuidStoveAuthUiWithdrawBindingLandImpl extends GuidStoveAuthUiWithdrawBindingImpl {
  public GuidStoveAuthUiWithdrawBindingLandImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
