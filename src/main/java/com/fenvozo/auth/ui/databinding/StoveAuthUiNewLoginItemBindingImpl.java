package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.fenvozo.auth.ui.R;

/** Binding of layout/stove_auth_ui_new_login_item_0 (LandImpl: layout-land): the provider row and its X login badge. */
public class StoveAuthUiNewLoginItemBindingImpl extends StoveAuthUiNewLoginItemBinding {
  public StoveAuthUiNewLoginItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    showProvider(mData, null);
    setShown(R.id.badge, mData != null && mData.getShowXLoginBadge());
  }
}
