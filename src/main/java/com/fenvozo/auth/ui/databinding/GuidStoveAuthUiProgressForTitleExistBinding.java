/*
 * Wraps layout guid_stove_auth_ui_progress_for_title_exist, which exposes no views or data to the
 * code. The static inflate builds a new view tree for it and bind attaches to an existing one,
 * both through the default binding component. The screen bindings here nest
 * GuidStoveAuthUiProgressBinding instead.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_progress_for_title_exist: the views the code reads. */
public abstract class GuidStoveAuthUiProgressForTitleExistBinding extends BaseBinding {

  protected GuidStoveAuthUiProgressForTitleExistBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public static GuidStoveAuthUiProgressForTitleExistBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_progress_for_title_exist, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiProgressForTitleExistBinding bind(View view) {
    // The cast holds only if bind yields this type for the given view.
    return (GuidStoveAuthUiProgressForTitleExistBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_progress_for_title_exist);
  }
}
