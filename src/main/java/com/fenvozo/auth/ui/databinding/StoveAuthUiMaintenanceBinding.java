/*
 * Holds the maintenance notice's views: title, duration and message texts plus a detail button,
 * each looked up by id once in the constructor. No text is filled in this class; whatever holds
 * the binding sets it through these fields.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_maintenance (layout-land too): the views the code reads. */
public abstract class StoveAuthUiMaintenanceBinding extends BaseBinding {
  public final TextView title;
  public final TextView duration;
  public final TextView message;
  /**
   * No listener is set on it here, so any click handling comes from the code holding the binding.
   */
  public final Button detailButton;

  protected StoveAuthUiMaintenanceBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    title = root.findViewById(R.id.title);
    duration = root.findViewById(R.id.duration);
    message = root.findViewById(R.id.message);
    detailButton = root.findViewById(R.id.detailButton);
  }

  public static StoveAuthUiMaintenanceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_maintenance, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  /**
   * bind expects a view inflated from the maintenance layout; another binding type makes the cast
   * throw ClassCastException.
   */
  public static StoveAuthUiMaintenanceBinding bind(View view) {
    return (StoveAuthUiMaintenanceBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_maintenance);
  }
}
