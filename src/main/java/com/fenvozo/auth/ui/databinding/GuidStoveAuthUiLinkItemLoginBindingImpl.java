/*
 * Draws a login link row: executeBindings passes mData and its login icon to showProvider.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_link_item_login_0. */
public class GuidStoveAuthUiLinkItemLoginBindingImpl extends GuidStoveAuthUiLinkItemLoginBinding {
  public GuidStoveAuthUiLinkItemLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    // This is guarded like the connected row: a null mData gives a null icon instead of a call on
    // null.
    showProvider(mData, mData == null ? null : mData.getLoginIcon());
  }
}
