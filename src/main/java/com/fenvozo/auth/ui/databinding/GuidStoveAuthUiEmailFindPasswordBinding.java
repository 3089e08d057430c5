/*
 * Gives typed access to the find-password screen's views in both orientations, including a nested
 * binding for its progress include. The constructor resolves each view once by id under root.
 * inflate and bind create the binding for this layout through the default component. No data
 * variable is kept.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout guid_stove_auth_ui_email_find_password (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiEmailFindPasswordBinding extends BaseBinding {
  public final GuidStoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final EditText emailEditText;
  public final Button sendEmailButton;

  protected GuidStoveAuthUiEmailFindPasswordBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The progress include is wrapped with GuidStoveAuthUiProgressBinding.bind on the view found
    // by id, so it reuses the inflated view instead of inflating another.
    progress = GuidStoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    emailEditText = root.findViewById(R.id.emailEditText);
    sendEmailButton = root.findViewById(R.id.sendEmailButton);
  }

  public static GuidStoveAuthUiEmailFindPasswordBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent decides whether the inflated root is added to parent. The generic result of
    // inflateInternal needs no cast, unlike bind below.
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_email_find_password, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiEmailFindPasswordBinding bind(View view) {
    return (GuidStoveAuthUiEmailFindPasswordBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_email_find_password);
  }
}
