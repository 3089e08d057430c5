/*
 * Puts the String data into the date view whenever bindings are executed, after the parent's own
 * bindings.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.fenvozo.auth.ui.R;

/** Binding of layout/guid_stove_auth_ui_withdraw_completed_0 (LandImpl: layout-land): data is the withdrawal date shown. */
public class GuidStoveAuthUiWithdrawCompletedBindingImpl extends GuidStoveAuthUiWithdrawCompletedBinding {
  public GuidStoveAuthUiWithdrawCompletedBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    // The parent's bindings run first; the date text is written after them.
    super.executeBindings();
    setText(R.id.date, mData);
  }
}
