/*
 * Gives typed access to a link list row for a connected provider, with ProviderData as its data
 * variable. The constructor finds the main container by id. inflate and bind build the binding for
 * the connected row layout through the default component. The Impl supplies the connected icon
 * when drawing.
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

/** Binding of layout guid_stove_auth_ui_link_item_connected: the views the code reads. */
public abstract class GuidStoveAuthUiLinkItemConnectedBinding extends DataVariableBinding<ProviderData> {
  public final LinearLayout main;

  protected GuidStoveAuthUiLinkItemConnectedBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // Only the row container is kept; its content is drawn by the Impl.
    main = root.findViewById(R.id.main);
  }

  public static GuidStoveAuthUiLinkItemConnectedBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_link_item_connected, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiLinkItemConnectedBinding bind(View view) {
    return (GuidStoveAuthUiLinkItemConnectedBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_link_item_connected);
  }
}
