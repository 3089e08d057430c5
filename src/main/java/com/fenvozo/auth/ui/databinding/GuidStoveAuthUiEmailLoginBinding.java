/*
 * Gives typed access to the email login screen's views in both orientations, including its text
 * fields, its action buttons and a nested progress binding. The constructor looks up each view
 * once by id under root. inflate builds a new view tree for the login layout and bind attaches to
 * an existing one, both through the default binding component. Neither this class nor its Impl
 * overrides executeBindings, so nothing is bound from data.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_email_login (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiEmailLoginBinding extends BaseBinding {
  public final GuidStoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final EditText emailEditText;
  public final EditText passwordEditText;
  public final Button loginButton;
  public final Button findPasswordButton;
  public final Button registerButton;

  protected GuidStoveAuthUiEmailLoginBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // Bound from the included view found by id, so the nested binding and this one share the same
    // view tree.
    progress = GuidStoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    emailEditText = root.findViewById(R.id.emailEditText);
    passwordEditText = root.findViewById(R.id.passwordEditText);
    loginButton = root.findViewById(R.id.loginButton);
    findPasswordButton = root.findViewById(R.id.findPasswordButton);
    registerButton = root.findViewById(R.id.registerButton);
  }

  public static GuidStoveAuthUiEmailLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_email_login, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiEmailLoginBinding bind(View view) {
    // The cast assumes the binding that bind builds for view is of this type.
    return (GuidStoveAuthUiEmailLoginBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_email_login);
  }
}
