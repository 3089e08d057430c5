/*
 * Concrete withdraw-completed binding: it only passes the component and root to the abstract
 * binding's button lookup.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_withdraw_completed_0 (LandImpl: layout-land). */
public class StoveAuthUiWithdrawCompletedBindingImpl extends StoveAuthUiWithdrawCompletedBinding {
  public StoveAuthUiWithdrawCompletedBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
