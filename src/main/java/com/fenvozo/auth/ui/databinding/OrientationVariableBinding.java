/*
 * Keeps one int orientation variable, set through setOrientation or the generic setVariable, and
 * on each bindings pass applies it to the root view after the parent's own bindings.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.annotation.Nullable;

import kr.ixralio.stovesdk.BR;

/** A binding whose one variable is the screen's orientation (BR.orientation), applied to its root. */
public abstract class OrientationVariableBinding extends BaseBinding {
  protected int mOrientation;

  protected OrientationVariableBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public int getOrientation() {
    return mOrientation;
  }

  public void setOrientation(int orientation) {
    mOrientation = orientation;
    changed(BR.orientation);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Other ids return false, since this binding holds no other variable.
    if (variableId != BR.orientation) {
      return false;
    }
    // The value must be an Integer, or the cast throws.
    setOrientation((Integer) variable);
    return true;
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    applyOrientation(getRoot(), mOrientation);
  }
}
