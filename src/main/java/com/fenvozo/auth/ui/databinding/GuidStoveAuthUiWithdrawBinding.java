/*
 * Gives typed access to the account withdrawal screen's views in both orientations, including a
 * check box and a nested progress binding. The constructor resolves each view once by id under
 * root. inflate and bind create the binding for this layout through the default component. It
 * holds no data variable.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_withdraw (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiWithdrawBinding extends BaseBinding {
  public final GuidStoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final CheckBox checkBox;
  public final Button withdraw;

  protected GuidStoveAuthUiWithdrawBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The progress binding reuses the included view found by id rather than inflating another.
    progress = GuidStoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    checkBox = root.findViewById(R.id.checkBox);
    // A missing id leaves the field null; nothing checks for that at construction.
    withdraw = root.findViewById(R.id.withdraw);
  }

  public static GuidStoveAuthUiWithdrawBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_withdraw, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiWithdrawBinding bind(View view) {
    return (GuidStoveAuthUiWithdrawBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_withdraw);
  }
}
