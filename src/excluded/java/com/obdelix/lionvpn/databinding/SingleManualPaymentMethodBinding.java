/*
 * Binds the single_manual_payment_method layout. bind finds the logo ImageView and the name
 * TextView under a FrameLayout root, and the root field is that same FrameLayout. Any missing
 * child makes bind throw a NullPointerException naming its ID.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class SingleManualPaymentMethodBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  /**
   * This is the same object as rootView. It is a field, separate from the local variable root in
   * inflate.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * Only bind calls this, passing the root twice: as rootView and as root.
   */
  private SingleManualPaymentMethodBinding(@NonNull FrameLayout rootView, @NonNull ImageView logo,
      @NonNull TextView name, @NonNull FrameLayout root) {
    this.rootView = rootView;
    this.logo = logo;
    this.name = name;
    this.root = root;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleManualPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleManualPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params, so the inflater returns the layout's root rather than
    // parent.
    View root = inflater.inflate(R.layout.single_manual_payment_method, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleManualPaymentMethodBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.logo;
      ImageView logo = (ImageView) ViewBindings.a(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.a(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root cast comes after both lookups, so a missing child is reported before a wrong root
      // type could throw ClassCastException.
      FrameLayout root = (FrameLayout) rootView;

      return new SingleManualPaymentMethodBinding((FrameLayout) rootView, logo, name, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
