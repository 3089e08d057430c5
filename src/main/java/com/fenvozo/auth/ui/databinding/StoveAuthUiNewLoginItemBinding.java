/*
 * Binding for one provider row on the new-login screen, typed on ProviderData and exposing the row
 * container and a deprecation warning text. Its Impl subclass also sets a badge by id, for which
 * this class keeps no field.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.ProviderData;
import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_new_login_item (layout-land too): the views the code reads. */
public abstract class StoveAuthUiNewLoginItemBinding extends DataVariableBinding<ProviderData> {
  public final LinearLayout main;
  /**
   * A TextView found by id alongside main; it is null if the layout variant in use lacks that id.
   */
  public final TextView deprecatedWarning;

  protected StoveAuthUiNewLoginItemBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    main = root.findViewById(R.id.main);
    deprecatedWarning = root.findViewById(R.id.deprecatedWarning);
  }

  public static StoveAuthUiNewLoginItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_new_login_item, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiNewLoginItemBinding bind(View view) {
    return (StoveAuthUiNewLoginItemBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_new_login_item);
  }
}
