/*
 * Concrete progress-overlay binding; it only forwards the component and root to its parent's
 * constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_progress_0. */
public class StoveAuthUiProgressBindingImpl extends StoveAuthUiProgressBinding {
  public StoveAuthUiProgressBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
