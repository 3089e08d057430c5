/*
 * Concrete link-row binding that fills the row from its ProviderData each time bindings execute.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_link_item_0. */
public class StoveAuthUiLinkItemBindingImpl extends StoveAuthUiLinkItemBinding {
  public StoveAuthUiLinkItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    // Runs after the parent's bindings, passing the data variable as is, null included.
    showProvider(mData, null);
  }
}
