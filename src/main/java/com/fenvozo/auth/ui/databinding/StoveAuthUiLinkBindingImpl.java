/*
 * Concrete account-linking binding; the constructor forwards to the parent and adds no lookups or
 * bindings.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_link_0 (LandImpl: layout-land). */
public class StoveAuthUiLinkBindingImpl extends StoveAuthUiLinkBinding {
  public StoveAuthUiLinkBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
