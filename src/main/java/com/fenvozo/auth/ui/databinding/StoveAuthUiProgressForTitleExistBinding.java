/*
 * Typed binding for the stove_auth_ui_progress_for_title_exist layout, with no view fields of its
 * own. inflate creates a fresh view tree from that layout; bind wraps a view already inflated from
 * it.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_progress_for_title_exist: the views the code reads. */
public abstract class StoveAuthUiProgressForTitleExistBinding extends BaseBinding {

  /**
   * Only forwards to the parent constructor, since there are no views to look up.
   */
  protected StoveAuthUiProgressForTitleExistBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public static StoveAuthUiProgressForTitleExistBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_progress_for_title_exist, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast fails with ClassCastException if the view belongs to another layout's binding.
   */
  public static StoveAuthUiProgressForTitleExistBinding bind(View view) {
    return (StoveAuthUiProgressForTitleExistBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_progress_for_title_exist);
  }
}
