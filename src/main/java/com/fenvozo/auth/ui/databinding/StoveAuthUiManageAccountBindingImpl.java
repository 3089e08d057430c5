package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.fenvozo.auth.ui.ManageAccountData;
import com.fenvozo.auth.ui.R;

/** Binding of layout/stove_auth_ui_manage_account_0 (LandImpl: layout-land). */
public class StoveAuthUiManageAccountBindingImpl extends StoveAuthUiManageAccountBinding {
  public StoveAuthUiManageAccountBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    showAccount(this, mData);
  }

  /**
   * Shows the account label and member number, the email where there is one; link where linking
   * is enabled, verify for an unverified email account, change password for an email account.
   */
  static void showAccount(BaseBinding binding, ManageAccountData data) {
    if (data == null) {
      return;
    }
    binding.setText(R.id.numberLabel, data.getType());
    binding.setText(R.id.memberNumber, String.valueOf(data.getMemberNumber()));
    binding.setText(R.id.email, data.getEmail());
    binding.setShown(R.id.email, data.getEmail() != null);
    binding.setShown(R.id.link, data.getEnableLinkAccount());
    binding.setShown(R.id.verify, data.isEmailAccount() && !data.isVerified());
    binding.setShown(R.id.resetPassword, data.isEmailAccount());
  }
}
