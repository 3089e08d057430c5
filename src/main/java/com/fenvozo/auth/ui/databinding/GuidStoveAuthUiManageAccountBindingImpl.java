package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_manage_account_0 (LandImpl: layout-land): the account as on the non-GUID screen. */
public class GuidStoveAuthUiManageAccountBindingImpl extends GuidStoveAuthUiManageAccountBinding {
  public GuidStoveAuthUiManageAccountBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    StoveAuthUiManageAccountBindingImpl.showAccount(this, mData);
  }
}
