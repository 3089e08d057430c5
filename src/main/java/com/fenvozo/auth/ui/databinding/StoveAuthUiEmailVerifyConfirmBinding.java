/*
 * Gives the email-confirmation screen's code typed references to its views, each found once by id
 * in the constructor. inflate builds a new view tree from the layout and bind wraps one already
 * inflated, both through the default binding component.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_email_verify_confirm (layout-land too): the views the code reads. */
public abstract class StoveAuthUiEmailVerifyConfirmBinding extends BaseBinding {
  /**
   * An included layout, so its root view is wrapped in its own binding instead of being kept as a
   * plain view.
   */
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final TextView verifyEmail;
  public final TextView sendEmail;
  public final Button sendEmailButton;

  /**
   * Each lookup's type comes from the field by inference, so a view of another class under the
   * same id fails here with ClassCastException.
   */
  protected StoveAuthUiEmailVerifyConfirmBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    verifyEmail = root.findViewById(R.id.verifyEmail);
    sendEmail = root.findViewById(R.id.sendEmail);
    sendEmailButton = root.findViewById(R.id.sendEmailButton);
  }

  public static StoveAuthUiEmailVerifyConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_email_verify_confirm, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiEmailVerifyConfirmBinding bind(View view) {
    return (StoveAuthUiEmailVerifyConfirmBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_email_verify_confirm);
  }
}
