/*
 * Gives the email login screen's email and password fields, the login, find-password and register
 * buttons, back and close buttons and a nested progress binding. Every view is looked up once by
 * id in the constructor and kept in a final field, so the binding must be built on a tree from
 * this layout or its landscape variant; inflate and bind both go through the default
 * DataBindingComponent.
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

/** Binding of layout stove_auth_ui_email_login (layout-land too): the views the code reads. */
public abstract class StoveAuthUiEmailLoginBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final EditText emailEditText;
  public final EditText passwordEditText;
  public final Button loginButton;
  public final Button findPasswordButton;
  public final Button registerButton;

  protected StoveAuthUiEmailLoginBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The included progress view is wrapped in its own binding rather than kept as a plain view.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    emailEditText = root.findViewById(R.id.emailEditText);
    passwordEditText = root.findViewById(R.id.passwordEditText);
    loginButton = root.findViewById(R.id.loginButton);
    findPasswordButton = root.findViewById(R.id.findPasswordButton);
    registerButton = root.findViewById(R.id.registerButton);
  }

  public static StoveAuthUiEmailLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_email_login, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiEmailLoginBinding bind(View view) {
    return (StoveAuthUiEmailLoginBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_email_login);
  }
}
