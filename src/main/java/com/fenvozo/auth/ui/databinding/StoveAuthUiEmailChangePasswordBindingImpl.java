/*
 * Stores each error flag, marks its variable changed, and on the next bindings pass shows or hides
 * the matching error line; setVariable routes generic variable sets to the same two setters.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.fenvozo.auth.ui.R;
import kr.ixralio.stovesdk.BR;

/** Binding of layout/stove_auth_ui_email_change_password_0 (LandImpl: layout-land): the two error lines follow the variables. */
public class StoveAuthUiEmailChangePasswordBindingImpl extends StoveAuthUiEmailChangePasswordBinding {
  public StoveAuthUiEmailChangePasswordBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  public void setIncorrectCurrentPassword(@Nullable Boolean incorrectCurrentPassword) {
    mIncorrectCurrentPassword = incorrectCurrentPassword;
    changed(BR.incorrectCurrentPassword);
  }

  @Override
  public void setEqualNewPassword(@Nullable Boolean equalNewPassword) {
    mEqualNewPassword = equalNewPassword;
    changed(BR.equalNewPassword);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Each cast expects a Boolean or null; any other type throws ClassCastException.
    if (variableId == BR.incorrectCurrentPassword) {
      setIncorrectCurrentPassword((Boolean) variable);
    } else if (variableId == BR.equalNewPassword) {
      setEqualNewPassword((Boolean) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    // Null and false both hide this line; only an explicit true shows it.
    setShown(R.id.currentPasswordError, Boolean.TRUE.equals(mIncorrectCurrentPassword));
    // Shown only for an explicit false: with true or null the new-password error stays hidden.
    setShown(R.id.newPasswordError, Boolean.FALSE.equals(mEqualNewPassword));
  }
}
