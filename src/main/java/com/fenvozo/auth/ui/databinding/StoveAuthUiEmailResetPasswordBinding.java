/*
 * Gives the reset-password screen's back and close buttons and its nested progress binding, each
 * found once by id when the binding is built; no variables are declared. inflate makes the tree
 * from the layout and bind wraps one already made, both through the default DataBindingComponent.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_email_reset_password (layout-land too): the views the code reads. */
public abstract class StoveAuthUiEmailResetPasswordBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;

  protected StoveAuthUiEmailResetPasswordBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The included progress view is found by id and wrapped in its own binding, so its inner views
    // are reached through that object.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
  }

  public static StoveAuthUiEmailResetPasswordBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_email_reset_password, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiEmailResetPasswordBinding bind(View view) {
    return (StoveAuthUiEmailResetPasswordBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_email_reset_password);
  }
}
