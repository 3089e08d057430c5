/*
 * Concrete portrait binding for the app-update screen; it adds no variables or bindings and only
 * passes its arguments to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_app_update_0 (LandImpl: layout-land). */
public class StoveAuthUiAppUpdateBindingImpl extends StoveAuthUiAppUpdateBinding {
  public StoveAuthUiAppUpdateBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
