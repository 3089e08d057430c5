/*
 * Wraps the progress layout, which has no views or data that the code reads. Other screens get it
 * as a nested binding by calling bind on their included progress view, while inflate creates a
 * standalone one through the default component.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_progress: the views the code reads. */
public abstract class GuidStoveAuthUiProgressBinding extends BaseBinding {

  protected GuidStoveAuthUiProgressBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public static GuidStoveAuthUiProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_progress, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiProgressBinding bind(View view) {
    // The screen bindings call this on the view they find by id progress.
    return (GuidStoveAuthUiProgressBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_progress);
  }
}
