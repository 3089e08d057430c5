/*
 * Gives typed access to the account management screen in both orientations and holds its
 * ManageAccountData as the data variable. The constructor resolves each view once by id under
 * root. The static inflate and bind build the binding through the default component. Drawing is
 * done by the Impl's executeBindings, which passes this binding and mData to
 * StoveAuthUiManageAccountBindingImpl.showAccount, so these public fields are what that shared
 * method receives.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.ManageAccountData;
import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_manage_account (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiManageAccountBinding extends DataVariableBinding<ManageAccountData> {
  public final Button backButton;
  public final Button closeButton;
  public final TextView accountType;
  public final Button copy;
  public final Button link;
  public final Button verify;
  public final Button resetPassword;
  public final Button withdraw;

  protected GuidStoveAuthUiManageAccountBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    accountType = root.findViewById(R.id.accountType);
    copy = root.findViewById(R.id.copy);
    link = root.findViewById(R.id.link);
    verify = root.findViewById(R.id.verify);
    resetPassword = root.findViewById(R.id.resetPassword);
    // Every view is found by id alone, so a layout without one of them leaves that field null in
    // the binding that showAccount receives.
    withdraw = root.findViewById(R.id.withdraw);
  }

  public static GuidStoveAuthUiManageAccountBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_manage_account, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiManageAccountBinding bind(View view) {
    return (GuidStoveAuthUiManageAccountBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_manage_account);
  }
}
