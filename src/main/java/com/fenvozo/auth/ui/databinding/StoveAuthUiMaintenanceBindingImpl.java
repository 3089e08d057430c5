/*
 * Concrete maintenance binding; its constructor forwards to the parent and it adds no view logic
 * of its own.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_maintenance_0 (LandImpl: layout-land). */
public class StoveAuthUiMaintenanceBindingImpl extends StoveAuthUiMaintenanceBinding {
  public StoveAuthUiMaintenanceBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
