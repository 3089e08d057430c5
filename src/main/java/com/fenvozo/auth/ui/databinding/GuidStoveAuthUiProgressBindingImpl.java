/*
 * Concrete binding for the progress layout. Its parent has no fields or data, so it adds nothing
 * beyond construction.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_progress_0. */
public class GuidStoveAuthUiProgressBindingImpl extends GuidStoveAuthUiProgressBinding {
  public GuidStoveAuthUiProgressBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
