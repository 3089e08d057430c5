/*
 * Gives the account-management screen typed access to its navigation buttons and four action
 * buttons, with ManageAccountData as the data variable. The buttons are found once in the
 * constructor; the Impl subclass's showAccount then passes label text and visibility conditions
 * for these ids from that data.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.ManageAccountData;
import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_manage_account (layout-land too): the views the code reads. */
public abstract class StoveAuthUiManageAccountBinding extends DataVariableBinding<ManageAccountData> {
  public final Button backButton;
  public final Button closeButton;
  /**
   * showAccount passes this id to setShown with getEnableLinkAccount, verify with an email account
   * that is not verified, resetPassword with any email account; withdraw gets no such call.
   */
  public final Button link;
  public final Button verify;
  public final Button resetPassword;
  public final Button withdraw;

  protected StoveAuthUiManageAccountBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    link = root.findViewById(R.id.link);
    verify = root.findViewById(R.id.verify);
    resetPassword = root.findViewById(R.id.resetPassword);
    withdraw = root.findViewById(R.id.withdraw);
  }

  public static StoveAuthUiManageAccountBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_manage_account, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiManageAccountBinding bind(View view) {
    return (StoveAuthUiManageAccountBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_manage_account);
  }
}
