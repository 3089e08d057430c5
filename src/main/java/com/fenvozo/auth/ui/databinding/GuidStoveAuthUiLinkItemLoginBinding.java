/*
 * Gives typed access to a link list row used for login, with ProviderData as its data variable.
 * The constructor finds the main container by id. inflate and bind build the binding for the login
 * row layout through the default component. The Impl supplies the login icon when drawing.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.ProviderData;
import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_link_item_login: the views the code reads. */
public abstract class GuidStoveAuthUiLinkItemLoginBinding extends DataVariableBinding<ProviderData> {
  public final LinearLayout main;

  protected GuidStoveAuthUiLinkItemLoginBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // As in the other row bindings, main is the one view kept here.
    main = root.findViewById(R.id.main);
  }

  public static GuidStoveAuthUiLinkItemLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_link_item_login, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiLinkItemLoginBinding bind(View view) {
    return (GuidStoveAuthUiLinkItemLoginBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_link_item_login);
  }
}
