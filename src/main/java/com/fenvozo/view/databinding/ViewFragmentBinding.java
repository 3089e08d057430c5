/*
 * A dirty flag, guarded by the binding's own monitor, ties the setters to the data-binding
 * runtime. Construction, changed and invalidateAll leave the flag true. hasPendingBindings reports
 * it, and executeBindings clears it before reading config. Subclasses call super.executeBindings
 * first and then apply layout-specific sizes using dp.
 */
package com.fenvozo.view.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.view.BottomCloseButtonType;
import com.fenvozo.view.R;
import com.fenvozo.view.ViewBindingAdapter;
import com.fenvozo.view.ViewConfiguration;

import kr.ixralio.stovesdk.BR;

/**
 * What the two view fragment bindings share, written by hand in the generated form (no
 * data-binding compiler runs in this build): the views ViewFragment uses and the variables config
 * and orientation. A setter marks the bindings dirty and asks for a rebind; executeBindings applies
 * the configuration's buttons through ViewBindingAdapter.
 */
public abstract class ViewFragmentBinding extends ViewDataBinding {
  public final WebView webView;
  public final Button refresh;
  public final Button home;
  public final Button back;
  public final Button forward;
  public final ProgressBar progress;
  public final Button topCloseButton;
  public final Button close;

  protected ViewConfiguration mConfig;
  protected int mOrientation;
  /**
   * Starting true lets the first pending-bindings pass apply the configuration even if no setter
   * has run yet.
   */
  private boolean dirty = true;

  protected ViewFragmentBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
    webView = root.findViewById(R.id.webView);
    refresh = root.findViewById(R.id.refresh);
    home = root.findViewById(R.id.home);
    back = root.findViewById(R.id.back);
    forward = root.findViewById(R.id.forward);
    progress = root.findViewById(R.id.progress);
    topCloseButton = root.findViewById(R.id.topCloseButton);
    close = root.findViewById(R.id.close);
    // Clears the root's tag before setRootTag stores this binding on the root, so the runtime can
    // later look the binding up from that view.
    root.setTag(null);
    setRootTag(root);
  }

  public ViewConfiguration getConfig() {
    return mConfig;
  }

  public void setConfig(ViewConfiguration config) {
    mConfig = config;
    changed(BR.config);
  }

  public int getOrientation() {
    return mOrientation;
  }

  public void setOrientation(int orientation) {
    mOrientation = orientation;
    changed(BR.orientation);
  }

  /**
   * Every setter shares this step. It sets the flag under the lock, tells property observers which
   * variable changed, and then schedules a rebind instead of running one. Several setters in a row
   * therefore lead to one executeBindings.
   */
  protected void changed(int brId) {
    synchronized (this) {
      dirty = true;
    }
    notifyPropertyChanged(brId);
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns true only for config and orientation. A config value of the wrong type throws
    // ClassCastException, and a null orientation throws when unboxed.
    if (variableId == BR.config) {
      setConfig((ViewConfiguration) variable);
    } else if (variableId == BR.orientation) {
      setOrientation((Integer) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return dirty;
    }
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirty = true;
    }
    requestRebind();
  }

  /**
   * No variable here is an observable field, so field changes never trigger a rebind; only the
   * setters and invalidateAll do.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  /**
   * The top close button's template or images, the navigation buttons the configuration enables,
   * and the bottom button: hidden for None, else its text (the resource map's, when loaded).
   */
  @Override
  protected void executeBindings() {
    synchronized (this) {
      // The flag is cleared before anything is read, so a setter called during this pass marks the
      // binding dirty again and schedules another rebind.
      dirty = false;
    }
    if (mConfig == null) {
      return;
    }
    ViewBindingAdapter.setTopCloseButton(topCloseButton, mConfig.getTopCloseButtonType(), mConfig.getCloseButtonImage());
    back.setVisibility(mConfig.getNavigation().getEnableBackButton() ? View.VISIBLE : View.GONE);
    forward.setVisibility(mConfig.getNavigation().getEnableForwardButton() ? View.VISIBLE : View.GONE);
    refresh.setVisibility(mConfig.getNavigation().getEnableRefreshButton() ? View.VISIBLE : View.GONE);
    home.setVisibility(mConfig.getNavigation().getEnableHomeButton() ? View.VISIBLE : View.GONE);
    BottomCloseButtonType type = mConfig.getBottomCloseButtonType();
    // Only the Text and DoNotShowNeverText branches below set the button's text; any other visible
    // type keeps the text it already had.
    close.setVisibility(type == BottomCloseButtonType.None ? View.GONE : View.VISIBLE);
    if (type == BottomCloseButtonType.Text) {
      // A missing day count counts as one: disallowedDay 3 formats the string with 3, and null
      // formats it with 1.
      Integer days = mConfig.getDisallowedDay() == null ? 1 : mConfig.getDisallowedDay();
      // setText first gives the packaged string right away; setStoveText then receives the same
      // key and the same days argument.
      close.setText(getRoot().getResources().getString(R.string.stove_view_do_not_show_days, days));
      ViewBindingAdapter.setStoveText(close, "stove_view_do_not_show_days", days);
    } else if (type == BottomCloseButtonType.DoNotShowNeverText) {
      close.setText(R.string.stove_view_do_not_show_again);
      ViewBindingAdapter.setStoveText(close, "stove_view_do_not_show_again");
    }
  }

  /** Dimensions are given in dp. */
  protected float dp(int value) {
    // Example: 16 dp at density 2.625 gives 16 × 2.625 = 42 px.
    return value * getRoot().getResources().getDisplayMetrics().density;
  }
}
