/*
 * Binding for one row of the account-linking list, typed on ProviderData as its data variable and
 * exposing the row's main container. inflate and bind both go through the default binding
 * component.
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

/** Binding of layout stove_auth_ui_link_item: the views the code reads. */
public abstract class StoveAuthUiLinkItemBinding extends DataVariableBinding<ProviderData> {
  /**
   * Row container found by id; it is the only view this class exposes, so other views in the row
   * are reached through it or by id.
   */
  public final LinearLayout main;

  protected StoveAuthUiLinkItemBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    main = root.findViewById(R.id.main);
  }

  public static StoveAuthUiLinkItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_link_item, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiLinkItemBinding bind(View view) {
    return (StoveAuthUiLinkItemBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_link_item);
  }
}
