/*
 * Exposes the app-update screen's message, the current and offered version texts, and the update
 * and later buttons, all looked up once when the binding is built. inflate creates the tree from
 * the layout with the default DataBindingComponent; bind wraps an existing tree, and its cast
 * assumes that tree came from this layout.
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

/** Binding of layout stove_auth_ui_app_update (layout-land too): the views the code reads. */
public abstract class StoveAuthUiAppUpdateBinding extends BaseBinding {
  public final TextView message;
  public final TextView currentVersion;
  public final TextView updateVersion;
  public final Button updateButton;
  public final Button laterButton;

  protected StoveAuthUiAppUpdateBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // Each lookup is by id within root; a missing id leaves the field null.
    message = root.findViewById(R.id.message);
    currentVersion = root.findViewById(R.id.currentVersion);
    updateVersion = root.findViewById(R.id.updateVersion);
    updateButton = root.findViewById(R.id.updateButton);
    laterButton = root.findViewById(R.id.laterButton);
  }

  public static StoveAuthUiAppUpdateBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_app_update, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiAppUpdateBinding bind(View view) {
    return (StoveAuthUiAppUpdateBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_app_update);
  }
}
