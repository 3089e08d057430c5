/*
 * Holds the change-password screen's views and two nullable Boolean flags about the server's
 * answer. The getters read the flags directly, while the setters are left abstract so the concrete
 * binding decides how a change is recorded and shown. inflate and bind give that concrete binding
 * through the default DataBindingComponent.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_email_change_password (layout-land too): the views the code reads. */
public abstract class StoveAuthUiEmailChangePasswordBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final EditText currentPasswordEditText;
  public final EditText confirmPasswordEditText;
  public final Button changePasswordButton;

  /** True when the server said the current password is wrong: its error line shows. */
  @Nullable
  protected Boolean mIncorrectCurrentPassword;

  /** False when the server refused the new password: its error line shows. */
  @Nullable
  protected Boolean mEqualNewPassword;

  protected StoveAuthUiEmailChangePasswordBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The included progress view is wrapped in its own binding.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    currentPasswordEditText = root.findViewById(R.id.currentPasswordEditText);
    confirmPasswordEditText = root.findViewById(R.id.confirmPasswordEditText);
    changePasswordButton = root.findViewById(R.id.changePasswordButton);
  }

  /**
   * Null means no value has been set; the concrete binding treats it like false and keeps the
   * error hidden.
   */
  @Nullable
  public Boolean getIncorrectCurrentPassword() {
    return mIncorrectCurrentPassword;
  }

  /**
   * The concrete binding stores the value and marks its variable changed; null is accepted.
   */
  public abstract void setIncorrectCurrentPassword(@Nullable Boolean incorrectCurrentPassword);

  /**
   * Null is treated like true by the concrete binding: the new-password error shows only for an
   * explicit false.
   */
  @Nullable
  public Boolean getEqualNewPassword() {
    return mEqualNewPassword;
  }

  public abstract void setEqualNewPassword(@Nullable Boolean equalNewPassword);

  public static StoveAuthUiEmailChangePasswordBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_email_change_password, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiEmailChangePasswordBinding bind(View view) {
    return (StoveAuthUiEmailChangePasswordBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_email_change_password);
  }
}
