/*
 * Binding for the progress overlay layout, which the other screens' bindings wrap by calling bind
 * on the included view. It declares no view fields of its own.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_progress: the views the code reads. */
public abstract class StoveAuthUiProgressBinding extends BaseBinding {

  protected StoveAuthUiProgressBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public static StoveAuthUiProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_progress, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  /**
   * Called from the other bindings' constructors; the view passed must come from this layout or
   * the cast fails.
   */
  public static StoveAuthUiProgressBinding bind(View view) {
    return (StoveAuthUiProgressBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_progress);
  }
}
