/*
 * Concrete binding for the progress_for_title_exist layout; the constructor forwards to the parent
 * and adds nothing.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_progress_for_title_exist_0. */
public class StoveAuthUiProgressForTitleExistBindingImpl extends StoveAuthUiProgressForTitleExistBinding {
  public StoveAuthUiProgressForTitleExistBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
