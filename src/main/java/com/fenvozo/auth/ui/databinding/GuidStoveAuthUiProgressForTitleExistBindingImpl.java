/*
 * Concrete binding for the progress_for_title_exist layout. Its parent has no fields or data, so
 * it only forwards construction.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/guid_stove_auth_ui_progress_for_title_exist_0. */
public class GuidStoveAuthUiProgressForTitleExistBindingImpl extends GuidStoveAuthUiProgressForTitleExistBinding {
  public GuidStoveAuthUiProgressForTitleExistBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
