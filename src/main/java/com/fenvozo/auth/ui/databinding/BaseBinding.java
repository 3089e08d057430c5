package com.fenvozo.auth.ui.databinding;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.ProviderData;
import com.fenvozo.auth.ui.R;

/**
 * What the bindings of this package share. They are written by hand (no data-binding compiler runs
 * in this build) in the generated form: the mapper reads the root's layout tag, the binding then
 * clears it and stores itself on the root; a setter marks the variables dirty and asks for a rebind,
 * and executeBindings applies them to the views.
 */
public abstract class BaseBinding extends ViewDataBinding {
  private boolean dirty = true;

  protected BaseBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
    root.setTag(null);
    setRootTag(root);
  }

  /** A variable changed: observers of brId hear of it and the views are bound again. */
  protected void changed(int brId) {
    synchronized (this) {
      dirty = true;
    }
    notifyPropertyChanged(brId);
    requestRebind();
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      dirty = false;
    }
  }

  /** Sets the text of the view with this id, where the layout has one. */
  void setText(int id, @Nullable CharSequence text) {
    TextView view = getRoot().findViewById(id);
    if (view != null) {
      view.setText(text);
    }
  }

  /** Shows (VISIBLE) or hides (GONE) the view with this id. */
  void setShown(int id, boolean shown) {
    getRoot().findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * A provider row: the name; with an icon drawable (connected or logged in) that icon and the
   * data's text colour, else the icon resource on the row's background resource, if it has one.
   */
  void showProvider(@Nullable ProviderData data, @Nullable Drawable icon) {
    if (data == null) {
      return;
    }
    ImageView image = getRoot().findViewById(R.id.icon);
    TextView name = getRoot().findViewById(R.id.name);
    name.setText(data.getDisplayName());
    if (icon != null) {
      image.setImageDrawable(icon);
      name.setTextColor(data.getTextColor());
    } else {
      image.setImageResource(data.getIcon());
      if (data.getIconBackground() != 0) {
        getRoot().findViewById(R.id.main).setBackgroundResource(data.getIconBackground());
      }
    }
  }

  /** Landscape keeps the content to the middle two thirds of the screen; portrait gives it all. */
  static void applyOrientation(View root, int orientation) {
    int side = orientation == Configuration.ORIENTATION_LANDSCAPE
        ? root.getResources().getDisplayMetrics().widthPixels / 6 : 0;
    root.setPadding(side, root.getPaddingTop(), side, root.getPaddingBottom());
  }
}
