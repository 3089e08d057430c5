/*
 * Concrete device-management binding; the constructor only forwards, so all lookups happen in the
 * parent class.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_manage_devices_0. */
public class StoveAuthUiManageDevicesBindingImpl extends StoveAuthUiManageDevicesBinding {
  public StoveAuthUiManageDevicesBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
