/*
 * Concrete binding for the captcha screen; it holds no variables of its own and just hands its
 * arguments to the parent constructor.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/stove_auth_ui_captcha_web_0. */
public class StoveAuthUiCaptchaWebBindingImpl extends StoveAuthUiCaptchaWebBinding {
  public StoveAuthUiCaptchaWebBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
