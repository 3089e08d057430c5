/*
 * Exposes the device-management screen's close button, web view, a FrameLayout found as
 * webViewContainer and a progress overlay, all found by id once at construction. Instances come
 * from inflate for a new view tree or bind for an existing one, both through the default binding
 * component.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_manage_devices: the views the code reads. */
public abstract class StoveAuthUiManageDevicesBinding extends OrientationVariableBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button closeButton;
  public final WebView webView;
  /**
   * Looked up separately from webView, so the frame and the page are two distinct references.
   */
  public final FrameLayout webViewContainer;

  protected StoveAuthUiManageDevicesBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    // The included progress layout gets its own binding, reached through this field rather than by
    // id on the root.
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    closeButton = root.findViewById(R.id.closeButton);
    webView = root.findViewById(R.id.webView);
    webViewContainer = root.findViewById(R.id.webViewContainer);
  }

  public static StoveAuthUiManageDevicesBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_manage_devices, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveAuthUiManageDevicesBinding bind(View view) {
    return (StoveAuthUiManageDevicesBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_manage_devices);
  }
}
