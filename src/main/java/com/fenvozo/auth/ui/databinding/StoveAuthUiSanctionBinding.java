/*
 * Holds the sanction notice's message and duration texts and its confirm button, each looked up by
 * id once when the binding is built. This class fills no text and sets no listener, so both are
 * applied by the code that holds it.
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

/** Binding of layout stove_auth_ui_sanction (layout-land too): the views the code reads. */
public abstract class StoveAuthUiSanctionBinding extends BaseBinding {
  public final TextView message;
  public final TextView duration;
  public final Button confirmButton;

  protected StoveAuthUiSanctionBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    message = root.findViewById(R.id.message);
    duration = root.findViewById(R.id.duration);
    // Each field's type is inferred for findViewById, so a view of another class under that id
    // throws ClassCastException here.
    confirmButton = root.findViewById(R.id.confirmButton);
  }

  public static StoveAuthUiSanctionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_sanction, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiSanctionBinding bind(View view) {
    return (StoveAuthUiSanctionBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_sanction);
  }
}
