/*
 * Holds the confirm button of the withdrawal-completed screen and offers two ways to get a
 * binding: inflate builds the view tree from the layout, and bind wraps a tree already inflated.
 * Both go through the default DataBindingComponent from DataBindingUtil.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_withdraw_completed (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiWithdrawCompletedBinding extends DataVariableBinding<String> {
  public final Button confirmButton;

  protected GuidStoveAuthUiWithdrawCompletedBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // Looked up once here; findViewById gives null if the inflated layout has no view with this
    // id, and the field then stays null.
    confirmButton = root.findViewById(R.id.confirmButton);
  }

  public static GuidStoveAuthUiWithdrawCompletedBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_withdraw_completed, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiWithdrawCompletedBinding bind(View view) {
    return (GuidStoveAuthUiWithdrawCompletedBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_withdraw_completed);
  }
}
