/*
 * Concrete identity-verification binding with no extra logic; its constructor only forwards,
 * leaving every view lookup to the parent class.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_identity_verification_0. */
public class StoveAuthUiIdentityVerificationBindingImpl extends StoveAuthUiIdentityVerificationBinding {
  public StoveAuthUiIdentityVerificationBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
