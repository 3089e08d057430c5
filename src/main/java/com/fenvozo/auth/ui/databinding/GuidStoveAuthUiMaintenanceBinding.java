/*
 * Gives typed access to the maintenance notice screen's text views and detail button in both
 * orientations. The constructor looks up each view once by id under root. inflate and bind produce
 * the binding for the maintenance layout through the default binding component. There is no data
 * variable, so nothing in this class fills the texts.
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

/** Binding of layout guid_stove_auth_ui_maintenance (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiMaintenanceBinding extends BaseBinding {
  public final TextView title;
  public final TextView duration;
  public final TextView message;
  public final Button detailButton;

  protected GuidStoveAuthUiMaintenanceBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // Each lookup returns null if the current layout lacks the id.
    title = root.findViewById(R.id.title);
    duration = root.findViewById(R.id.duration);
    message = root.findViewById(R.id.message);
    detailButton = root.findViewById(R.id.detailButton);
  }

  public static GuidStoveAuthUiMaintenanceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The generic result of inflateInternal needs no cast, unlike bind below.
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_maintenance, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiMaintenanceBinding bind(View view) {
    return (GuidStoveAuthUiMaintenanceBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_maintenance);
  }
}
