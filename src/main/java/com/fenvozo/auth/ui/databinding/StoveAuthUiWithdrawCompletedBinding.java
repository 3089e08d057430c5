/*
 * Holds the withdraw-completed screen's one button, found by id when the binding is built. A
 * binding comes either from inflating layout stove_auth_ui_withdraw_completed or from binding a
 * view already inflated from it.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_withdraw_completed (layout-land too): the views the code reads. */
public abstract class StoveAuthUiWithdrawCompletedBinding extends BaseBinding {
  public final Button confirmButton;

  protected StoveAuthUiWithdrawCompletedBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    confirmButton = root.findViewById(R.id.confirmButton);
  }

  public static StoveAuthUiWithdrawCompletedBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The default component is the one set globally through DataBindingUtil, or null if none was
    // set.
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_withdraw_completed, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiWithdrawCompletedBinding bind(View view) {
    return (StoveAuthUiWithdrawCompletedBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_withdraw_completed);
  }
}
