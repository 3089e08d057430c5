/*
 * Concrete portrait binding for the maintenance layout. It adds no bindings, and the landscape
 * class extends it unchanged.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_maintenance_0 (LandImpl: layout-land). */
public class GuidStoveAuthUiMaintenanceBindingImpl extends GuidStoveAuthUiMaintenanceBinding {
  public GuidStoveAuthUiMaintenanceBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
