/*
 * Concrete binding for the portrait update layout. It overrides nothing, so the parent
 * constructor's view lookups are all it does, and the landscape class extends it unchanged.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_app_update_0 (LandImpl: layout-land). */
public class GuidStoveAuthUiAppUpdateBindingImpl extends GuidStoveAuthUiAppUpdateBinding {
  public GuidStoveAuthUiAppUpdateBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
