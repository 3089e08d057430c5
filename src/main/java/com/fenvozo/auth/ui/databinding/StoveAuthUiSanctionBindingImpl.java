/*
 * Concrete sanction binding; the constructor forwards to the parent and no bindings are added.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_sanction_0 (LandImpl: layout-land). */
public class StoveAuthUiSanctionBindingImpl extends StoveAuthUiSanctionBinding {
  public StoveAuthUiSanctionBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
