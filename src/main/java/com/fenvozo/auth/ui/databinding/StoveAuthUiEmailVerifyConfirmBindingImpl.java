/*
 * Concrete email-confirmation binding; the constructor only forwards to the parent, which looks up
 * every view by id.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_email_verify_confirm_0 (LandImpl: layout-land). */
public class StoveAuthUiEmailVerifyConfirmBindingImpl extends StoveAuthUiEmailVerifyConfirmBinding {
  public StoveAuthUiEmailVerifyConfirmBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
