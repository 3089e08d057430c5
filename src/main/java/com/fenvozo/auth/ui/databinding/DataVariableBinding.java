/*
 * Keeps a binding's single data variable: setData stores it in mData and reports BR.data through
 * changed, and setVariable forwards only that id to setData. The Impl subclasses read mData in
 * executeBindings.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.annotation.Nullable;

import kr.ixralio.stovesdk.BR;

/** A binding whose one variable is data (BR.data); its Impl's executeBindings shows it. */
public abstract class DataVariableBinding<T> extends BaseBinding {
  @Nullable
  protected T mData;

  protected DataVariableBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Nullable
  public T getData() {
    return mData;
  }

  public void setData(@Nullable T data) {
    // Stored before changed is called, so a pass that follows reads the new value.
    mData = data;
    changed(BR.data);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean setVariable(int variableId, @Nullable Object variable) {
    if (variableId != BR.data) {
      return false;
    }
    // Unchecked: a wrongly typed value is stored as is and fails only where a subclass uses it as
    // T.
    setData((T) variable);
    return true;
  }
}
