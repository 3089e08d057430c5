/*
 * Holds typed references to the withdraw screen's views, each found by id once in the constructor.
 * A binding comes either from inflating layout stove_auth_ui_withdraw or from binding a view
 * already inflated from it.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_withdraw (layout-land too): the views the code reads. */
public abstract class StoveAuthUiWithdrawBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final CheckBox checkBox;
  public final Button withdraw;

  protected StoveAuthUiWithdrawBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The included progress layout gets its own binding, so callers reach the spinner through
    // progress.root rather than through a plain view.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    checkBox = root.findViewById(R.id.checkBox);
    withdraw = root.findViewById(R.id.withdraw);
  }

  public static StoveAuthUiWithdrawBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent false the inflated root comes back unattached, and the caller adds it to
    // parent itself. DataBindingUtil.getDefaultComponent() passes whatever component was set
    // globally, or null if none was set.
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_withdraw, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiWithdrawBinding bind(View view) {
    return (StoveAuthUiWithdrawBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_withdraw);
  }
}
